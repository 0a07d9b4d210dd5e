/*
 * Describes the persistent notification: it stays ongoing and is not removed on tap, and its
 * channel has low importance and no sound.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioForegroundNotification extends SioNotification
{
    protected SioForegroundNotification(SioNotification.Builder<?> builder)
    {
        super(builder);
    }

    @Override
    protected boolean isPersistent()
    {
        // Makes getNotificationBuilder mark the notification ongoing and turn off auto-cancel.
        return true;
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
            return "com.daldaren.android.foreground";
        }

        @Override
        protected String getDescription()
        {
            return ContextHelper.get().getString(R.string.foreground_notification);
        }

        @Override
        protected Uri getSound()
        {
            // A null sound makes the channel silent and passes null to the per-notification sound
            // as well.
            return null;
        }

        @Override
        protected int getImportance()
        {
            return NotificationManager.IMPORTANCE_LOW;
        }

        public SioForegroundNotification build()
        {
            return new SioForegroundNotification(this);
        }
    }
}
