/*
 * Describes notifications about followed users, on their own channel with default importance. It
 * shares its sound resource with the generic and reminder channels and has no tap action unless
 * one is set.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioFollowedUserNotification extends SioNotification
{
    protected SioFollowedUserNotification(SioNotification.Builder<?> builder)
    {
        super(builder);
    }

    public static class Builder extends SioNotification.Builder<Builder>
    {
        public Builder(String title, String text)
        {
            super(title, text);
        }

        @Override
        protected String getId()
        {
            return "com.daldaren.android.followed_user";
        }

        @Override
        protected String getDescription()
        {
            // The channel name the user sees in system settings is this string.
            return ContextHelper.get().getString(R.string.followed_user_notifications);
        }

        @Override
        protected Uri getSound()
        {
            return getUriForSound(R.raw.glossy_interface_19);
        }

        @Override
        protected int getImportance()
        {
            // Default importance, fixed into the channel when the channel is first created on
            // Android O and later.
            return NotificationManager.IMPORTANCE_DEFAULT;
        }

        public SioFollowedUserNotification build()
        {
            return new SioFollowedUserNotification(this);
        }
    }
}
