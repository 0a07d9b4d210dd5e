/*
 * Builds a list of notification problems to show the user: places where the app's own preferences
 * have a notification feature in use but the system blocks it. Nothing is reported unless the
 * "push" preference is set. If all of the app's notifications are off, that single issue is
 * returned and channels are not checked. Otherwise, on Android O and later, a channel is reported
 * only when it exists, is set to IMPORTANCE_NONE and the feature behind it is in use. Each Issue
 * carries a title, an explanation and an Intent that opens the matching system settings screen.
 */
package com.daldaren.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

public class NotificationTroubleshootingHelper {
  Context context;
  SharedPreferences preferences;

  public NotificationTroubleshootingHelper (Context context) {
    this.context = context;
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * One row of the troubleshooting list. text fills the shared troubleshooting message with the
   * title's name, and action opens the settings page where the problem can be fixed.
   */
  class Issue {
    String title;
    String text;
    Intent action;

    public Issue(String title, String text, Intent action) {
      this.title = title;
      this.text = text;
      this.action = action;
    }
  }

  public List<Issue> getListOfTroubleshootingItems() {
    List<Issue> issues = new ArrayList<>();
    if (!preferences.getBoolean("push", false)) return issues;

    // An app-wide block silences every channel, so per-channel checks would add nothing. The early
    // return keeps the list to this one actionable item.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
      issues.add(
          new Issue(
              context.getString(R.string.notification_settings),
              context.getString(
                  R.string.notification_troubleshooting_text,
                  context.getString(R.string.notification_settings)
              ),
              getAppNotificationsScreenIntent()
          )
      );

      return issues;
    }

    // Notification channels exist only from API 26. Below that, nothing past the app-wide check is
    // reported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager;
      notificationManager = context.getSystemService(
          NotificationManager.class);

      // getNotificationChannel returns null for a channel that hasn't been created.
      // isChannelOutOfSync treats null as not blocked, so getId below is only reached for a
      // non-null channel.
      NotificationChannel followedUserChannel = notificationManager
        .getNotificationChannel("com.daldaren.android.followed_user");
      NotificationChannel safetyChannel = notificationManager
          .getNotificationChannel("com.daldaren.android.safety");
      NotificationChannel reminderChannel = notificationManager
          .getNotificationChannel("com.daldaren.android.reminder");
      NotificationChannel geofenceEnterChannel = notificationManager
          .getNotificationChannel("com.daldaren.android.enter");
      NotificationChannel geofenceExitChannel = notificationManager
          .getNotificationChannel("com.daldaren.android.exit");
      NotificationChannel geofenceErrorChannel = notificationManager
          .getNotificationChannel("com.daldaren.android.error");

      FollowDetermine fd = new FollowDetermine(context);

      if(isFollowedUsersOutOfSync(followedUserChannel, fd)) {
        issues.add(
            new Issue(
                context.getString(R.string.followed_user_notifications),
                context.getString(
                    R.string.notification_troubleshooting_text,
                    context.getString(R.string.followed_user_notifications)
                ),
                getAppNotificationsChannelScreenIntent(followedUserChannel.getId())
            )
        );
      }

      if(isSafetyOutOfSync(safetyChannel)) {
        issues.add(
            new Issue(
                context.getString(R.string.safety_notifications),
                context.getString(
                    R.string.notification_troubleshooting_text,
                    context.getString(R.string.safety_notifications)
                ),
                getAppNotificationsChannelScreenIntent(safetyChannel.getId())
            )
        );
      }

      if(isReminderOutOfSync(reminderChannel)) {
        issues.add(
            new Issue(
                context.getString(R.string.reminders_notifications),
                context.getString(
                    R.string.notification_troubleshooting_text,
                    context.getString(R.string.reminders_notifications)
                ),
                getAppNotificationsChannelScreenIntent(reminderChannel.getId())
            )
        );
      }

      // The entry, exit and error channels are only checked when some automatic update source is
      // active. Each issue title fills the same template with a different word.
      if(areAnyAutomaticUpdatesEnabled()) {
        if (isChannelOutOfSync(geofenceEnterChannel)) {
          issues.add(
              new Issue(
                  context.getString(
                      R.string.automatic_update_blank_notification,
                      context.getString(R.string.entry)
                  ),
                  context.getString(
                      R.string.notification_troubleshooting_text,
                      context.getString(
                          R.string.automatic_update_blank_notification,
                          context.getString(R.string.entry)
                      )
                  ),
                  getAppNotificationsChannelScreenIntent(geofenceEnterChannel.getId())
              )
          );
        }

        if (isChannelOutOfSync(geofenceExitChannel)) {
          issues.add(
              new Issue(
                  context.getString(
                      R.string.automatic_update_blank_notification,
                      context.getString(R.string.exit)
                  ),
                  context.getString(
                      R.string.notification_troubleshooting_text,
                      context.getString(
                          R.string.automatic_update_blank_notification,
                          context.getString(R.string.exit)
                      )
                  ),
                  getAppNotificationsChannelScreenIntent(geofenceExitChannel.getId())
              )
          );
        }

        if (isChannelOutOfSync(geofenceErrorChannel)) {
          issues.add(
              new Issue(
                  context.getString(
                      R.string.automatic_update_blank_notification,
                      context.getString(R.string.error_word)
                  ),
                  context.getString(
                      R.string.notification_troubleshooting_text,
                      context.getString(
                          R.string.automatic_update_blank_notification,
                          context.getString(R.string.error_word)
                      )
                  ),
                  getAppNotificationsChannelScreenIntent(geofenceErrorChannel.getId())
              )
          );
        }
      }
    }

    return issues;
  }

  /**
   * Requires the "location" preference, then asks the application whether any geofence, beacon or
   * network trigger is enabled. Any one of them is enough.
   */
  protected boolean areAnyAutomaticUpdatesEnabled() {
    if(!preferences.getBoolean("location", false)) return false;

    boolean is_geofence_enabled = ((MyApplication) context.getApplicationContext())
      .areAnyGeofencesEnabled();
    boolean is_beacon_enabled = ((MyApplication) context.getApplicationContext())
      .areAnyBeaconsEnabled();
    boolean is_wifi_enabled = ((MyApplication) context.getApplicationContext())
      .areAnyNetworksEnabled();
    return is_geofence_enabled || is_beacon_enabled || is_wifi_enabled;
  }

  protected boolean isReminderOutOfSync(NotificationChannel channel) {
    // Reminders count as in use unless explicitly turned off, because the preference defaults to
    // true.
    if(!preferences.getBoolean("reminders_enabled", true)) return false;
    return isChannelOutOfSync(channel);
  }

  protected boolean isSafetyOutOfSync(NotificationChannel channel) {
    // Safety notifications matter only when safety_count is non-zero.
    if(preferences.getInt("safety_count", 0) == 0) return false;
    return isChannelOutOfSync(channel);
  }

  protected boolean isFollowedUsersOutOfSync(NotificationChannel channel,
                                             FollowDetermine followDetermine) {
    // Followed-user notifications are in use in follow-all mode or when at least one followed id
    // is known.
    if(!preferences.getBoolean("follow_all", false) &&
       followDetermine.getListIds().size() == 0) {
      return false;
    }
    return isChannelOutOfSync(channel);
  }

  /**
   * Blocked means importance NONE, the level a channel gets when the user turns it off in system
   * settings.
   */
  protected boolean isChannelOutOfSync(NotificationChannel channel) {
    return channel != null &&
           channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
  }

  protected Intent getAppNotificationsScreenIntent() {
    Intent intent;
    // ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26, so older versions open the app's
    // details page through a package: URI.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      intent = new Intent(android.provider.Settings
          .ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
    } else {
      intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(
          android.provider.Settings.EXTRA_APP_PACKAGE,
          context.getPackageName()
      );
    }

    return intent;
  }

  /**
   * Only called on API 26 and later, where the per-channel settings screen exists. The screen
   * needs both the package name and the channel id.
   */
  protected Intent getAppNotificationsChannelScreenIntent(String channelId) {
    Intent intent = new Intent(
        android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
    intent.putExtra(
        android.provider.Settings.EXTRA_APP_PACKAGE,
        context.getPackageName()
    );
    intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId);

    return intent;
  }

}
