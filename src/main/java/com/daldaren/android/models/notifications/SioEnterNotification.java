/*
 * Describes the notification posted on entering a location. Its Builder fixes the channel id,
 * channel name, sound and default importance that SioNotification reads in its constructor, and
 * sends a tap to the history screen.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.daldaren.android.HistoryActivity;
import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioEnterNotification extends SioNotification
{
    protected SioEnterNotification(SioNotification.Builder<?> builder)
    {
        super(builder);
    }

    public static class Builder extends SioNotification.Builder<Builder>
    {
        public Builder(String title, String text)
        {
            super(title, text);
            // Set before any chained setter runs, so a later setPendingIntent call replaces this
            // history intent.
            pendingIntent = HistoryActivity.getActivityPendingIntent();
        }

        @Override
        protected String getId()
        {
            return "com.daldaren.android.enter";
        }

        @Override
        protected String getDescription()
        {
            Context context = ContextHelper.get();
            // The channel name is the in_at string filled with the location string, and it appears
            // in the system's channel settings.
            return context.getString(R.string.in_at, context.getString(R.string.location));
        }

        @Override
        protected Uri getSound()
        {
            return getUriForSound(R.raw.glossy_interface_26);
        }

        @Override
        protected int getImportance()
        {
            // On Android O and later this importance is fixed into the channel when it is first
            // created.
            return NotificationManager.IMPORTANCE_DEFAULT;
        }

        public SioEnterNotification build()
        {
            return new SioEnterNotification(this);
        }
    }
}
