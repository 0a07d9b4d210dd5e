package com.daldaren.android.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Static helper only; the private constructor stops instances.
 */
public class UpdateWidgetData {

	private UpdateWidgetData() {

	}

	public static void update(Context context) {
		try {
			//make sure we're not loading the widget anymore
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("load_widget", false);
			editor.commit();
			Log.d("WIDGET UPDATE", "WIDGET UPDATE");
			// Update broadcast with no widget ids, limited to this package: since Android 8 an
			// implicit broadcast does not reach the providers declared in the manifest.
			context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
