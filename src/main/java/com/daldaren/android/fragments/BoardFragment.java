/*
 * Shows the company's users as a paged, searchable board in a RecyclerView. doFullRefresh starts
 * from page 1 and loadBoardData asks the API for one page, sending that page's saved ETag and
 * Last-Modified values; the callback either replaces the list or appends to it, stores the page
 * and its headers, and handles a "Error Code 304" failure by reloading the page kept in memory.
 * Scrolling near the end appends a null loading row and requests the next page. Typed search terms
 * are filtered locally once every page is held, otherwise they are sent to the server after a 750
 * ms delay. Swipe-to-refresh, a group filter observer and onResume (after a 404 flag or once data
 * is a minute old) all lead back to doFullRefresh.
 */
package com.daldaren.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.daldaren.android.BoardAdapter;
import com.daldaren.android.CompareMeta;
import com.daldaren.android.CurrentUser;
import com.daldaren.android.MyApplication;
import com.daldaren.android.ParseError;
import com.daldaren.android.R;
import com.daldaren.android.SimpleDividerItemDecoration;
import com.daldaren.android.TabsActivity;
import com.daldaren.android.activities.SortActivity;
import com.daldaren.android.constants.PreferenceConstants;
import com.daldaren.android.models.CompanyGroups;
import com.lordabex.Callback;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.ListUserResponse;
import com.lordabex.models.Status;
import com.lordabex.models.User;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Response;

public class BoardFragment extends BaseTabFragment implements TextWatcher {

    /**
     * The same list object is handed to BoardAdapter, so every change here must be followed by
     * notifyDataSetChanged. It holds eight placeholder users before the first load and a trailing
     * null while a next page is loading.
     */
    List<User> boardList = new ArrayList<>();
    /**
     * Copy of boardList taken when the last page arrives; resolveSearch filters this copy instead
     * of calling the server.
     */
    List<User> tempFullList = new ArrayList<>();

    BoardAdapter boardAdapter;

    SwipeRefreshLayout mSwipeLayout;
    RecyclerView rv;
    View empty_view;
    Observer groupFilterObserver;
    /**
     * Indexed by page number and padded with empty lists up to the newest page, so with pages
     * counted from 1 as currentPage is, index 0 stays empty. Only unfiltered responses fill it,
     * and error304Response reads it back.
     */
    List<List<User>> list_of_user_lists = new ArrayList<>();

    /**
     * Starts true so the scroll listener cannot request page 2 before the first load completes.
     */
    boolean nextPageLoadInProgress = true;
    boolean finalPageReached = false;
    /**
     * True while the placeholder rows are shown; it blocks paging and is cleared by the first 200
     * or 304 result.
     */
    boolean dummyData = true;
    /**
     * Counted from 1; raised before each next-page request and lowered again by
     * errorGenericResponse.
     */
    int currentPage;
    /**
     * The search term in force. Callbacks and delayed runnables compare their own term with it and
     * give up when it has changed.
     */
    String search_string = "";

    public BoardFragment(){
        currentPage = 1;
    }

    public static BoardFragment newInstance() {
        return new BoardFragment();
    }

    public void scrollToTop(){
        rv.scrollToPosition(0);
    }

    public void resolveSearch(String term){

        // Example: after the full result for "abc" is held, typing "ab" may match users that
        // result never contained, so the server must be asked again; typing "abcd" only narrows it
        // and can be filtered locally.
        if(term.length() < search_string.length()){
            //We are going to have to check against the full list cause we are broadening our search.

            finalPageReached = false;  //This will force a server call
        }

        // Only true when the last response was the final page, so tempFullList holds every match
        // of the current query.
        if(finalPageReached){
            Log.d("SEARCH", "LOCALLY");
            List<User> searchList = new ArrayList<>();
            for(int i = 0; i < tempFullList.size(); i++){
                // Case-insensitive substring match on the user's name, e.g. "ann" matches
                // "Joanne".
                if (tempFullList.get(i).name.toLowerCase().contains(term.toLowerCase())){
                    searchList.add(tempFullList.get(i));
                }
            }
            boardList.clear();
            boardList.addAll(searchList);
            // Kept as the term in force, so a refresh reloads this search.
            search_string = term;

            boardAdapter.notifyDataSetChanged();
            countList();

        } else {

            // Posted to the view's message queue so the spinner is set after any pending layout of
            // the swipe layout.
            mSwipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeLayout.setRefreshing(true);
                }
            });

            search_string = term;
            // A Handler built with no arguments posts to the calling thread's looper, which here
            // is the UI thread that delivers text changes.
            Handler handler = new Handler();
            handler.postDelayed(getSearchDelayRunnable(term), 750);
        }
    }

    private Runnable getSearchDelayRunnable(final String initialSearchTerm){

        return new Runnable() {
            @Override
            public void run() {

                // Debounce. Typing "ab" then "abc" within 750 ms leaves the "ab" runnable seeing
                // "abc", so only one request is sent. A board that has left its activity by then
                // sends none.
                if(initialSearchTerm.equalsIgnoreCase(search_string) && isAdded()){
                    doFullRefresh();
                    // Runs right after the request starts, so the empty view reflects the list as
                    // it was before the response.
                    countList();
                }

            }
        };
    }

    /**
     * Assumes the last entry is the null loading row added by the scroll listener.
     */
    protected void removeBoardProgressIndicator(){

        if(boardList.size() > 0){
            boardList.remove(boardList.size()-1);
        }

    }

    protected String getGroupFilter(){
        // Example: a stored 12 becomes "12" and is sent as the group filter; -1 or no stored value
        // gives null, so no group filter is sent.
        String filter = ""+preferences.getInt(PreferenceConstants.BOARD_FILTER_GROUP_ID, -1);

        return filter.equalsIgnoreCase("-1") ? null : filter;
    }

    /**
     * Builds the sort parameter from two preferences. Example: BOARD_ASCENDING false with
     * BOARD_SORT 1 gives "-status.status,name"; the defaults give "name".
     */
    protected String getSortString(){

        boolean boardDirection = PreferenceHelper.get(PreferenceConstants.BOARD_ASCENDING, true);

        String asc = (boardDirection) ? "" : "-";

        int option = PreferenceHelper.get(PreferenceConstants.BOARD_SORT, 0);
        switch (option) {
            case 0: {
                //alpha
                return asc + "name";
            }
            case 1: {
                //status
                return asc + "status.status,name";
            }
            default: {
                //recent
                return asc + "status.created_at";
            }
        }

    }

    protected void loadBoardData(boolean shouldClearList, final View progress_bar){
        String group_filter = getGroupFilter();
        String search_term = search_string;

        // Cache headers are kept per page, so page 2 sends only the values saved from the last
        // unfiltered response for page 2.
        String lastModified = preferences.getString("last_modified_board"+currentPage, null);
        String etag = preferences.getString("etag"+currentPage, null);
        String sortString = getSortString();
        // Unfiltered pages ask for 100 users; a search asks for 25.
        int limit = 100;

        if(!search_term.isEmpty()) {
            //Setting etag and modified to null because we are only going to call for users who
            //match this current search filter, if they are fetching by search, then just forget
            //the previous cache
            etag = null;
            lastModified = null;
            limit = 25;
        }

        ((MyApplication) getActivity().getApplication()).getApi().usersListAll(
                etag,
                null,
                search_term,
                null,
                "name,image_url",
                sortString,
                currentPage,
                lastModified,
                "status, status.changed_by_user",
                group_filter,
                limit,
                getUsersListAllCallback(search_term, progress_bar, shouldClearList));
    }

    protected void hideProgressIndicator(View progressBar){
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * true replaces the whole list on a refresh; false keeps the loaded pages and only drops the
     * loading row before the new page is appended.
     */
    protected void clearOldList(boolean shouldClearList){
        if(shouldClearList){
            boardList.clear();
        } else {
            removeBoardProgressIndicator();
        }
    }

    protected void setHasReachedFinalPage(int total_page_count){
        // Example: with page_count 3, the response for page 3 sets the flag and takes the
        // snapshot, while pages 1 and 2 clear it.
        if(total_page_count == currentPage){
            finalPageReached = true;

            //We set this so we can search locally
            tempFullList.clear();
            tempFullList.addAll(boardList);
        } else {
            finalPageReached = false;
        }
    }

    /**
     * Posted like the spinner call in resolveSearch, so it can be called from the network
     * callbacks below.
     */
    protected void setRefreshing(final boolean refreshing){
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(refreshing);
            }
        });
    }

    /**
     * search_term is captured when the request is made, so a reply can be matched against the term
     * in force when it arrives.
     */
    protected Callback<ListUserResponse> getUsersListAllCallback(final String search_term, final View progress_bar, final boolean shouldClearList){
        return new Callback<ListUserResponse>() {

            @Override
            public void onResponse(Response<ListUserResponse> response) {

                // A reply that arrives after the fragment has left its activity would touch views
                // and getActivity(), so it is dropped.
                if(!isAdded()){
                    return;
                }

                //If a search has been conducted since this request was made, don't continue
                if(!search_term.equalsIgnoreCase(search_string)){
                    return;
                }

                hideProgressIndicator(progress_bar);
                clearOldList(shouldClearList);
                // Reads body() without a null check, so the API callback is expected to call
                // onResponse only with a body present.
                boardList.addAll(response.body().users);
                boardAdapter.notifyDataSetChanged();
                // The first real page enables paging from the scroll listener.
                dummyData = false;

                setHasReachedFinalPage(response.body().meta.paging.page_count);

                //Pages and their cache headers are only stored for unfiltered (non-search) requests
                if(search_term.isEmpty()) {
                    // Grows the page cache with empty lists until the returned page number is a
                    // valid index.
                    while(list_of_user_lists.size() <= response.body().meta.paging.page){
                        list_of_user_lists.add(new ArrayList<User>());
                    }

                    list_of_user_lists.get(response.body().meta.paging.page).clear();
                    list_of_user_lists.get(response.body().meta.paging.page).addAll(response.body().users);
                    // Saving the headers lets the next request for this page be answered with 304,
                    // which then reuses the copy kept in list_of_user_lists.
                    editor.putString("last_modified_board"+response.body().meta.paging.page,
                            response.headers().get("Last-Modified"));
                    editor.putString("etag"+response.body().meta.paging.page, response.headers().get("ETag"));
                    editor.putLong(PreferenceConstants.FORCE_BOARD_UPDATE, System.currentTimeMillis());
                    editor.putInt("totalPageCount", response.body().meta.paging.page_count);

                    // commit writes synchronously, so the new headers and timestamp are in place
                    // before any later request reads them.
                    editor.commit();
                }

                setRefreshing(false);
                countList();
                getCompareMeta().compare((MyApplication) getActivity().getApplication(), response.body().meta);
                // Cleared last, after the list and flags are updated, so the scroll listener
                // cannot start another page in between.
                nextPageLoadInProgress = false;
            }

            @Override
            public void onFailure(Throwable t) {
                if(!isAdded()){
                    return;
                }

                //If a search has been conducted since this request was made, don't continue
                if(!search_term.equalsIgnoreCase(search_string)){
                    return;
                }

                t.printStackTrace();

                ParseError.parse(getActivity(), t);

                setRefreshing(false);
                hideProgressIndicator(progress_bar);

                // A null message or any message other than "Error Code 304" takes the generic
                // path; only the non-null ones are then checked for a 403.
                String message = t.getMessage();
                if (message==null) {
                    errorGenericResponse(shouldClearList);
                }
                else if (message.equalsIgnoreCase("Error Code 304")) {
                    error304Response(shouldClearList);
                }
                else {
                    errorGenericResponse(shouldClearList);
                    didUser403(t, getActivity());
                }
            }
        };
    }

    protected CompareMeta getCompareMeta(){
        return new CompareMeta();
    }

    /**
     * Example: if loading page 3 fails, the loading row is removed and currentPage goes back to 2,
     * so the next scroll asks for page 3 again. On a full refresh at page 1 the list is left as it
     * was.
     */
    protected void errorGenericResponse(boolean shouldClearList){
        if(!shouldClearList) {
            boardList.remove(boardList.size() - 1);
            boardAdapter.notifyDataSetChanged();
        }

        if(currentPage>1){
            currentPage--;
        }

        nextPageLoadInProgress = false;
        countList();
    }

    /**
     * Takes a 304 as proof the saved page is current: refreshes the FORCE_BOARD_UPDATE timestamp
     * and rebuilds the rows from list_of_user_lists, which needs an entry for currentPage from an
     * earlier 200 response.
     */
    public void error304Response(boolean shouldClearList){
        editor.putLong(PreferenceConstants.FORCE_BOARD_UPDATE, System.currentTimeMillis());
        editor.commit();
        if(shouldClearList){
            boardList.clear();
        } else {
            boardList.remove(boardList.size() - 1);
        }
        boardList.addAll(list_of_user_lists.get(currentPage));
        boardAdapter.notifyDataSetChanged();
        dummyData = false;

        nextPageLoadInProgress = false;

        // totalPageCount comes from the last unfiltered response and defaults to 1. The last page
        // takes the snapshot for local search, as a 200 does.
        setHasReachedFinalPage(preferences.getInt("totalPageCount", 1));

        countList();
    }

    public void didUser403(Throwable t, Activity activity){
        // Only reached with a non-null message, because the caller checks for null first; the
        // comparison ignores case.
        if(t.getMessage().equalsIgnoreCase("403 Unauthorized")){
            //Something has changed with this users company, group, or role. The reason thrown will
            //be contained in the error cause
            ParseError.saveNewDataAfter403(activity, t.getCause().getMessage());
        }
    }

    /**
     * Eight users with blank names and an empty status fill the board until the first page
     * arrives.
     */
    private List<User> dummyDataList(){

        List<User> dummyList = new ArrayList<>();
        for(int i = 0, maxLength = 8; i < maxLength; i++) {
            Status dummyStatus = new Status("", " ", null, false, false, null, 0L, null, null);
            User dummyUser = new User(null, " ", null, " ", null, null,null, dummyStatus, 0L, 0L, null, null, null, null, null);
            dummyList.add(dummyUser);
        }

        return dummyList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

        //Reset the cached board pages

        SortActivity.resetBoardCache(editor);

        ((TextView)rootView.findViewById(R.id.empty_text1)).setText(
                getString(R.string.no_users_to_display,
                        getString(R.string.group))
        );
        ((ImageView)rootView.findViewById(R.id.empty_image)).setImageResource(R.mipmap.ic_group_white);
        rootView.findViewById(R.id.empty_text2).setVisibility(View.GONE);

        empty_view = rootView.findViewById(R.id.empty);
        rv = rootView.findViewById(R.id.recyclerview);

        // Linear Layout Manager
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        rv.setLayoutManager(linearLayoutManager);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                   @Override
                                   public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                       super.onScrollStateChanged(recyclerView, newState);
                                   }

                                   @Override
                                   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                       super.onScrolled(recyclerView, dx, dy);

                                       // Example: 100 items, 10 child views and the first visible
                                       // at position 90 gives 100 - 10 <= 90, so the next page is
                                       // requested.
                                       int visibleItemCount = rv.getChildCount();
                                       int totalItemCount = linearLayoutManager.getItemCount();
                                       int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                                       if(totalItemCount - visibleItemCount <= pastVisiblesItems && !nextPageLoadInProgress && !finalPageReached && !dummyData) {
                                           Log.d("ADD VIEW", "ADD VIEW");

                                           // Set before the request so further scroll events
                                           // cannot start a second load for the same page.
                                           nextPageLoadInProgress = true;
                                           // The null row is the loading indicator; clearOldList
                                           // or errorGenericResponse removes it again.
                                           boardList.add(null);
                                           boardAdapter.notifyDataSetChanged();
                                           currentPage++;
                                           loadBoardData(false, null);
                                       }
                                   }
                               }
        );

        rv.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        CurrentUser currentUser = MyApplication.getCurrentUser();

        //Placeholder rows shown until the first page is loaded
        boardList.addAll(dummyDataList());

        boardAdapter = new BoardAdapter(boardList, getActivity(), currentUser.role(), currentUser.user_id);

        boardAdapter.setHasStableIds(true);
        rv.setAdapter(boardAdapter);

        //  Swipe to Refresh
        mSwipeLayout = rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(getOnSwipeToRefreshListener());

        // Registered here and removed in onDestroyView, so filter changes reach only a board whose
        // view exists.
        groupFilterObserver = getGroupFilterObserver();

        ((MyApplication) ContextHelper.get()).getObservables().groupFilter().addObserver(groupFilterObserver);

        return rootView;

    }


    private SwipeRefreshLayout.OnRefreshListener getOnSwipeToRefreshListener(){

        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doFullRefresh();
            }
        };
    }

    private Observer getGroupFilterObserver(){
        return new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // A new group filter invalidates every loaded page, so the board reloads from page
                // 1 and the title is updated to the group's name.
                doFullRefresh();

                getActivity().setTitle(getBoardTitle());
            }
        };
    }

    /**
     * Sets nextPageLoadInProgress to keep the scroll listener from paging during the reload, and
     * clears finalPageReached so searches go to the server until the last page arrives again.
     */
    private void doFullRefresh(){
        mSwipeLayout.setRefreshing(true);
        currentPage = 1;
        finalPageReached = false;
        nextPageLoadInProgress = true;
        loadBoardData(true, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((MyApplication)ContextHelper.get()).getObservables().groupFilter().deleteObserver(groupFilterObserver);
    }

    protected void countList(){
        Log.d("LIST", "" + boardList.size());
        // A trailing null loading row counts as an entry, so the empty view stays hidden while a
        // page is loading.
        if(boardList.size() == 0) {
            empty_view.setVisibility(View.VISIBLE);
        } else {
            empty_view.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // onResume below returns early for tabs that are not visible, so it is called again here
        // when an already resumed tab becomes visible.
        if (isVisibleToUser && isResumed()) {
            //Only manually call onResume if fragment is already visible
            //Otherwise allow natural fragment lifecycle to call onResume
            onResume();
        }
    }

    private void setNewPermissions(){
        CurrentUser currentUser = MyApplication.getCurrentUser();
        boardAdapter.setRole(currentUser.role());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!getUserVisibleHint()) {
            return;
        }

        setNewPermissions();

        // The flag is removed before reloading, so each 404 causes only one refresh.
        if( PreferenceHelper.get(PreferenceConstants.USER_404, false) ) {
            PreferenceHelper.remove(PreferenceConstants.USER_404);
            doFullRefresh();
            return;
        }

        // With no stored time the default of 1 is always older than a minute, so the first resume
        // reloads. Example: a load 90 s ago triggers a refresh, one 30 s ago does not.
        long lastBoardUpdateMS = PreferenceHelper.get(PreferenceConstants.FORCE_BOARD_UPDATE, 1L);
        long oneMinuteAgoMS = System.currentTimeMillis() - 60000;

        if (lastBoardUpdateMS < oneMinuteAgoMS) {
                getActivity().setTitle(getBoardTitle());

                doFullRefresh();
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab, TabsActivity activity) {
        super.onTabUnselected(tab, activity);

        // Leaving the board closes its search so the next tab does not show it.
        activity.hideSearch();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab, TabsActivity activity) {
        super.onTabSelected(tab, activity);

        // While this tab is selected the shared floating button becomes the search button handled
        // by onFabClick.
        activity.configureFab(R.mipmap.ic_search, activity.getString(R.string.search2));
        activity.setFabIsVisible(true);

        activity.setTitle(getBoardTitle());
    }



    @Override
    public void onFabClick(TabsActivity activity) {
        activity.showSearch();
        scrollToTop();
    }

    private String getBoardTitle(){
        int group_id = PreferenceHelper.get(PreferenceConstants.BOARD_FILTER_GROUP_ID, -1);

        // Looks up the stored group id in the local CompanyGroups table; an id of -1 or one with
        // no matching row gives the "everyone" title.
        List<CompanyGroups> company_group = CompanyGroups.find(CompanyGroups.class, "groupId = ?", "" + group_id);

        Context context = ContextHelper.get();

        if(company_group.size() == 0){
            return context.getString(R.string.board) + " - " + context.getString(R.string.everyone);
        } else {
            return context.getString(R.string.board) + " - " + company_group.get(0).name;
        }
    }

    /*TextWatcher*/


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each edit of the search field goes to resolveSearch, which filters locally or schedules
        // a delayed server search.
        resolveSearch(editable.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter: {
                startActivity(new Intent(getActivity(), SortActivity.class));
                return true;
            }
            case R.id.add_user: {
                String title = getString(R.string.add_item, getString(R.string.user));
                String description = getString(R.string.add_a_single_user_or_quickly_add_users_from_your_contact);

                TabsActivity activity = (TabsActivity) getActivity();
                activity.showAddUserDialog(title, description);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        TabsActivity activity = ((TabsActivity) getActivity());

        //Prevents the menu from being visible in the toolbar when user clicks the search button and activates the search above
        if(!activity.isSearching) {
            inflater.inflate(R.menu.boardfragment, menu);

            CurrentUser currentUser = MyApplication.getCurrentUser();
            // Adding users is only offered to roles with manage_company_and_users.
            menu.findItem(R.id.add_user).setVisible(currentUser.role().manage_company_and_users);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public int getTabIcon() {
        return R.mipmap.ic_group_white;
    }
}
