/*
 * Lets the user choose between getting notifications for every user and for a hand-picked set,
 * keeping a header switch and two in-memory lists in step with the server. The switch listener
 * calls the follow-all or unfollow-all endpoint, and a failed call flips the switch back. When
 * follow-all is off, list_i_follow is shown below the header with a remove control on each row.
 * The add action fetches list_i_dont_follow once and shows a checkbox dialog whose picks are sent
 * when it is dismissed. Success callbacks move users between the two lists in name order, then
 * call onResume to redraw.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.CallAPI;
import com.lordabex.Callback;
import com.lordabex.models.CreateDeviceResponse;
import com.lordabex.models.Device;
import com.lordabex.models.ListUserResponse;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

public class NotificationSettings2 extends SIOActivity {
  ViewGroup header;
  SwitchCompat sw2;
  SharedPreferences preferences;
  SharedPreferences.Editor editor;
  // Set before reverting the switch programmatically so the listener skips the API call
  boolean ignoreRequest = false;
  /**
   * Mirrors the server's follow-everyone flag. It is read from preferences in onCreate and
   * replaced by each follow-all or unfollow-all response. onResume and updateFollowAllViews branch
   * on it.
   */
  boolean follow_all = true;
  /**
   * Users offered in the add dialog. The first unfollowed-users fetch fills it, and after that it
   * is kept current locally as users are followed or unfollowed.
   */
  List<User> list_i_dont_follow = new ArrayList<>();
  FollowingAdapter listAdapter;
  /**
   * This list object is handed to FollowingAdapter, so it is only cleared, added to or removed
   * from, never reassigned. A new list would not be seen by the adapter.
   */
  List<User> list_i_follow = new ArrayList<>();
  /**
   * True once list_i_dont_follow has been fetched, so reopening the dialog skips the request. It
   * is reset when follow-all is turned off.
   */
  boolean list_retrieved = false;
  /**
   * Ids ticked in the open dialog. It is cleared when the dialog opens but kept after dismiss,
   * because refreshFollowingLists reads it once the follow request succeeds.
   */
  List<String> send_ids = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_settings2);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    editor = preferences.edit();

    TextView emptyText = findViewById(R.id.empty_text1);
    emptyText.setText(getString(R.string.you_are_currently_not_following_any_users));
    ImageView emptyImage = findViewById(R.id.empty_image);
    emptyImage.setImageResource(R.mipmap.ic_follow_new);
    findViewById(R.id.empty_text2).setVisibility(View.GONE);

    ListView lv = findViewById(R.id.listview);

    header = (ViewGroup) getLayoutInflater()
        .inflate(R.layout.notification_setting_header, lv, false);
    // Added as a non-selectable header, so the switch and its text scroll with the list.
    lv.addHeaderView(header, null, false);

    listAdapter = new FollowingAdapter(this, list_i_follow);
    lv.setAdapter(listAdapter);

    TextView tv = header.findViewById(R.id.info);
    tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    sw2 = header.findViewById(R.id.sw2);
    follow_all = preferences.getBoolean("follow_all", false);

    // Only per-user mode shows the prompt text, the add button and the followed list. setChecked
    // runs here before the listener is attached, so it sends no request.
    if (!follow_all) {
      header.findViewById(R.id.topText).setVisibility(View.VISIBLE);
      findViewById(R.id.button).setVisibility(View.VISIBLE);
      sw2.setChecked(false);
      FollowDetermine fd = new FollowDetermine(this);
      // With no locally known followed ids, the fetch is skipped and onResume shows the empty view
      // straight away.
      if (fd.getListIds().size() > 0) {
        getFollowList();
      } else {
        onResume();
      }
    }
    // Every change of the switch reaches this listener, whether made by the user or by code,
    // including taps routed through switch2. Each flip sends one request unless ignoreRequest was
    // set by a failed call.
    sw2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreRequest) {
          ignoreRequest = false;
        } else {
          if (!isChecked) {
            unfollowEveryone();
          } else {
            followEveryone();
          }
        }
      }
    });
  }
  protected void getFollowList(){ retrieveUserListFromApi(true); }
  /**
   * Replaces the contents of list_i_follow with the server's list, then calls onResume to notify
   * the adapter and choose between the list and the empty view.
   */
  protected Callback<ListUserResponse> getFollowListCallback() { return new Callback<ListUserResponse>() {
    @Override public void onResponse(@NonNull Response<ListUserResponse> response) {
      progressDialogInstance.dismiss();
      list_i_follow.clear();

      list_i_follow.addAll(response.body().users);

      onResume();
    }

    @Override public void onFailure(Throwable e) {
      ParseError.parse(NotificationSettings2.this, e);
      progressDialogInstance.dismiss();
    }
  }; }
  /**
   * The first call fetches the unfollowed users and shows the dialog from the callback. Later
   * calls show the cached list at once.
   */
  private void getUnfollowList() {
    if(!list_retrieved) retrieveUserListFromApi(false);
    else showFollowDialog();
  }
  private void retrieveUserListFromApi(boolean followed) {
    progressDialogInstance.show();
    String device_id = PreferenceHelper.get("device_id", "");
    CallAPI api = ((MyApplication) getApplication()).getApi();
    if (followed) {
      api.followedUsers(device_id, 5000, getFollowListCallback());
    } else {
      api.unfollowedUsers(device_id, 5000, getUnfollowListCallback());
    }
  }
  private Callback<ListUserResponse> getUnfollowListCallback() {
    return new Callback<ListUserResponse>() {
      @Override public void onResponse(@NonNull Response<ListUserResponse> response) {
        progressDialogInstance.dismiss();
        list_i_dont_follow.clear();
        list_i_dont_follow.addAll(response.body().users);
        showFollowDialog();
        list_retrieved = true;
      }

      @Override public void onFailure(Throwable e) {
        if (didWe404(e)) return;

        ParseError.parse(NotificationSettings2.this, e);
        progressDialogInstance.dismiss();
      }
    };
  }
  /**
   * Each opening starts with no picks. Dismissal by any means, including cancel, sends all ticked
   * ids in one follow request. Nothing is sent when none are ticked.
   */
  public void showFollowDialog() {
    send_ids.clear();
    AppCompatDialog dialog = new AppCompatDialog(this);
    dialog.setContentView(R.layout.group_list);
    ListView lv = dialog.findViewById(R.id.lv);
    lv.setAdapter(new FollowAdapter(this, list_i_dont_follow));

    dialog.setCancelable(true);
    dialog.setTitle(getResources().getString(R.string.follow_new_users));
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        if(send_ids.size() > 0) {
          followUserArray(send_ids);
        }
      }
    });
    dialog.show();
  }
  public class FollowAdapter extends ArrayAdapter<User> {
    public FollowAdapter(Context context, List<User> list) {
      super(context, R.layout.grouprow3, list);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      final User user = getItem(position);
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.grouprow3, null);
      }

      TextView tv = convertView.findViewById(R.id.tv);
      CheckBox cb = convertView.findViewById(R.id.cb);
      // The listener is cleared before the box is set from send_ids, so drawing a recycled row
      // cannot add or remove the id of the user it showed before.
      cb.setOnCheckedChangeListener(null);
      cb.setChecked(send_ids.contains(user.id));

      tv.setText(user.name);

      // The closure captures this row's user, so toggling the box adds or removes exactly that id.
      // A recycled row gets a new listener each time it is bound.
      cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            send_ids.add(user.id);
          } else {
            send_ids.remove(user.id);
          }
        }
      });

      return convertView;
    }
  }
  public class FollowingAdapter extends ArrayAdapter<User> {
    public FollowingAdapter(Context context, List<User> list) {
      super(context, R.layout.grouprow3, list);
    }

    /**
     * Rows can't be selected. The only interaction is a click on the ex view, which starts an
     * unfollow for that row's user.
     */
    public boolean isEnabled(int position) {
      return false;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      final User user = getItem(position);
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.following_row, null);
      }

      TextView tv = convertView.findViewById(R.id.tv);
      tv.setText(user.name);

      View ex = convertView.findViewById(R.id.ex);
      // Reset on every bind so a recycled row unfollows the user it now shows, not one it showed
      // earlier.
      ex.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          unfollowUser(user.id);
        }
      });

      return convertView;
    }
  }
  public void lang(View view) {
    Intent i = new Intent(this, LanguageSettings.class);
    startActivity(i);
  }
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }
  /**
   * Lets a tap on the header row flip the switch. The change goes through the switch listener and
   * so triggers the API call.
   */
  public void switch2(View view) {
    if(sw2.isChecked()) sw2.setChecked(false);
    else sw2.setChecked(true);
  }
  private void followUserArray(List<String> user_ids) {
    progressDialogInstance.show();
    String device_id = PreferenceHelper.get("device_id", "");
    CallAPI api = ((MyApplication) getApplication()).getApi();
    api.devicesFollowUsers(device_id, user_ids, getFollowUserCallback());
  }
  /**
   * On success it stores the returned device, moves the newly followed users into list_i_follow
   * and redraws. The response meta is handed to CompareMeta.
   */
  private Callback<CreateDeviceResponse> getFollowUserCallback() {
    return new Callback<CreateDeviceResponse>() {
      @Override
      public void onResponse(@NonNull Response<CreateDeviceResponse> response) {
        progressDialogInstance.dismiss();
        CurrentDevice.save(response.body().devices);
        refreshFollowingLists();
        onResume();
        CompareMeta cm = new CompareMeta();
        cm.compare((MyApplication)getApplication(), response.body().meta);
      }

      @Override
      public void onFailure(Throwable e) {
        if(didWe404(e)) return;
        ParseError.parse(NotificationSettings2.this, e);
        progressDialogInstance.dismiss();
      }
    };
  }
  /**
   * Users are collected first and removed after the loop, because removing inside the for-each
   * loop would throw ConcurrentModificationException. Each one is then inserted at its sorted
   * position, which keeps list_i_follow ordered by name as long as it was ordered before.
   */
  private void refreshFollowingLists() {
    List<User> newly_followed_users = new ArrayList<>();

    for (User user: list_i_dont_follow) {
      if(send_ids.contains(user.id)) newly_followed_users.add(user);
    }

    list_i_dont_follow.removeAll(newly_followed_users);
    for (User newly_followed_user: newly_followed_users) {
      int index = getInsertAtIndex(list_i_follow, newly_followed_user);
      list_i_follow.add(index, newly_followed_user);
    }
  }
  /**
   * binarySearch needs the list already sorted by the same comparator. Example: with names [Ann,
   * Cy], Bob gives -2, which becomes 1, so Bob lands between them. A user whose name is already
   * present is inserted at the index of the match.
   */
  private int getInsertAtIndex(List<User> list, User user) {
    int index = Collections.binarySearch(list, user, getUserListComparator());
    // A missing element yields -(insertion point) - 1
    if (index < 0) index = (index * -1) - 1;

    return index;
  }
  /**
   * Compares names with String.compareTo, which is case-sensitive. A name starting with an ASCII
   * uppercase letter sorts before one starting with a lowercase letter.
   */
  private Comparator<User> getUserListComparator() {
    return new Comparator<User>() {
      @Override public int compare(User user1, User user2) {
        return user1.name.compareTo(user2.name);
      }
    };
  }
  /**
   * Click handler for the add button. updateFollowAllViews also calls it with null.
   */
  public void add(View view) {
    getUnfollowList();
  }
  protected void followEveryone() { updateFollowAllSwitchWithApi(true); }
  protected void unfollowEveryone() { updateFollowAllSwitchWithApi(false); }
  /**
   * The switch's new state picks the endpoint. Both endpoints share one callback because each
   * returns the updated device.
   */
  private void updateFollowAllSwitchWithApi(boolean followAll) {
    progressDialogInstance.show();

    String device_id = PreferenceHelper.get("device_id", "");
    if (followAll) {
      ((MyApplication) getApplication()).getApi().devicesFollowAll(device_id, getFollowUnfollowAllCallback());
    } else {
      ((MyApplication) getApplication()).getApi().devicesUnfollowAll(device_id, getFollowUnfollowAllCallback());
    }
  }
  private Callback<CreateDeviceResponse> getFollowUnfollowAllCallback() {
    return new Callback<CreateDeviceResponse>() {
      @Override public void onResponse(@NonNull Response<CreateDeviceResponse> response) {
        progressDialogInstance.dismiss();
        Device device = response.body().devices;
        // Caches the device's followed users, as JSON, and its follow-all flag through
        // PreferenceHelper.
        PreferenceHelper.put("following", new Gson().toJson(device.follow_users));
        PreferenceHelper.put("follow_all", device.follow_everyone);
        follow_all = device.follow_everyone;
        updateFollowAllViews();
        CompareMeta cm = new CompareMeta();
        cm.compare((MyApplication)getApplication(), response.body().meta);
        onResume();
      }

      @Override public void onFailure(Throwable e) {
        if(didWe404(e)) return;
        ParseError.parse(NotificationSettings2.this, e);
        progressDialogInstance.dismiss();
        // The switch already shows the requested state. Toggling it back with ignoreRequest set
        // makes the listener consume the flag instead of sending the opposite request.
        ignoreRequest = true;
        sw2.toggle();
      }
    };
  }
  /**
   * In follow-all mode the followed list is emptied and its controls are hidden. Leaving
   * follow-all mode discards the cached unfollowed list and calls add, so a fresh list is fetched
   * and the pick dialog opens at once.
   */
  private void updateFollowAllViews() {
    if (follow_all) {
      list_i_follow.clear();
      listAdapter.notifyDataSetChanged();
      header.findViewById(R.id.topText).setVisibility(View.GONE);
      findViewById(R.id.button).setVisibility(View.GONE);
    } else {
      list_i_dont_follow.clear();
      list_retrieved = false;
      add(null);
      header.findViewById(R.id.topText).setVisibility(View.VISIBLE);
      findViewById(R.id.button).setVisibility(View.VISIBLE);
    }
  }
  /**
   * Also called directly after each data change as the redraw step. The empty view shows only in
   * per-user mode with nobody followed. Otherwise topText is shown in per-user mode and left as it
   * is in follow-all mode.
   */
  @Override public void onResume() {
    super.onResume();
    TextView topText = header.findViewById(R.id.topText);
    if (list_i_follow.size() == 0 && !follow_all) {
      findViewById(R.id.empty).setVisibility(View.VISIBLE);
      topText.setVisibility(View.GONE);
    } else {
      findViewById(R.id.empty).setVisibility(View.GONE);
      if (!follow_all) topText.setVisibility(View.VISIBLE);
    }

    listAdapter.notifyDataSetChanged();
  }
  private void unfollowUser(String user_id) {
    progressDialogInstance.show();

    String device_id = PreferenceHelper.get("device_id", "");
    CallAPI api = ((MyApplication) getApplication()).getApi();
    api.devicesUnfollowUser(device_id, user_id, getUnfollowUserCallback(user_id));
  }
  /**
   * user_id is captured so the success path knows which user to move.
   */
  private Callback<CreateDeviceResponse> getUnfollowUserCallback(
      final String user_id) {
    return new Callback<CreateDeviceResponse>() {
      @Override public void onResponse(@NonNull Response<CreateDeviceResponse> response) {
        progressDialogInstance.dismiss();
        CurrentDevice.save(response.body().devices);
        updateListsAfterUnfollow(user_id);
        onResume();
        CompareMeta cm = new CompareMeta();
        cm.compare((MyApplication)getApplication(), response.body().meta);
      }

      @Override public void onFailure(Throwable e) {
        if (didWe404(e)) return;

        ParseError.parse(NotificationSettings2.this, e);
        progressDialogInstance.dismiss();
      }
    };
  }
  /**
   * Matches ids case-insensitively and moves the first match into list_i_dont_follow at its
   * name-sorted position, then stops. Breaking right after remove keeps the for-each loop from
   * throwing. An id that isn't in the list changes nothing except the redraw.
   */
  private void updateListsAfterUnfollow(String user_id) {
    for (User user : list_i_follow) {
      if (user.id.equalsIgnoreCase(user_id)) {
        list_i_follow.remove(user);

        int index = getInsertAtIndex(list_i_dont_follow, user);
        list_i_dont_follow.add(index, user);
        break;
      }
    }
    listAdapter.notifyDataSetChanged();
  }
  /**
   * Opens the help article on followed-user notifications in the browser.
   */
  public void learnMore(View view) {
    new IntentURLHelper(this)
      .openURLInWebBrowser(
        "https://help.example/articles/what-are-followed-user" +
          "-notifications");
  }
  /**
   * A failure whose message equals "404" ends the screen with result code 404, and callers return
   * at once when this is true. A null message returns false.
   */
  private boolean didWe404(Throwable e) {
    if ("404".equalsIgnoreCase(e.getMessage())) {
      setResult(404);
      finish();

      return true;
    }

    return false;
  }
}
