/*
 * Handles Firebase Cloud Messaging. A new token triggers a device sync, but only once a user is
 * logged in. Each data message becomes a notification chosen by its "category" value. The title
 * and body come from the JSON in "alert" and the time from "timestamp" in seconds.
 * Category-specific JSON in other keys is parsed with Gson into Safety, User or Status before
 * being handed to NotificationGenerator.
 */
package com.daldaren.android;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.daldaren.android.helpers.RandomHelper;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.models.Safety;
import com.lordabex.models.Status;
import com.lordabex.models.User;
import com.lordabex.roundedstatusavatar.avatar.AvatarBitmapBuilder;
import com.lordabex.roundedstatusavatar.avatar.AvatarCanvasHelper;

import java.util.Map;

public class FirebaseTokenService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		//We're not logged in yet.
		if(!MyApplication.isUserLoggedIn(this)) return;

		// The token argument is not passed on; only the login check depends on state here.
		CurrentDevice.sync(this);
	}

	/**
	 * Converts a seconds string to milliseconds, so "120" gives 120000; a null or non-numeric
	 * value gives the current time instead.
	 */
	protected long getTimestamp(String timestamp){
		long timestamp_long = 0;
		try{
			timestamp_long = Long.parseLong(timestamp);
		}catch(Exception e){
			return System.currentTimeMillis();
		}
		return timestamp_long*1000;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage){
		super.onMessageReceived(remoteMessage);

		Map<String,String> messageData = remoteMessage.getData();

		String category = messageData.get("category");
		String alert = messageData.get("alert");
		String timestamp_entry = messageData.get("timestamp");
		long timestamp = getTimestamp(timestamp_entry);
		// Every category reads its title and body from the "alert" JSON; without one both are null.
		DaldaRenNotification notification = new Gson().fromJson(alert == null ? "{}" : alert,DaldaRenNotification.class);

		// Categories are compared ignoring case. Any unknown or missing category falls through to a
		// generic notification.
		if("daldaren.safety".equalsIgnoreCase(category)){
			String safety_data = messageData.get("safety");
			Safety safety = new Gson().fromJson(safety_data,Safety.class);
			NotificationGenerator.showSafetyNotification(this,notification.title,notification.body,safety.id,timestamp);

		}else if("daldaren.followedUser".equalsIgnoreCase(category)){
			String user_data = messageData.get("user");
			User user = new Gson().fromJson(user_data,User.class);
			// The avatar bitmap takes the system notification large icon size so it fills that
			// slot.
			int height = (int)getResources().getDimension(android.R.dimen.notification_large_icon_height);
			Bitmap roundedAvatarBitmap = getRoundedAvatarBitmap(
					(int)getResources().getDimension(android.R.dimen.notification_large_icon_width),
					height,user);
			// The user id must be a numeric string, since Integer.parseInt throws otherwise.
			NotificationGenerator.showFollowedUserNotification(this,notification.title,notification.body, user.status.status,user.image_url,Integer.parseInt(user.id),user.name,user.status.comment,roundedAvatarBitmap,timestamp);

		}else if("daldaren.reminder".equalsIgnoreCase(category)){
			String reminder = messageData.get("reminder");
			Status status = new Gson().fromJson(reminder,Status.class);
			NotificationGenerator.showReminderNotification(this,notification.title,notification.body, status.status,timestamp);

		}else if("daldaren.automatic_status_update".equalsIgnoreCase(category)){
			String automatic_update_event = messageData.get("automatic_update_event");
			Status status = new Gson().fromJson(automatic_update_event,Status.class);

			// Only status "in", in any case, gives the entered notification; any other status
			// gives the exited one.
			if(status.status.equalsIgnoreCase("in")){
				NotificationGenerator.showEnteredNotification(this,notification.title,notification.body, timestamp);
			}else{
				NotificationGenerator.showExitedNotification(this,notification.title,notification.body, timestamp);
			}

		}else if("daldaren.overwrite_protection".equalsIgnoreCase(category)){
			String automatic_update_event = messageData.get("automatic_update_event");
			Status skipped_status = new Gson().fromJson(automatic_update_event,Status.class);
			// The same random id goes into the intent and to the notification, so RetryIntent
			// receives the id of the notification it came from. The PendingIntent gets a separate
			// random request code, so separate skipped updates don't overwrite each other's extras
			// through FLAG_UPDATE_CURRENT.
			int notification_id = RandomHelper.newInt();

			Intent intent = new Intent(this,RetryIntent.class);
			intent.putExtra("comment",skipped_status.comment);
			intent.putExtra("status",skipped_status.status);
			intent.putExtra("notification_id",notification_id);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(this,RandomHelper.newInt(),intent,PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationGenerator.showSkippedUpdateNotification(this, notification.title,notification.body,pendingIntent,notification_id, timestamp);

		}else{

			NotificationGenerator.showGenericNotification(this,notification.title,notification.body, timestamp);

		}

	}

	/**
	 * Fetches the user's avatar from image_url at the given size and draws it with the user's name
	 * and status onto a new ARGB bitmap of width by height through AvatarCanvasHelper.
	 */
	private Bitmap getRoundedAvatarBitmap(int width, int height, User user){

		Bitmap statusRingBitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);

		Bitmap avatar = AvatarBitmapBuilder.getAvatarBitmapFromURL(getApplicationContext(),
				user.image_url,
				width,
				height);

		Canvas canvas = new Canvas(statusRingBitmap);

		AvatarCanvasHelper helper = new AvatarCanvasHelper(canvas,true);

		helper.drawBitmaps(width,avatar,user.name,user.status.status);

		return statusRingBitmap;
	}

	/**
	 * Gson target for the "alert" JSON; fields absent from it stay null.
	 */
	public class DaldaRenNotification{

		String body;
		String title;

		DaldaRenNotification(String body, String title){
			this.body = body;
			this.title = title;
		}
	}

}
