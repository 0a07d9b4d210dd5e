/*
 * Builds the settings tab shown inside TabsActivity, a list of rows that each open a settings
 * screen, a link, an email draft or a logout dialog. onCreateView inflates the layout into
 * rootView, sets up pull-to-refresh, computes row visibility and attention badges, and attaches
 * click listeners. Row visibility is computed again in loadSettings on each resume while the tab
 * is visible. Pull-to-refresh fetches the company from the API, saves it through
 * CompanySettingsStorage and then stops the spinner. The badge checks and the logout confirmation
 * cast the host to TabsActivity, so the fragment must live in that activity.
 */
package com.daldaren.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.daldaren.android.AccountSettings;
import com.daldaren.android.ActiveHours;
import com.daldaren.android.AutoUpdatesActivity;
import com.daldaren.android.CompanyQuickPicks;
import com.daldaren.android.CompanySettingsStorage;
import com.daldaren.android.DebugInfo;
import com.daldaren.android.GeneralSettings;
import com.daldaren.android.MyApplication;
import com.daldaren.android.NotificationSettings;
import com.daldaren.android.ParseError;
import com.daldaren.android.PerformLogout;
import com.daldaren.android.R;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.activities.GroupSettingsActivity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.helpers.PlayServicesHelper;
import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.Role;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import retrofit2.Response;

public class SettingsFragment extends BaseTabFragment {

	/**
	 * Request code for the Play services resolution dialog; onActivityResult matches it to open
	 * notification settings after a successful resolution.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES_PUSH = 445;
	
	/**
	 * Set in onCreateView; every row lookup goes through it, so nothing that touches rows may run
	 * before the layout is inflated.
	 */
	View rootView;
	
	public static SettingsFragment newInstance(){
		return new SettingsFragment();
	}
	
	/**
	 * When the tab becomes visible while the fragment is already resumed, the system will not call
	 * onResume again, so it is called by hand to refresh the rows.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		//manually call onResume so it reloads if user switches back
		if(isVisibleToUser && isResumed()){
			onResume();
		}
	}
	
	/**
	 * Reloading is skipped for a tab that is resumed but not visible; setUserVisibleHint triggers
	 * the reload once it is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!getUserVisibleHint()){
			return;
		}
		loadSettings();
	}
	
	/**
	 * Each row follows one role flag, except line3, which is hidden only when the company has no
	 * push and the user cannot manage their own status. For example, hasPush=false and
	 * manage_own_status=true leaves line3 visible.
	 */
	public void showOrHideRows(Role role, boolean hasPush, View view){
		if(!role.manage_groups_and_memberships)
		{
			view.findViewById(R.id.line4).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.line4).setVisibility(View.VISIBLE);	
		}
		
		if(!role.manage_company_and_users)
		{
			view.findViewById(R.id.line8).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.line8).setVisibility(View.VISIBLE);
		}
		
		if(!role.manage_own_status)
		{
			view.findViewById(R.id.line2).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.line2).setVisibility(View.VISIBLE);
		}
		
		if(!hasPush && !role.manage_own_status)
		{
			view.findViewById(R.id.line3).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.line3).setVisibility(View.VISIBLE);
		}
	}

    /**
     * Treats a missing activity the same as a finishing one, so a null host counts as finishing.
     */
    protected boolean isActivityFinishing(FragmentActivity activity){
        if(activity == null)
            return true;
        if(activity.isFinishing())
            return true;
        return false;
    }
	
	/**
	 * The order matters: the role pass sets line2 and line3, the Play services check may then hide
	 * line3 again, and only after that does the office hours check read their final visibility.
	 * The badges come last because they do not depend on the rows.
	 */
	private void loadSettings(){
		//set which rows are visible
		showOrHideRows(MyApplication.getCurrentUser().role(), preferences.getBoolean("company_has_push", false), rootView);

        hideNotificationsIfNoPlayServices();
        hideOfficeHoursIfNothingToEnable();
        shouldShowUpdateAvailableRow();
        shouldShowAutomaticUpdateBadge();
        shouldShowNotificationBadge();
	}

    //hide notifications when play services are missing and can't be resolved
    private void hideNotificationsIfNoPlayServices(){
        if(!PlayServicesHelper.isAvailable() && !PlayServicesHelper.isResolvable())
            rootView.findViewById(R.id.line3).setVisibility(View.GONE);
    }

    /**
     * Office hours only make sense when at least one of the two rows is available. The tag written
     * here is read by the office hours click listener.
     */
    private void hideOfficeHoursIfNothingToEnable(){
        //if both notifications and automatic updates not visible, then don't show office hours
        View notifications = rootView.findViewById(R.id.line3);
        View automatic_updates = rootView.findViewById(R.id.line2);
        View line35 = rootView.findViewById(R.id.line35);

        // For example, with line3 hidden and line2 visible, line35 stays visible and gets the tag
        // {false, true}.
        if(notifications.getVisibility() == View.GONE && automatic_updates.getVisibility() == View.GONE){
            line35.setVisibility(View.GONE);
        }
        else{
            line35.setVisibility(View.VISIBLE);

            //tag records which of the two rows are visible
            line35.setTag(new boolean[]{
                    notifications.getVisibility() == View.VISIBLE,
                    automatic_updates.getVisibility() == View.VISIBLE
            });
        }
    }
	
	/**
	 * The badge state comes from the tab layout of the hosting TabsActivity; the cast fails in any
	 * other host.
	 */
	public void shouldShowUpdateAvailableRow(){
		boolean status = ((TabsActivity)getActivity()).tabLayout.isNewUpdateAvailable();
        showOrHideBadge(rootView.findViewById(R.id.update_available), status);
	}
	
	public void shouldShowAutomaticUpdateBadge(){
		boolean status = ((TabsActivity)getActivity()).tabLayout.hasAutomaticStatusUpdateIssues();
		showOrHideBadge(rootView.findViewById(R.id.automatic_updates_requires_attention), status);
	}

    public void shouldShowNotificationBadge(){
        boolean status = ((TabsActivity)getActivity()).tabLayout.hasNotificationIssues();
        showOrHideBadge(rootView.findViewById(R.id.notifications_requires_attention), status);
    }

    /**
     * Uses GONE rather than INVISIBLE so a hidden badge takes no space in the row.
     */
    private void showOrHideBadge(View badge, boolean show){
        badge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

	/**
	 * The layout must be inflated first because the steps below all look up views through
	 * rootView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settingsfragment, container, false);
		initSwipeRefreshLayout();
		loadSettings();
		setRowClickListeners();
		return rootView;
	}

    /**
     * The activity is captured once here and reused by the refresh listener and its callbacks.
     */
    protected void initSwipeRefreshLayout(){
        FragmentActivity activity = getActivity();
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(getSettingsRefreshListener(swipeRefreshLayout, activity));
    }

    /**
     * Each pull requests the company with the listed related data and passes control to the API
     * callback, which stops the spinner when it finishes.
     */
    protected SwipeRefreshLayout.OnRefreshListener getSettingsRefreshListener(final SwipeRefreshLayout swipeRefreshLayout, final FragmentActivity activity){
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MyApplication app = ((MyApplication)activity.getApplication());
                app.getApi().companyMy("billing, beacons, fences, groups, favorites, networks, roles", getCompanyAPICallback(swipeRefreshLayout, activity));
            }
        };
    }

    /**
     * On success the spinner keeps running until the storage save callback reports back. On
     * failure it stops at once and the error is passed to ParseError for handling.
     */
    protected Callback<CreateCompanyResponse> getCompanyAPICallback(final SwipeRefreshLayout swipeRefreshLayout, final FragmentActivity activity){
        return new Callback<CreateCompanyResponse>() {
            @Override
            public void onResponse(Response<CreateCompanyResponse> response) {
                getCompanySettingsStorage(activity).save(response.body().companies, response.body().meta, getCompanySettingsStorageSaveCallback(swipeRefreshLayout, activity));
            }

            @Override
            public void onFailure(Throwable t) {
                SimpleAmazonLogs.addLog("Pull-To-Refresh Settings Tab API Call Failed");
                swipeRefreshLayout.setRefreshing(false);
                ParseError.parse(activity, t);
            }
        };
    }

    /**
     * Stops the spinner whether or not the save succeeded; the result is only logged.
     */
    protected CompanySettingsStorage.CompanySaveCallback getCompanySettingsStorageSaveCallback(final SwipeRefreshLayout swipeRefreshLayout, final FragmentActivity activity){
        return new CompanySettingsStorage.CompanySaveCallback() {
            @Override
            public void complete(boolean success) {
                SimpleAmazonLogs.addLog("Pull-To-Refresh Settings Tab Completed - Save Success = " + success);
                swipeRefreshLayout.setRefreshing(false);
            }
        };
    }

    /**
     * A new storage is created for each refresh; being protected, subclasses can supply a
     * different one.
     */
    protected CompanySettingsStorage getCompanySettingsStorage(FragmentActivity activity){
        return new CompanySettingsStorage(activity);
    }

	/**
	 * The update_available row and rateUsRow share one listener, and both open the app store.
	 */
	private void setRowClickListeners(){
		//available update row
		rootView.findViewById(R.id.update_available).setOnClickListener(getGoToAppStoreRowOnClickListener());
		
		//my account row
		rootView.findViewById(R.id.my_profile_row).setOnClickListener(getMyProfileRowOnClickListener());
		
		//automatic status updates row
		rootView.findViewById(R.id.line2).setOnClickListener(getAutomaticStatusUpdatesRowOnClickListener());
		
		//notifications row
		rootView.findViewById(R.id.line3).setOnClickListener(getNotificationsRowOnClickListener());
		
		//office hours 
		rootView.findViewById(R.id.line35).setOnClickListener(getOfficeHoursRowOnClickListener());
		
		//general settings
		rootView.findViewById(R.id.generalline).setOnClickListener(getGeneralSettingsRowOnClickListener());
		
		//group settings
		rootView.findViewById(R.id.line4).setOnClickListener(getGroupSettingsRowOnClickListener());
		
		//company quick picks
		rootView.findViewById(R.id.line8).setOnClickListener(getCompanyQuickPicksRowOnClickListener());
		
		//help
		rootView.findViewById(R.id.helpRow).setOnClickListener(getHelpRowOnClickListener());
		
		//contact us row
		rootView.findViewById(R.id.contactRow).setOnClickListener(getContactUsRowOnClickListener());
		
		//application logs row
		rootView.findViewById(R.id.debug).setOnClickListener(getApplicationLogsRowOnClickListener());
		
		//rate us row
		rootView.findViewById(R.id.rateUsRow).setOnClickListener(getGoToAppStoreRowOnClickListener());
		
		//logout
		rootView.findViewById(R.id.logoutrow).setOnClickListener(getLogoutRowOnClickListener());
	}
	
	private View.OnClickListener getGoToAppStoreRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentURLHelper(getActivity()).goToAppStore();
			}
		};
	}
	
	private View.OnClickListener getMyProfileRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// User row is clicked
                Intent myIntent = new Intent(getActivity(), AccountSettings.class);
                SettingsFragment.this.startActivity(myIntent);
			}
		};
	}
	
	private View.OnClickListener getAutomaticStatusUpdatesRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getActivity(), AutoUpdatesActivity.class);
	            startActivity(myIntent);
			}
		};
	}
	
	/**
	 * Opens notification settings only when Play services is available. Otherwise it shows the
	 * resolution dialog, and a successful resolution comes back through onActivityResult.
	 */
	private View.OnClickListener getNotificationsRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(PlayServicesHelper.isAvailable()){
                    Intent myIntent = new Intent(getActivity(), NotificationSettings.class);
                    startActivity(myIntent);
                }
                else{
                    //shows resolution dialog
                    PlayServicesHelper.showResolutionDialog(getActivity(), REQUEST_GOOGLE_PLAY_SERVICES_PUSH);
                }
			}
		};
	}
	
	/**
	 * The row is clickable only while visible, and hideOfficeHoursIfNothingToEnable tags it with a
	 * two-element boolean array whenever it is visible. Index 0 becomes the "push" extra and index
	 * 1 becomes "auto_updates".
	 */
	private View.OnClickListener getOfficeHoursRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActiveHours.class);

                Object tag = v.getTag();
                boolean notificationsVisible = ((boolean[])tag)[0];
                boolean automaticUpdatesVisible = ((boolean[])tag)[1];

                intent.putExtra("push", notificationsVisible);
                intent.putExtra("auto_updates", automaticUpdatesVisible);
                
                startActivity(intent);
			}
		};
	}
	
	private View.OnClickListener getGeneralSettingsRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GeneralSettings.class);
				startActivity(intent);
			}
		};
	}
	
	private View.OnClickListener getGroupSettingsRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), GroupSettingsActivity.class));
			}
		};
	}
	
	private View.OnClickListener getCompanyQuickPicksRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), CompanyQuickPicks.class);
				startActivity(i);
			}
		};
	}
	
	private View.OnClickListener getHelpRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IntentURLHelper(getActivity()).openURLInWebBrowser("https://help-docs.example/collection/177");
			}
		};
	}
	
	/**
	 * Pre-fills an email with device details read from Build and localized labels. ACTION_SENDTO
	 * with a mailto URI limits the chooser to apps that handle mailto.
	 */
	private View.OnClickListener getContactUsRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String myDevice = Build.MODEL;
	            String myManufacturer = Build.MANUFACTURER;
	            int myAPI_Version = Build.VERSION.SDK_INT;

	            FragmentActivity a = getActivity();
	            final String body = 
	            		a.getString(R.string.device_information) +
	            		"\n\n" +
	            		a.getString(R.string.app_version) +
        				": " +
        				"9.9.5" +
        				"\n" +
        				a.getString(R.string.device) +
        				": " +
        				myDevice +
        				"\n" +
        				a.getString(R.string.manufacturer) +
        				": " +
        				myManufacturer +
        				"\n" +
        				a.getString(R.string.api_version) +
        				": " +
        				myAPI_Version +
        				"\n\n";

	            Uri uri = Uri.fromParts("mailto", "help@support.example", null);

	            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
	            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Simple In/Out [Android]");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
	            startActivity(Intent.createChooser(sendIntent, a.getString(R.string.send_email)));
			}
		};
	}
	
	private View.OnClickListener getApplicationLogsRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DebugInfo.class);
				startActivity(intent);
			}
		};
	}
	
	/**
	 * Asks for confirmation first; the negative button has no listener and only dismisses the
	 * dialog.
	 */
	private View.OnClickListener getLogoutRowOnClickListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentActivity a = getActivity();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(a);
				alertDialogBuilder.setTitle(a.getString(R.string.logout));
				alertDialogBuilder.setMessage(a.getString(R.string.are_you_sure_you_want_to_logout));
				alertDialogBuilder.setPositiveButton(a.getString(R.string.logout), getLogoutConfirmOnClickListener());
				alertDialogBuilder.setNegativeButton(a.getString(R.string.back), null);
				alertDialogBuilder.show();
			}
		};
	}
	
	/**
	 * Sets the isLoggingOut flag before the logout runs, then opens the login screen and finishes
	 * the tabs activity so it does not remain behind the login screen.
	 */
	private DialogInterface.OnClickListener getLogoutConfirmOnClickListener(){
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TabsActivity a = (TabsActivity)getActivity();
				//flag the activity as logging out
	    		a.isLoggingOut = true;
				
				PerformLogout logout = new PerformLogout();
				logout.logout();
				
				Intent i = logout.getLoginScreenIntent(a);
				a.startActivity(i);
				a.finish();
			}
		};
	}
	
	/**
	 * The icon is a layer drawable: an alpha of 0 hides the badge layer, and the icon layer is
	 * tinted with the unselected color using SRC_ATOP.
	 */
	@Override
	public void initTab(TabLayout.Tab tab, TabsActivity activity) {
		LayerDrawable drawable = (LayerDrawable)activity.getResources().getDrawable(getTabIcon());
		drawable.findDrawableByLayerId(R.id.ic_settings_badge).setAlpha(0);
		drawable.findDrawableByLayerId(R.id.ic_settings_icon).setColorFilter(getUnselectedIconColor(activity), PorterDuff.Mode.SRC_ATOP);
		tab.setIcon(drawable);
	}

	/**
	 * Only the icon layer is retinted; the badge layer is left unchanged.
	 */
	@Override
	public void onTabUnselected(TabLayout.Tab tab, TabsActivity activity) {
		((LayerDrawable)tab.getIcon()).findDrawableByLayerId(R.id.ic_settings_icon).setColorFilter(getUnselectedIconColor(activity), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Hides the floating action button and sets the title along with the selected tint.
	 */
	@Override
	public void onTabSelected(TabLayout.Tab tab, TabsActivity activity) {
		activity.setFabIsVisible(false);
		activity.setTitle(activity.getString(R.string.action_settings));
		((LayerDrawable)tab.getIcon()).findDrawableByLayerId(R.id.ic_settings_icon).setColorFilter(getSelectedIconColor(activity), PorterDuff.Mode.SRC_ATOP);
	}

    /**
     * Acts only on the Play services request code with RESULT_OK; other results go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_GOOGLE_PLAY_SERVICES_PUSH && resultCode == Activity.RESULT_OK){
            //play services resolved, open notification settings
            Intent myIntent = new Intent(getActivity(), NotificationSettings.class);
            startActivity(myIntent);
        }
    }

	/**
	 * initTab and the selection callbacks cast this drawable to LayerDrawable and look up its
	 * badge and icon layers, so it must keep both layer ids.
	 */
	@Override
	public int getTabIcon() {
		return R.drawable.update_available_settings;
	}
}
