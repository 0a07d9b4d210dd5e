/*
 * Builds and posts Android notifications whose channel settings come from a subclass Builder. A
 * concrete Builder supplies the channel id, name, sound and importance through its abstract
 * getters, and the optional action, tap intent, large icon and timestamp through chained setters.
 * The constructor copies all of these once. show posts the result through NotificationManager, and
 * getNotificationBuilder first registers the channel on Android O and later, then adds sound,
 * action, tap intent, icon and persistence to a common base.
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.daldaren.android.R;
import com.daldaren.android.helpers.RandomHelper;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

public class SioNotification
{
    /**
     * These fields are filled once from the Builder, so reassigning a Builder field afterwards
     * does not affect this notification.
     */
    private String id;
    private String description;
    private Uri sound;
    private int importance;
    private String title;
    private String text;
    private NotificationCompat.Action action;
    private PendingIntent pendingIntent;
    private Bitmap bitmap;
    private long timestamp;

    protected SioNotification(Builder<?> builder)
    {
        // Channel values come from the Builder's overridden getters, so each subclass decides
        // them; the rest are copied from Builder fields.
        this.id = builder.getId();
        this.description = builder.getDescription();
        this.sound = builder.getSound();
        this.importance = builder.getImportance();

        this.title = builder.title;
        this.text = builder.text;

        this.action = builder.action;
        this.pendingIntent = builder.pendingIntent;
        this.bitmap = builder.bitmap;

        this.timestamp = builder.timestamp;
    }

    public void show()
    {
        // Uses an id from RandomHelper.newInt; pass a fixed id to the other overload to replace an
        // earlier notification that has the same id.
        show(RandomHelper.newInt());
    }

    public void show(int notificationId)
    {
        NotificationManager notificationManager = (NotificationManager) ContextHelper.get().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, getNotificationBuilder().build());
    }

    private void buildNotificationChannel()
    {
        // Channels exist only from Android O, so earlier versions skip this step and rely on the
        // sound set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) ContextHelper.get().getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every getNotificationBuilder call; creating a channel whose id already
            // exists leaves its importance and sound unchanged, so edits to those values take
            // effect only for a channel id not yet created on the device.
            notificationManager.createNotificationChannel(getNotificationChannel());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getNotificationChannel()
    {
        // The description is also the channel name shown to the user in system settings.
        NotificationChannel channel = new NotificationChannel(id, description, importance);
        channel.setDescription(description);

        // Lights, vibration and the app badge are turned off for every channel built here.
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);

        AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
        audioBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
        audioBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        // A null sound, as the foreground builder returns, creates a silent channel.
        channel.setSound(sound, audioBuilder.build());

        return channel;
    }

    private NotificationCompat.Builder getGeneralNotificationBuilder()
    {
        Context context = ContextHelper.get();
        // Passing the channel id ties the notification to the channel registered in
        // buildNotificationChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);

        builder.setSmallIcon(R.mipmap.ic_croppedwhite);
        builder.setColor(context.getResources().getColor(R.color.notification_action_color));

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // Tapping dismisses the notification unless isPersistent turns auto-cancel off below; the
        // shown time is the Builder's timestamp.
        builder.setAutoCancel(true);
        builder.setWhen(timestamp);

        return builder;
    }

    public NotificationCompat.Builder getNotificationBuilder()
    {
        buildNotificationChannel();

        NotificationCompat.Builder builder = getGeneralNotificationBuilder();

        // The sound preference defaults to true; on Android O and later the channel's own sound
        // decides what plays, not this call.
        if (PreferenceHelper.get("sound", true))
            builder.setSound(sound);

        if (action != null) builder.addAction(action);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        if (bitmap != null) builder.setLargeIcon(bitmap);

        // Persistent notifications are marked ongoing and stay after a tap.
        if (isPersistent())
        {
            builder.setOngoing(true);
            builder.setAutoCancel(false);
        }

        return builder;
    }

    /**
     * SioForegroundNotification overrides this to return true.
     */
    protected boolean isPersistent()
    {
        return false;
    }

    /**
     * Self-typed so that each setter returns the concrete subclass builder, letting a chain such
     * as new SioErrorNotification.Builder(title, text).setBitmap(b).build() reach that subclass's
     * build method.
     */
    public static abstract class Builder<T extends Builder<T>>
    {
        protected String title;
        protected String text;
        protected NotificationCompat.Action action;
        protected PendingIntent pendingIntent;
        protected Bitmap bitmap;
        protected long timestamp;

        protected Builder(String title, String text)
        {
            this.title = title;
            this.text = text;
            // The shown time defaults to the moment the builder is created; setTimestamp overrides
            // it.
            this.timestamp = System.currentTimeMillis();
        }

        public T setAction(NotificationCompat.Action action)
        {
            this.action = action;
            // The unchecked cast matches because each subclass passes itself as T.
            return (T) this;
        }

        public T setPendingIntent(PendingIntent pendingIntent)
        {
            this.pendingIntent = pendingIntent;
            return (T) this;
        }

        public T setBitmap(Bitmap bitmap)
        {
            this.bitmap = bitmap;
            return (T) this;
        }

        public T setTimestamp(long timestamp)
        {
            this.timestamp = timestamp;
            return (T) this;
        }

        protected Uri getUriForSound(int soundRawId)
        {
            Context context = ContextHelper.get();
            // Builds an android.resource URI from the package name and the raw resource id, which
            // is how a sound packaged in the app is addressed.
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundRawId);
        }

        /**
         * Called once from the SioNotification constructor, after every chained setter has run.
         */
        protected abstract String getId();
        protected abstract String getDescription();
        protected abstract Uri getSound();
        protected abstract int getImportance();
    }
}
