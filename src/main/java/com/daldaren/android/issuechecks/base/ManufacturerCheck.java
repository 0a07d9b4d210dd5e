/*
 * Base for checks that warn about a known device maker: subclasses supply the maker name and a
 * help page address. The check shows as recommended only when the running device's manufacturer
 * matches that name, ignoring case, and clicking opens the help page in a web browser.
 */
package com.daldaren.android.issuechecks.base;

import android.view.View;
import android.view.View.OnClickListener;

import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.models.issuechecks.AutoUpdatesIssue;
import com.lordabex.libraries.ContextHelper;

public abstract class ManufacturerCheck extends AutoUpdatesIssue {

	public abstract String getManufacturerName();

	public abstract String getHelpUrl();

	@Override
	public String getTitle() {
		return ContextHelper.get().getString(R.string.device_issue, getManufacturerName());
	}

	@Override
	public String getDescription() {
		return ContextHelper.get().getString(R.string.device_issue_description);
	}

	@Override
	public int getResolutionState() {
		// The comparison ignores case, so a name that differs only in capitalisation still
		// matches; any other maker gets RESOLVE_GONE.
		return getManufacturer().equalsIgnoreCase(getManufacturerName()) ? RESOLVE_RECOMMENDED : RESOLVE_GONE;
	}

	@Override
	public OnClickListener getOnClickListener(final SIOActivity activity) {
		return new OnClickListener() {

			@Override
			public void onClick(View view) {
				new IntentURLHelper(ContextHelper.get()).openURLInWebBrowser(getHelpUrl());
			}

		};
	}

	@Override
	public int getCategory() {
		return CATEGORY_GENERIC;
	}

	@Override
	public boolean isAppLaunchCritical() {
		return false;
	}

}
