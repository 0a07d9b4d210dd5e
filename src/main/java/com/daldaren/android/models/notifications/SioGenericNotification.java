/*
 * Describes general-purpose notifications on their own channel with default importance and a
 * shared sound. It has no tap action unless the caller adds one through the Builder.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioGenericNotification extends SioNotification
{
    protected SioGenericNotification(SioNotification.Builder<?> builder)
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
            return "com.daldaren.android.generic";
        }

        @Override
        protected String getDescription()
        {
            // The general string is both the channel name and its description in system settings.
            return ContextHelper.get().getString(R.string.general);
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

        public SioGenericNotification build()
        {
            return new SioGenericNotification(this);
        }
    }
}
