/*
 * Shows the signed-in user's own presence (in or out, with a comment) and three switchable
 * sections: recent statuses, company quick picks and a QR badge. From here the user can apply,
 * favorite, unfavorite or hide a status. Server replies are written into the CurrentUser and
 * stored UserStatus records, and loadViewsFromData then rebuilds the screen from those records and
 * the stored CompanyFavorites. The "updateStatus" preference timestamp is shared state: onResume
 * uses it to decide whether a refetch is due, and getUserDataCallback uses it to drop a profile
 * reply if another save happened while that request was in flight. Role and favorites observers
 * redraw the screen when that shared data changes.
 */
package com.daldaren.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.qrcode.QRCodeWriter;
import com.daldaren.android.BarcodeGenerator;
import com.daldaren.android.CompanyFavorites;
import com.daldaren.android.CompareMeta;
import com.daldaren.android.CurrentUser;
import com.daldaren.android.MyApplication;
import com.daldaren.android.ParseError;
import com.daldaren.android.R;
import com.daldaren.android.SIOActivity;
import com.daldaren.android.SchedulerActivity;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.ThemeAttributes;
import com.daldaren.android.UpdateStatusActivity;
import com.daldaren.android.UserStatus;
import com.daldaren.android.observables.SioObservables;
import com.daldaren.android.widgets.UpdateWidgetData;
import com.lordabex.Callback;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.CreateStatusResponse;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.roundedstatusavatar.RoundedAvatarView;
import com.lordabex.roundedstatusavatar.StatusIndicatorView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Response;

public class StatusFragment extends BaseTabFragment {

    /**
     * Root of the inflated layout, set in onCreateView; the view-building methods and the barcode
     * task all look views up through it, so none of them may run before it is set.
     */
    View rootView;
    SwipeRefreshLayout mSwipeLayout;
    /**
     * Redraws on role changes; it is registered in onResume and removed again in onTabUnselected
     * and onDestroyView.
     */
    Observer roleObserver;

    /**
     * Redraws when favorites change; it is registered in onCreateView and removed in
     * onDestroyView.
     */
    Observer favoritesObserver;

    public static StatusFragment newInstance() {
        return new StatusFragment();
    }

    /**
     * Builds the tap handler for a company or recent row. It shows the activity's progress dialog
     * and asks the server to set the user's status to this row's status and comment, passing
     * "user.recents" with the request. updateStatusCallback then reads the user's recents from the
     * reply.
     */
    public View.OnClickListener getQuickPickClickListener(final CurrentUser currentUser, final String status, final String comment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SIOActivity) getActivity()).progressDialogInstance.show();

                com.lordabex.models.Status statusBody = new com.lordabex.models.Status();
                statusBody.status = status;
                statusBody.comment = comment;

                ((MyApplication) getActivity().getApplication()).getApi().usersUpdateMyStatus(statusBody, "user.recents", updateStatusCallback(currentUser));
            }
        };
    }

    public String getErrorString() {
        return getString(R.string.please_try_again);
    }

    /**
     * Picks the confirmation sound: "in" in any letter case plays sound 0, and every other value
     * plays sound 1, so "IN" and "in" sound the same.
     */
    public void playSoundBasedOnStatus(String status) {
        if (status.equalsIgnoreCase("in")) {
            playSound(0);
        } else {
            playSound(1);
        }
    }

    /**
     * Handles the reply to a status change. On success it replaces the stored recents, copies the
     * user fields and stamps the preferences before redrawing. The progress dialog is closed
     * either in refreshScreenIfStillRunning or at the end of onFailure.
     */
    public Callback<CreateStatusResponse> updateStatusCallback(final CurrentUser currentUser) {
        return new Callback<CreateStatusResponse>() {
            @Override
            public void onResponse(Response<CreateStatusResponse> response) {
                User user = response.body().statuses.user;

                // All stored recents are deleted first and then rebuilt in the server's order, so
                // a status removed on the server disappears locally instead of lingering.
                UserStatus.deleteAll(UserStatus.class);
                for (int i = 0; i < user.recents.size(); i++) {
                    com.lordabex.models.Status status = user.recents.get(i);
                    UserStatus userStatus = new UserStatus(status.comment, status.status, status.favorite);
                    userStatus.save();
                }

                // The profile fields come from the nested user, but status and comment come from
                // the statuses object itself, which is the status just set.
                currentUser.name = user.name;
                currentUser.email = user.email;
                currentUser.image = user.image_url;
                currentUser.details = user.details;
                currentUser.status = response.body().statuses.status;
                currentUser.comment = response.body().statuses.comment;
                currentUser.save();

                // Writing "updateStatus" as the current time does two things. onResume skips a
                // refetch for the next 60 seconds, and any profile request started earlier will
                // find its snapshot no longer matches, so it drops its older data.
                PreferenceHelper.put("updateBoard", (long) 1);
                PreferenceHelper.put("updateStatus", System.currentTimeMillis());
                PreferenceHelper.put("user_lang", user.lang, String.class);

                // getActivity() may already be null if the fragment was detached while the request
                // ran; the called method returns early in that case.
                refreshScreenIfStillRunning((SIOActivity) getActivity(), response.body());
            }

            @Override
            public void onFailure(Throwable t) {
                // A 403 is recognised only by this exact message text, ignoring case. The cause's
                // message is taken as the response body to store, and the screen is then redrawn
                // from the saved data.
                if ("403 Unauthorized".equalsIgnoreCase(t.getMessage())) {
                    String responseBody = t.getCause().getMessage();

                    ParseError.saveNewDataAfter403(getActivity(), responseBody);
                    loadViewsFromData();
                } else {
                    ParseError.parse(getActivity(), t);
                }
                // Runs after both failure branches so the dialog shown by the row tap does not
                // stay up.
                dismissProgressDialogInstance();
            }
        };
    }

    /**
     * Returns early for a reply that arrives after the activity is gone or finishing, since every
     * following step needs a live activity. The steps then run in order: play the sound, redraw,
     * compare the reply's meta, close the dialog, and update the widget data.
     */
    protected void refreshScreenIfStillRunning(SIOActivity currentActivity, CreateStatusResponse body) {
        if (currentActivity == null) return;
        if (currentActivity.isFinishing()) return;

        playSoundBasedOnStatus(body.statuses.status);
        loadViewsFromData();
        new CompareMeta().compare((MyApplication) currentActivity.getApplication(), body.meta);
        currentActivity.progressDialogInstance.dismiss();
        UpdateWidgetData.update(currentActivity);
    }

    /**
     * Invalidates the options menu so onCreateOptionsMenu runs again and re-reads the
     * "scheduled_statuses" flag. Any exception, such as a host that is not a TabsActivity, is
     * ignored and the menu stays as it was.
     */
    protected void refreshOptionsMenu(Activity activity) {
        try {
            ((TabsActivity) activity).supportInvalidateOptionsMenu();
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the whole screen from stored data. It is called on creation, on resume, from both
     * observers and after status and profile saves, so each list is cleared before it is refilled
     * to keep repeated calls from duplicating rows.
     */
    public void loadViewsFromData() {
        refreshOptionsMenu(getActivity());

        // Any exception while loading the user is treated the same as having no user, and the
        // method then returns without touching views.
        CurrentUser currentUser = null;
        try {
            currentUser = MyApplication.getCurrentUser();
        } catch (Exception e) {

        }

        if (currentUser == null) return;
        // Reading resources needs the fragment attached to an activity, so a detached fragment
        // stops here.
        if (!isAdded()) return;

        TextView nameView = rootView.findViewById(R.id.name);
        TextView commentView = rootView.findViewById(R.id.comment);
        RoundedAvatarView avatar = rootView.findViewById(R.id.roundedAvatar);


        // The comment text is set first and then replaced by the localized in or out label when it
        // is null or empty; for example, status "in" with comment "" shows the in label. Users who
        // are out are drawn at 70% opacity.
        nameView.setText(currentUser.name);
        commentView.setText(currentUser.comment);

        if (currentUser.status.equalsIgnoreCase("in")) {
            if (currentUser.comment == null) {
                commentView.setText(getResources().getString(R.string.in));
            } else if (currentUser.comment.equalsIgnoreCase("")) {
                commentView.setText(getResources().getString(R.string.in));
            }
            nameView.setAlpha(1.0f);
            commentView.setAlpha(1.0f);
        } else {
            if (currentUser.comment == null) {
                commentView.setText(getResources().getString(R.string.out));
            } else if (currentUser.comment.equalsIgnoreCase("")) {
                commentView.setText(getResources().getString(R.string.out));
            }
            nameView.setAlpha(0.7f);
            commentView.setAlpha(0.7f);
        }

        avatar.setData(currentUser.name, currentUser.status, currentUser.image, getActivity().getApplicationContext());

        // A new barcode task starts on every call, and each one builds the QR image in the
        // background.
        new GenerateBarcodeTask(currentUser.user_id).execute();

        LinearLayout companyQuickPicks = ((LinearLayout) rootView.findViewById(R.id.companyll));
        companyQuickPicks.removeAllViews();

        // The company tab is shown by default. With no company quick picks, users without the
        // company-management right have it hidden, and companyNotAdded records that so the role
        // check below does not show it again. Managers instead get a placeholder row with the "no
        // items" text.
        List<CompanyFavorites> companyFavorites = CompanyFavorites.listAll(CompanyFavorites.class);
        rootView.findViewById(R.id.company).setVisibility(View.VISIBLE);
        boolean companyNotAdded = false;

        if (companyFavorites.size() == 0) {
            if (!currentUser.role().manage_company_and_users) {
                companyNotAdded = true;
                rootView.findViewById(R.id.company).setVisibility(View.GONE);
            } else {
                View v = getLayoutInflater().inflate(R.layout.nocompanyfavorites, companyQuickPicks, false);
                ((TextView) v.findViewById(R.id.no_qp)).setText(
                        getResources().getString(R.string.you_have_no_item, getResources().getString(R.string.company_quick_picks))
                );
                companyQuickPicks.addView(v);
            }
        }

        // Each company row uses the same layout as a recent row, but both favorite controls are
        // hidden and the inner margins are zeroed; tapping the row applies its status. A one-pixel
        // divider in the theme's divider colour follows each row.
        for (int i = 0; i < companyFavorites.size(); i++) {
            final CompanyFavorites quickPick = companyFavorites.get(i);

            View quickpick = getLayoutInflater().inflate(R.layout.quickpickrow, companyQuickPicks, false);

            final TextView comment = quickpick.findViewById(R.id.comment);
            final StatusIndicatorView status = quickpick.findViewById(R.id.status);
            final View favorite = quickpick.findViewById(R.id.favorite);
            final View notFavorite = quickpick.findViewById(R.id.not_favorite);
            comment.setText(quickPick.comment);
            if (quickPick.status.equalsIgnoreCase("in")) {
                status.setData("in");
                if (quickPick.comment == null) {
                    comment.setText(getContext().getResources().getString(R.string.in));
                } else if (quickPick.comment.equalsIgnoreCase("null") || quickPick.comment.equalsIgnoreCase("")) {
                    comment.setText(getContext().getResources().getString(R.string.in));
                }
            } else {
                status.setData("out");
                if (quickPick.comment == null) {
                    comment.setText(getContext().getResources().getString(R.string.out));
                } else if (quickPick.comment.equalsIgnoreCase("null") || quickPick.comment.equalsIgnoreCase("")) {
                    comment.setText(getContext().getResources().getString(R.string.out));
                }
            }
            favorite.setVisibility(View.GONE);
            notFavorite.setVisibility(View.GONE);
            View linearLayout = quickpick.findViewById(R.id.ll);
            ((ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
            quickpick.setOnClickListener(getQuickPickClickListener(currentUser, quickPick.status, quickPick.comment));

            companyQuickPicks.addView(quickpick);
            View line = new View(getActivity());
            line.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(ThemeAttributes.getColorFromAttribute(getActivity(), R.attr.dividerColor));
            companyQuickPicks.addView(line);
        }

        // Recents are cleared and rebuilt from the stored UserStatus records, with a placeholder
        // row when there are none.
        LinearLayout recentsll = ((LinearLayout) rootView.findViewById(R.id.recentsll));
        recentsll.removeAllViews();

        List<UserStatus> userStatuses = UserStatus.listAll(UserStatus.class);

        if (userStatuses.size() == 0) {
            View noStatusView = getLayoutInflater().inflate(R.layout.nostatuses, recentsll, false);
            recentsll.addView(noStatusView);
        }

        for (int i = 0; i < userStatuses.size(); i++) {
            final UserStatus uStatus = userStatuses.get(i);

            final View quickpick = getLayoutInflater().inflate(R.layout.quickpickrow, companyQuickPicks, false);

            final TextView comment = quickpick.findViewById(R.id.comment);
            final StatusIndicatorView status = quickpick.findViewById(R.id.status);
            final View favorite = quickpick.findViewById(R.id.favorite);
            final View notFavorite = quickpick.findViewById(R.id.not_favorite);
            comment.setText(uStatus.comment);
            if (uStatus.status.equalsIgnoreCase("in")) {
                status.setData("in");
                if (uStatus.comment == null) {
                    comment.setText(getContext().getResources().getString(R.string.in));
                } else if (uStatus.comment.equalsIgnoreCase("null") || uStatus.comment.equalsIgnoreCase("")) {
                    comment.setText(getContext().getResources().getString(R.string.in));
                }
            } else {
                status.setData("out");
                if (uStatus.comment == null) {
                    comment.setText(getContext().getResources().getString(R.string.out));
                } else if (uStatus.comment.equalsIgnoreCase("null") || uStatus.comment.equalsIgnoreCase("")) {
                    comment.setText(getContext().getResources().getString(R.string.out));
                }
            }
            // The not-favorite control is always shown, while the favorite control switches
            // between visible and INVISIBLE. INVISIBLE keeps the control's space, so the row
            // layout does not shift when the state toggles.
            notFavorite.setVisibility(View.VISIBLE);
            if (uStatus.favorite) {
                favorite.setVisibility(View.VISIBLE);
            } else {
                favorite.setVisibility(View.INVISIBLE);
            }

            // Add the list divider
            final View lineSeparator = new View(getActivity());
            // The divider is created before the listeners so the delete dialog below can hide it
            // together with its row.
            lineSeparator.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
            lineSeparator.setBackgroundColor(ThemeAttributes.getColorFromAttribute(getActivity(), R.attr.dividerColor));

            // Unfavorite
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unfavoriting is optimistic: the star is hidden at once, and the stored
                    // record changes only after the server accepts. On a failure reply or a thrown
                    // exception the star is shown again with a message.
                    favorite.setVisibility(View.INVISIBLE);

                    // Casting getContext() to Activity throws if the context is not an activity;
                    // that, like any other exception here, lands in the catch below.
                    try {
                        ((MyApplication) ((Activity) getContext()).getApplication()).getApi().usersUnfavoriteMyStatus(
                                new com.lordabex.models.Status(uStatus.status, uStatus.comment,
                                        null, false, false, null, 0L, null, null),
                                new Callback<Object>() {
                                    @Override
                                    public void onResponse(Response<Object> response) {
                                        uStatus.favorite = false;
                                        uStatus.save();
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                                        favorite.setVisibility(View.VISIBLE);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                        favorite.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Favorite
            notFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors unfavoriting: the star appears at once, favorite=true is saved only
                    // on success, and the star is hidden again on any failure.
                    favorite.setVisibility(View.VISIBLE);

                    try {
                        ((MyApplication) ((Activity) getContext()).getApplication()).getApi().usersFavoriteMyStatus(
                            new com.lordabex.models.Status(uStatus.status, uStatus.comment,
                                    null, false, false, null, 0L, null, null),
                            new Callback<Object>() {
                                @Override
                                public void onResponse(Response<Object> response) {
                                    uStatus.favorite = true;
                                    uStatus.save();
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
                                    favorite.setVisibility(View.INVISIBLE);
                                }
                            }
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                        favorite.setVisibility(View.INVISIBLE);
                    }
                }
            });
            // A short tap applies this status, while a long press offers to delete it.
            quickpick.setOnClickListener(getQuickPickClickListener(currentUser, uStatus.status, uStatus.comment));
            quickpick.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true below consumes the long press, so the row's tap handler does
                    // not also fire.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.delete_item, getResources().getString(R.string.status)))
                            .setMessage(getResources().getString(R.string.this_item_will_be_deleted, getResources().getString(R.string.status)))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.delete),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            // The row and divider are hidden before the server
                                            // replies, and the stored record is deleted only on
                                            // success. After a failure the row stays hidden until
                                            // the next rebuild, which reads it back from storage.
                                            quickpick.setVisibility(View.GONE);
                                            lineSeparator.setVisibility(View.GONE);

                                            try {
                                                com.lordabex.models.Status statusBody = new com.lordabex.models.Status(
                                                    uStatus.status, uStatus.comment, null, false, false, null, 0L, null, null
                                                );

                                                ((MyApplication) getActivity().getApplication()).getApi()
                                                        .usersHideMyStatus(statusBody, new Callback<Object>() {
                                                            @Override
                                                            public void onResponse(Response<Object> response) {
                                                                uStatus.delete();
                                                            }

                                                            @Override
                                                            public void onFailure(Throwable t) {
                                                                ParseError.parse(getActivity(), t);
                                                            }
                                                        });
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.back),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }

                            ).show();

                    return true;
                }
            });
            recentsll.addView(quickpick);
            recentsll.addView(lineSeparator);
        }

        // Shows the section for the saved tab: 1 is recents, 2 is company, and any other value is
        // the badge. Only the chosen section is made visible here; the others were hidden when
        // recents(), company() or badge() last ran.
        int prevTab = preferences.getInt("status_tab", 1);
        if (prevTab == 1) {
            rootView.findViewById(R.id.recentsll).setVisibility(View.VISIBLE);
        } else if (prevTab == 2) {
            rootView.findViewById(R.id.companyll).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.barcoderl).setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.no_tabs).setVisibility(View.GONE);
        rootView.findViewById(R.id.second).setVisibility(View.VISIBLE);

        // Without the own-status right, both list tabs are hidden. If no badge salt is stored,
        // nothing is left to show, so the "no_tabs" view replaces everything; otherwise the badge
        // tab is forced, which also saves 3 as the tab.
        if (!currentUser.role().manage_own_status) {
            rootView.findViewById(R.id.recents).setVisibility(View.GONE);
            rootView.findViewById(R.id.company).setVisibility(View.GONE);
            if (preferences.getString("badgeSalt", null) == null) {
                rootView.findViewById(R.id.no_tabs).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.second).setVisibility(View.GONE);
                rootView.findViewById(R.id.recentsll).setVisibility(View.GONE);
                rootView.findViewById(R.id.companyll).setVisibility(View.GONE);
                rootView.findViewById(R.id.barcoderl).setVisibility(View.GONE);
            } else {
                badge();
            }
        } else {
            rootView.findViewById(R.id.recents).setVisibility(View.VISIBLE);
            if (!companyNotAdded) {
                rootView.findViewById(R.id.company).setVisibility(View.VISIBLE);
            }
        }

        // The badge tab is offered only when a badge salt is stored.
        if (preferences.getString("badgeSalt", null) == null) {
            rootView.findViewById(R.id.badge).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays one of three clips for sound 0, 1 or any other number, but only while the "sound"
     * preference is on (default true). Each player resets and releases itself when playback
     * completes. MediaPlayer.create returns null when it fails, and that error, like any other
     * here, is swallowed so sound problems do not reach the caller.
     */
    public void playSound(int sound) {
        try {
            if (preferences.getBoolean("sound", true)) {
                if (sound == 0) {
                    MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.glossy_interface_26);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });

                    mp.start();
                } else if (sound == 1) {
                    MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.glossy_interface_25);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });

                    mp.start();
                } else {
                    MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.glossy_interface_56);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });

                    mp.start();
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Observers are created before anything can trigger them, and the tab setup needs
        // rootView. loadViewsFromData runs after setInitialTab so its tab restore reads the value
        // setInitialTab may have just rewritten.
        rootView = inflater.inflate(R.layout.statusfragmentnew, container, false);
        roleObserver = getRoleObserver();
        favoritesObserver = getFavoritesObserver();

        mSwipeLayout = rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(getOnRefreshListener());

        setTabClickListeners();
        setInitialTab();
        loadViewsFromData();

        ((MyApplication) ContextHelper.get()).getObservables().favorites().addObserver(favoritesObserver);

        return rootView;
    }

    private SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNewStatusData();
            }
        };
    }

    /**
     * The numbers 1, 2 and 3 are the same values stored under "status_tab".
     */
    private void setTabClickListeners() {
        rootView.findViewById(R.id.recents_unpressed_text).setOnClickListener(getTabOnClickListener(1));
        rootView.findViewById(R.id.company_unpressed_text).setOnClickListener(getTabOnClickListener(2));
        rootView.findViewById(R.id.badge_unpressed_text).setOnClickListener(getTabOnClickListener(3));
    }

    private View.OnClickListener getTabOnClickListener(final int tabId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabId == 1) {
                    recents();
                } else if (tabId == 2) {
                    company();
                } else {
                    badge();
                }
            }
        };
    }

    /**
     * Restores the last tab, but tab 3 is restored only when a badge salt exists. For example, a
     * saved 3 with no salt selects recents, which also overwrites the saved tab with 1.
     */
    private void setInitialTab() {
        int prevTab = PreferenceHelper.get("status_tab", 1);

        if (prevTab == 1) {
            recents();
        } else if (prevTab == 2) {
            company();
        } else {
            String badgeCode = PreferenceHelper.get("badgeSalt", null, String.class);
            if (badgeCode == null) {
                recents();
            } else {
                badge();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Both observers are removed so they stop calling loadViewsFromData against a destroyed
        // view; removing one that is not registered has no effect.
        super.onDestroyView();
        SioObservables observables = ((MyApplication) ContextHelper.get()).getObservables();
        observables.roles().deleteObserver(roleObserver);
        observables.favorites().deleteObserver(favoritesObserver);
    }

    private Observer getRoleObserver() {
        return new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                updateFabVisibility();
                loadViewsFromData();
            }
        };
    }

    private Observer getFavoritesObserver() {
        return new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                loadViewsFromData();
            }
        };
    }

    /**
     * The floating button is shown only to users with the own-status right, and the host must be a
     * TabsActivity for the cast.
     */
    private void updateFabVisibility() {
        TabsActivity activity = ((TabsActivity) getActivity());
        CurrentUser currentUser = MyApplication.getCurrentUser();

        if (currentUser.role().manage_own_status) {
            activity.setFabIsVisible(true);
        } else {
            activity.setFabIsVisible(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // When this page becomes visible while already resumed, onResume is run again so the
        // refresh check also applies when switching tabs.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed())
        {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page that is not visible skips both the refresh and the observer registration.
        if (!getUserVisibleHint()) return;

        // A refetch is due when the last save is more than 60000 ms old. For example, saved at
        // 1,000,000 and now 1,045,000 gives a threshold of 985,000, so there is no refetch; now
        // 1,070,000 gives 1,010,000, so it refetches. The default of 1 makes the first resume
        // always refetch.
        long lastUpdatedStatus = preferences.getLong("updateStatus", 1);

        if (lastUpdatedStatus < (System.currentTimeMillis() - 60000)) {
            loadViewsFromData();
            // The spinner start is posted to the layout's queue rather than set directly.
            mSwipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeLayout.setRefreshing(true);
                }
            });
            loadNewStatusData();
        } else {
            // Within the 60 seconds the screen is redrawn only when "updateBoard" is 0;
            // updateStatusCallback sets it to 1.
            long updateBoard = preferences.getLong("updateBoard", 1);

            if (updateBoard == 0) {
                loadViewsFromData();
            }
        }

        ((MyApplication) ContextHelper.get()).getObservables().roles().addObserver(roleObserver);
        // The role observer is registered just before this on every resume because onTabUnselected
        // removes it; java.util.Observable does not add the same observer twice.
        updateFabVisibility();
    }

    /**
     * Stores a fresh profile: it clears the recents, copies the user fields including the role,
     * and commits the language, the Last-Modified value and the save time. It then rebuilds the
     * recents and the screen. loadNewStatusData sends the saved Last-Modified value with the next
     * profile request.
     */
    protected void saveCurrentUserResponse(User user, String lastModified) {
        UserStatus.deleteAll(UserStatus.class);

        CurrentUser currentUser = MyApplication.getCurrentUser();
        currentUser.name = user.name;
        currentUser.email = user.email;
        currentUser.image = user.image_url;
        currentUser.details = user.details;
        currentUser.status = user.status.status;
        currentUser.comment = user.status.comment;
        currentUser.updateRoleId(user.role_id);
        currentUser.save();

        // commit writes synchronously, so the next onResume check and any pending
        // getUserDataCallback comparison see the new "updateStatus".
        editor.putString("user_lang", user.lang);
        editor.putString("last_modified_status", lastModified);
        editor.putLong("updateStatus", System.currentTimeMillis());
        editor.commit();

        for (com.lordabex.models.Status status : user.recents) {
            UserStatus userStatus = createUserStatusObject(status);
            userStatus.save();
        }

        loadViewsFromData();
        setRefreshing(false);
        UpdateWidgetData.update(getActivity());
    }

    /**
     * Protected, so a subclass can change how a server status becomes a stored row; getCompareMeta
     * below works the same way.
     */
    protected UserStatus createUserStatusObject(com.lordabex.models.Status status) {
        return new UserStatus(status.comment, status.status, status.favorite);
    }

    protected CompareMeta getCompareMeta() {
        return new CompareMeta();
    }

    /**
     * Snapshots the save time before the request (0 if never saved) and asks for status and
     * recents with the stored Last-Modified value. getUserDataCallback compares the snapshot when
     * the reply arrives.
     */
    public void loadNewStatusData() {
        final long lastUpdatedStatus = preferences.getLong("updateStatus", 0);

        ((MyApplication) getActivity().getApplication()).getApi()
            .usersMyProfile(
                preferences.getString("last_modified_status", null),
                "status,recents",
                getUserDataCallback(lastUpdatedStatus)
            );
    }

    /**
     * Posted through the layout so the change runs on the UI thread whichever thread calls it.
     */
    protected void setRefreshing(final boolean refreshing) {
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(refreshing);
            }
        });
    }

    protected Callback<CreateUserResponse> getUserDataCallback(final long lastUpdatedStatus) {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                // If "updateStatus" still equals the snapshot, nothing was saved while the request
                // ran, so the reply is stored. Otherwise a newer save, such as a row tap, already
                // happened, and the older reply is dropped with only the spinner stopped.
                long currentLastUpdated = preferences.getLong("updateStatus", 0);
                if (!isAdded()) return;

                if (lastUpdatedStatus == currentLastUpdated) {
                    saveCurrentUserResponse(response.body().users, response.headers().get("Last-Modified"));

                    CompareMeta compareMeta = getCompareMeta();
                    compareMeta.compare((MyApplication) getActivity().getApplication(), response.body().meta);
                } else {
                    setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (!isAdded()) return;

                ParseError.parse(getActivity(), t);
                // A 304 means nothing changed since the stored Last-Modified value, so the save
                // time is refreshed to hold off another refetch for 60 seconds.
                if ("Error Code 304".equalsIgnoreCase(t.getMessage())) {
                    editor.putLong("updateStatus", System.currentTimeMillis());
                    editor.commit();
                }

                setRefreshing(false);
            }
        };
    }

    /**
     * Selecting a tab hides its own "unpressed" overlay and shows the other two, shows only its
     * own section, sets the edge shadows, and saves the tab number that setInitialTab and
     * loadViewsFromData read back.
     */
    private void recents() {
        rootView.findViewById(R.id.badge_unpressed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.company_unpressed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.recents_unpressed).setVisibility(View.GONE);
        rootView.findViewById(R.id.barcoderl).setVisibility(View.GONE);
        rootView.findViewById(R.id.companyll).setVisibility(View.GONE);
        rootView.findViewById(R.id.recentsll).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.recents_shadow_right).setVisibility(View.GONE);
        rootView.findViewById(R.id.company_shadow_left).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.company_shadow_right).setVisibility(View.GONE);
        rootView.findViewById(R.id.badge_shadow_left).setVisibility(View.GONE);
        editor.putInt("status_tab", 1);
        editor.commit();
    }

    /**
     * Saves 2. The shadows shown are recents' right edge and badge's left edge, while company's
     * own shadows are hidden.
     */
    private void company() {
        rootView.findViewById(R.id.badge_unpressed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.company_unpressed).setVisibility(View.GONE);
        rootView.findViewById(R.id.recents_unpressed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.barcoderl).setVisibility(View.GONE);
        rootView.findViewById(R.id.companyll).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.recentsll).setVisibility(View.GONE);
        rootView.findViewById(R.id.recents_shadow_right).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.company_shadow_left).setVisibility(View.GONE);
        rootView.findViewById(R.id.company_shadow_right).setVisibility(View.GONE);
        rootView.findViewById(R.id.badge_shadow_left).setVisibility(View.VISIBLE);
        editor.putInt("status_tab", 2);
        editor.commit();
    }

    /**
     * Saves 3, a value that setInitialTab honours only while a badge salt exists; only company's
     * right shadow is shown.
     */
    private void badge() {
        rootView.findViewById(R.id.badge_unpressed).setVisibility(View.GONE);
        rootView.findViewById(R.id.company_unpressed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.recents_unpressed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.barcoderl).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.companyll).setVisibility(View.GONE);
        rootView.findViewById(R.id.recentsll).setVisibility(View.GONE);
        rootView.findViewById(R.id.recents_shadow_right).setVisibility(View.GONE);
        rootView.findViewById(R.id.company_shadow_left).setVisibility(View.GONE);
        rootView.findViewById(R.id.company_shadow_right).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.badge_shadow_left).setVisibility(View.GONE);
        editor.putInt("status_tab", 3);
        editor.commit();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab, TabsActivity activity) {
        super.onTabSelected(tab, activity);
        // Each time this tab is selected, the shared floating button is reconfigured for status
        // updates and the title is set.
        activity.configureFab(R.mipmap.ic_chat_white, activity.getString(R.string.update_status));
        activity.setTitle(activity.getString(R.string.status));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab, TabsActivity activity) {
        // Role updates are ignored while the tab is not selected; onResume registers the observer
        // again.
        super.onTabUnselected(tab, activity);
        ((MyApplication) ContextHelper.get()).getObservables().roles().deleteObserver(roleObserver);
    }

    @Override
    protected int getInitialIconColor(TabsActivity activity) {
        // The tab icon starts in the selected colour.
        return getSelectedIconColor(activity);
    }

    @Override
    public void onFabClick(TabsActivity activity) {
        // On return, onResume decides from the save time whether to refetch.
        activity.startActivity(new Intent(activity, UpdateStatusActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the scheduler item is handled here; every other item goes to the base class.
        switch(item.getItemId()) {
            case R.id.scheduler:
                startActivity(new Intent(getActivity(), SchedulerActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The scheduler item is visible only when "scheduled_statuses" is true (default false);
        // refreshOptionsMenu forces this method to run again.
        inflater.inflate(R.menu.statusfragment, menu);
        menu.findItem(R.id.scheduler).setVisible(PreferenceHelper.get("scheduled_statuses", false));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public int getTabIcon() {
        return R.mipmap.ic_chat;
    }

    /**
     * Builds the QR badge bitmap from the user id and badge salt off the main thread, then on the
     * main thread shows either the image or a failure message.
     */
    public class GenerateBarcodeTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap = null;
        String id = "";

        GenerateBarcodeTask(String userId) {
            id = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The salt passed here is null when none is stored; a null bitmap result is treated as
            // failure in onPostExecute.
            bitmap = BarcodeGenerator.generate(
                    id,
                    preferences.getString("badgeSalt", null),
                    getActivity(),
                    new QRCodeWriter()
            );
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // On failure the progress view is hidden and the failure message is shown in its
            // place.
            if (bitmap == null) {
                rootView.findViewById(R.id.barcodefail).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.barcodeprogress).setVisibility(View.GONE);
            } else {
                ((ImageView) rootView.findViewById(R.id.barcode)).setImageBitmap(bitmap);
            }
        }
    }
}
