/*
 * Describes error notifications: a separate channel with its own sound and high importance, and no
 * tap action unless the caller sets one through setPendingIntent.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioErrorNotification extends SioNotification
{
    protected SioErrorNotification(SioNotification.Builder<?> builder)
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
            return "com.daldaren.android.error";
        }

        @Override
        protected String getDescription()
        {
            return ContextHelper.get().getString(R.string.error);
        }

        @Override
        protected Uri getSound()
        {
            return getUriForSound(R.raw.glossy_interface_56);
        }

        @Override
        protected int getImportance()
        {
            // High importance is kept in the channel when it is first created on Android O and
            // later, and is not changed by later calls with this id.
            return NotificationManager.IMPORTANCE_HIGH;
        }

        public SioErrorNotification build()
        {
            return new SioErrorNotification(this);
        }
    }
}
