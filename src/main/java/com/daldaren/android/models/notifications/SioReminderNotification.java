/*
 * Describes reminder notifications: a separate channel with high importance and the shared sound
 * also used by the generic and followed-user channels, with no tap action unless one is set.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioReminderNotification extends SioNotification
{
    protected SioReminderNotification(SioNotification.Builder<?> builder)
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
            return "com.daldaren.android.reminder";
        }

        @Override
        protected String getDescription()
        {
            // The reminders_notifications string names the channel in system settings.
            return ContextHelper.get().getString(R.string.reminders_notifications);
        }

        @Override
        protected Uri getSound()
        {
            return getUriForSound(R.raw.glossy_interface_19);
        }

        @Override
        protected int getImportance()
        {
            // High importance is fixed into the channel when it is first created on Android O and
            // later; later changes here do not reach an existing channel.
            return NotificationManager.IMPORTANCE_HIGH;
        }

        public SioReminderNotification build()
        {
            return new SioReminderNotification(this);
        }
    }
}
