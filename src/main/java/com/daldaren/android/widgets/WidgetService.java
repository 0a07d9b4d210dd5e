/*
 * Gives each widget collection request a new WidgetRemoteViewsFactory, built from the application
 * context and that request's intent.
 */
package com.daldaren.android.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
