/*
 * Shows the user's safety notifications as a paged list loaded from the server, and lets the user
 * delete one with a long press or add one after agreeing to a disclaimer. A page request fills the
 * shared safeties list, stores the server's total in the "safety_count" preference, then calls
 * onResume. onResume compares that stored total with the local count: when they differ it reloads
 * from page 1, otherwise it only redraws the list and switches between the empty view and the
 * header. Scrolling to the bottom asks for the next page, and the inner adapter builds each row's
 * bolded summary text.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daldaren.android.activities.SelectedSafetyActivity;
import com.daldaren.android.helpers.IntentURLHelper;
import com.daldaren.android.models.CompanyGroups;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.CallAPI;
import com.lordabex.Callback;
import com.lordabex.models.ListSafetyResponse;
import com.lordabex.models.Safety;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

public class SafetyNotifications extends SIOActivity implements AbsListView.OnScrollListener {

    /**
     * Backed by the safeties list itself, so changes to that list show after notifyDataSetChanged.
     */
    ArrayAdapter<Safety> adapter;
    ArrayList<Safety> safeties = new ArrayList<>();
    View fam;
    ListView listView;
    ViewGroup lvheader;
    /**
     * Stays true while a page request is out and starts true, so onScroll never starts a second
     * request on top of a running one.
     */
    boolean loadInProgress = true;
    /**
     * Page number as a string; a null value means there is no next page, which stops further loads
     * in onScroll.
     */
    String currentPage = "1";
    /**
     * Starts at -1 so the first onResume finds it different from the stored count and loads page
     * 1.
     */
    int safety_item_count = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_notifications);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.listview);

        lvheader = (ViewGroup) getLayoutInflater().inflate(R.layout.locationsettingsheader, listView, false);
        ((TextView) findViewById(R.id.empty_text1)).setText(getString(R.string.you_have_no_item, getString(R.string.safety_notifications)));
        ((ImageView) findViewById(R.id.empty_image)).setImageResource(R.mipmap.ic_notification);
        ((TextView) lvheader.findViewById(R.id.text)).setText(getString(R.string.safety_notifications).toUpperCase());
        ((TextView) lvheader.findViewById(R.id.info)).setPaintFlags(((TextView) lvheader.findViewById(R.id.info)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ((TextView) lvheader.findViewById(R.id.info2)).setText(getString(R.string.safety_info));
        // Added as a header that can't be selected, so list positions are offset by one; row
        // actions read the item's id from the row's tag instead of from its position.
        listView.addHeaderView(lvheader, null, false);

        adapter = getSafetyAdapter(safeties);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(getOnItemLongClickListener());

        fam = findViewById(R.id.multiple_actions);
        fam.setOnClickListener(getAddClickListener());
        listView.setOnScrollListener(this);
    }

    private AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag holds the Safety id that getView set on the row.
                String safetyDeleteId = "" + view.getTag();
                showDeleteSafetyConfirmation(safetyDeleteId);
                return true;
            }
        };
    }

    private void showDeleteSafetyConfirmation(String safetyDeleteId) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.delete_item, getString(R.string.safety)));
        b.setMessage(getString(R.string.this_item_will_be_deleted, getString(R.string.safety)));
        b.setCancelable(true);
        b.setPositiveButton(getString(R.string.delete), getDeleteConfirmListener(safetyDeleteId));
        b.setNegativeButton(getString(R.string.back), null);
        b.show();
    }

    private DialogInterface.OnClickListener getDeleteConfirmListener(final String safetyDeleteId) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressDialogInstance.show();
                CallAPI api = ((MyApplication) getApplication()).getApi();
                // The callback needs the id so that, on success, it can remove the same item from
                // the local list.
                api.safetyDelete(safetyDeleteId, getSafetyDeleteCallback(safetyDeleteId));
            }
        };
    }

    private Callback<Object> getSafetyDeleteCallback(final String safetyDeleteId) {
        return new Callback<Object>() {
            @Override
            public void onResponse(Response<Object> response) {
                // The local count and the stored count are changed together, so the onResume below
                // finds them equal and only redraws instead of reloading. While pages are still
                // unloaded the server's pages have moved up by one, so the local count is reset
                // and onResume reloads from page 1: the item that moved onto the loaded pages is
                // not skipped.
                safety_item_count --;
                PreferenceHelper.put("safety_count", safety_item_count);
                removeDeletedSafetyFromList(safetyDeleteId);
                // Example: five items, all pages loaded (currentPage null). The count goes 5 → 4
                // and is stored as 4, so onResume redraws. If currentPage were "3", the count
                // becomes -1 and onResume reloads page 1.
                if (currentPage != null) safety_item_count = -1;
                // Refreshes the adapter and the empty state after the local removal, or reloads.
                onResume();

                progressDialogInstance.dismiss();
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                ParseError.parse(SafetyNotifications.this, t);
            }
        };
    }

    private void removeDeletedSafetyFromList(String safetyDeleteId) {
        for (Safety safety : safeties) {
            if (safety.id.equals(safetyDeleteId)) {
                // The loop stops right after the removal, so the iterator is never advanced after
                // the list changes, which would throw ConcurrentModificationException.
                safeties.remove(safety);
                break;
            }
        }
    }

    private View.OnClickListener getAddClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(SafetyNotifications.this);
                b.setTitle(getString(R.string.disclaimer));
                b.setMessage(getString(R.string.safety_alert1) + "\n\n" + getString(R.string.safety_alert2) + "\n\n" + getString(R.string.safety_alert3));
                b.setCancelable(true);
                // The add screen opens only after the user taps agree.
                b.setPositiveButton(getString(R.string.agree), getSafetyAgreementListener());
                b.setNegativeButton(getString(R.string.back), null);
                b.show();
            }
        };
    }

    private DialogInterface.OnClickListener getSafetyAgreementListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(SafetyNotifications.this, AddEditSafetyNotification.class);
                startActivity(intent);
            }
        };
    }

    private void loadSafetyItems() {
        progressDialogInstance.show();
        CallAPI api = ((MyApplication) getApplication()).getApi();
        // currentPage must hold a number here; onScroll does not load when it is null, and
        // onResume sets it to "1" before calling.
        api.safetyListAll(Integer.parseInt(currentPage), CurrentDevice.getId(), getListSafetyResponseCallback());
    }

    private Callback<ListSafetyResponse> getListSafetyResponseCallback() {
        return new Callback<ListSafetyResponse>() {
            @Override
            public void onResponse(Response<ListSafetyResponse> response) {
                if (currentPage.equalsIgnoreCase("1")) {
                    // A load from page 1 replaces the list instead of adding to it, which is what
                    // makes the reload in onResume a full refresh.
                    safeties.clear();
                }
                safety_item_count = response.body().meta.paging.count;
                // The local and stored counts are made equal, so the onResume call below takes the
                // redraw branch instead of starting another load.
                PreferenceHelper.put("safety_count", safety_item_count);

                // Set before the next scroll can ask for more, so the next request goes to the
                // page the server named.
                currentPage = response.body().meta.paging.next_page;
                safeties.addAll(response.body().safeties);
                SafetyNotifications.this.onResume();

                CompareMeta compareMeta = new CompareMeta();
                compareMeta.compare((MyApplication) getApplication(), response.body().meta);

                progressDialogInstance.dismiss();
                loadInProgress = false;
            }

            @Override
            public void onFailure(Throwable t) {
                progressDialogInstance.dismiss();
                loadInProgress = false;
                ParseError.parse(SafetyNotifications.this, t);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored count changed elsewhere, for example by the add screen or by a delete while
        // pages are still unloaded, makes the counts differ and forces a full reload.
        if (safety_item_count != PreferenceHelper.get("safety_count", 0)) {
            loadInProgress = true;
            currentPage = "1";
            loadSafetyItems();
        } else {
            adapter.notifyDataSetChanged();
            // With no items, the empty view replaces the header's top section.
            if (safeties.size() == 0) {
                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                lvheader.findViewById(R.id.top).setVisibility(View.GONE);
            } else {
                findViewById(R.id.empty).setVisibility(View.GONE);
                lvheader.findViewById(R.id.top).setVisibility(View.VISIBLE);
            }
        }
    }

    public void pressRow(View v) {
        Intent i = new Intent(getApplicationContext(), SelectedSafetyActivity.class);
        // The row's tag is the Safety id set in getView.
        i.putExtra("id", "" + v.getTag());
        startActivity(i);
    }

    /**
     * Opens the help article in the browser.
     */
    public void learnMore(View v) {
        new IntentURLHelper(SafetyNotifications.this).openURLInWebBrowser("https://docs.example/article/167-safety-notifications");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this screen and returns to the one below it in the back stack.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount counts the header too, so even an empty list makes this true; the load
        // then depends only on currentPage and loadInProgress.
        if (view.getLastVisiblePosition() == totalItemCount - 1) {
            Log.d("LOAD NEXT", "LOAD NEXT");
            if (currentPage != null && !loadInProgress) {
                loadInProgress = true;
                loadSafetyItems();
            }
        }
    }

    /**
     * Draws one row per Safety: the name, plus a sentence naming the group, the in or out status,
     * and either a time of day or a number of hours.
     */
    public class SafetyAdapter extends ArrayAdapter<Safety> {
        public SafetyAdapter(Context context, ArrayList<Safety> safetyArrayList) {
            super(context, R.layout.safetyrow, safetyArrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Safety safetyItem = getItem(position);
            // Rows are inflated only when there is no recycled view to reuse.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.safetyrow, null);

            TextView name = convertView.findViewById(R.id.name);
            TextView group = convertView.findViewById(R.id.group);
            name.setText(safetyItem.name);

            // Stays "everybody" when the item has no group_id or when no stored company group has
            // a matching id.
            String groupName = getResources().getString(R.string.everybody);
            if (safetyItem.group_id != null) {
                // All stored groups are read for each row drawn and searched one by one; group_id
                // must parse as an integer.
                final List<CompanyGroups> companyGroup = CompanyGroups.listAll(CompanyGroups.class);

                for (int i = 0; i < companyGroup.size(); i++) {
                    if (companyGroup.get(i).group_id == Integer.parseInt(safetyItem.group_id)) {
                        groupName = companyGroup.get(i).name;
                        break;
                    }
                }
            }

            String status = "";
            // Any status other than "in", ignoring case, is shown as out.
            if (safetyItem.status.equalsIgnoreCase("in")) {
                status = getResources().getString(R.string.in_lowercase);
            } else {
                status = getResources().getString(R.string.out_lowercase);
            }

            // Without an unsafe_after value, the row describes a check at a fixed time of day.
            if (safetyItem.unsafe_after == null) {
                String time = "";
                if (android.text.format.DateFormat.is24HourFormat(SafetyNotifications.this)) {
                    time = safetyItem.run_time;
                    // Pads a four-character time to two hour digits, e.g. "9:30" becomes "09:30".
                    if (time.length() == 4) time = "0" + time;
                } else {
                    time = formatTime(safetyItem.run_time);
                }

                String everything = getString(R.string.safety_item_string_at, groupName, status, time);
                Spannable styledText = new SpannableString(everything);
                // Each part is bolded at its first occurrence in the formatted string, the status
                // at its first after the group name: the words before the group hold "in" too.
                int statusAt = everything.indexOf(status, everything.indexOf(groupName) + groupName.length());
                styledText.setSpan(
                        new StyleSpan(Typeface.BOLD), everything.indexOf(groupName), everything.indexOf(groupName) + groupName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                styledText.setSpan(
                        new StyleSpan(Typeface.BOLD), statusAt, statusAt + status.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // Only the first place the time string appears is made bold.
                styledText.setSpan(
                        new StyleSpan(Typeface.BOLD), everything.indexOf(time), everything.indexOf(time) + time.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                group.setText(styledText);
            } else {
                String unsafe = "";
                // One hour uses its own singular string; any other value is put into the plural
                // string.
                if (safetyItem.unsafe_after == 1) {
                    unsafe = getResources().getString(R.string.onehours);
                } else {
                    unsafe = getResources().getString(R.string.xhours, "" + safetyItem.unsafe_after);
                }

                String everything = getString(R.string.safety_item_string_for_longer_than, groupName, status, unsafe);
                Spannable styledText = new SpannableString(everything);
                int statusAt = everything.indexOf(status, everything.indexOf(groupName) + groupName.length());
                styledText.setSpan(
                        new StyleSpan(Typeface.BOLD), everything.indexOf(groupName), everything.indexOf(groupName) + groupName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                styledText.setSpan(
                        new StyleSpan(Typeface.BOLD), statusAt, statusAt + status.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                styledText.setSpan(
                        new StyleSpan(Typeface.BOLD), everything.indexOf(unsafe), everything.indexOf(unsafe) + unsafe.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                group.setText(styledText);
            }
            // Long press and pressRow read this tag to know which item was used.
            convertView.setTag(safetyItem.id);
            return convertView;
        }

        /**
         * Turns a 24-hour "H:mm" time into "h:mm aa", e.g. "17:05" becomes "5:05 PM" in an English
         * locale. If parsing fails, the input comes back unchanged.
         */
        private String formatTime(String run_time) {
            try {
                DateFormat f1 = new SimpleDateFormat("H:mm");
                Date d = f1.parse(run_time);
                DateFormat f2 = new SimpleDateFormat("h:mm aa");
                return f2.format(d);
            } catch (Exception e) { //this generic but you can control another types of exception
                e.printStackTrace();
                return run_time;
            }
        }
    }

    /**
     * Both adapter and list share the same ArrayList, so editing safeties changes what the adapter
     * shows.
     */
    public SafetyAdapter getSafetyAdapter(ArrayList<Safety> safeties) {
        return new SafetyAdapter(SafetyNotifications.this, safeties);
    }

}
