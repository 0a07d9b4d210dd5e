/*
 * Describes the notification posted on leaving a location. It mirrors the enter notification but
 * uses its own channel id and sound, and also sends a tap to the history screen.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.HistoryActivity;
import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioExitNotification extends SioNotification
{
    protected SioExitNotification(SioNotification.Builder<?> builder)
    {
        super(builder);
    }

    public static class Builder extends SioNotification.Builder<Builder>
    {
        public Builder(String title, String text)
        {
            super(title, text);
            // Assigned in the constructor, so a chained setPendingIntent call afterwards overrides
            // it.
            pendingIntent = HistoryActivity.getActivityPendingIntent();
        }

        @Override
        protected String getId()
        {
            return "com.daldaren.android.exit";
        }

        @Override
        protected String getDescription()
        {
            // The channel name is the left string filled with the location string.
            return ContextHelper.get().getString(R.string.left, ContextHelper.get().getString(R.string.location));
        }

        @Override
        protected Uri getSound()
        {
            return getUriForSound(R.raw.glossy_interface_25);
        }

        @Override
        protected int getImportance()
        {
            return NotificationManager.IMPORTANCE_DEFAULT;
        }

        public SioExitNotification build()
        {
            return new SioExitNotification(this);
        }
    }
}
