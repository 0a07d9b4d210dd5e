/*
 * Builds the rows of a widget list from stored data. The rows come from recent statuses
 * (UserStatus) or company favorites (CompanyFavorites), chosen once by the intent's recents extra.
 * Both lists are reloaded in onCreate and onDataSetChanged, and getCount and getViewAt read only
 * the selected one. Each row shows the comment, or an in or out label when the comment is empty.
 * It also shows a status indicator drawn to a bitmap, and a fill-in intent that carries status and
 * comment to RetryIntent.
 */
package com.daldaren.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.daldaren.android.CompanyFavorites;
import com.daldaren.android.R;
import com.daldaren.android.RetryIntent;
import com.daldaren.android.ThemeActivityHelper;
import com.daldaren.android.UserStatus;
import com.lordabex.models.Status;
import com.lordabex.roundedstatusavatar.StatusIndicatorView;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.util.ArrayList;
import java.util.List;

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    public List<UserStatus> statusList = new ArrayList<>();
    public List<CompanyFavorites> favoriteList = new ArrayList<>();
    public boolean recents = true;
    public boolean dark = false;

    public WidgetRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        recents = intent.getBooleanExtra("recents", true);
        // Read once when the factory is built, so a later theme change only shows in rows built by
        // a new factory.
        dark = ThemeActivityHelper.isDeviceInDarkMode(context);
    }

    public void updateWidgetListView() {
        statusList = UserStatus.listAll(UserStatus.class);
        favoriteList = CompanyFavorites.listAll(CompanyFavorites.class);
    }

    public int getCount() {
        if (recents) {
            return statusList.size();
        } else {
            return favoriteList.size();
        }
    }

    /**
     * A position past the end, for example row 5 after the list shrank to 3 between getCount and
     * getViewAt, is logged and gives a status of "in" with an empty comment. getViewAt then shows
     * that row with the R.string.in label.
     */
    public Status getStatusObjectFromList(int position, boolean recents) {

        String status = "in";
        String comment = "";

        try {
            if (recents) {
                status = statusList.get(position).status;
                comment = statusList.get(position).comment;
            } else {
                status = favoriteList.get(position).status;
                comment = favoriteList.get(position).comment;
            }
        } catch (IndexOutOfBoundsException e) {
            SimpleAmazonLogs.addLog("Quick Pick Widget - Index Out Of Bounds");
            e.printStackTrace();
        }

        Status statusObject = new Status();
        statusObject.status = status;
        statusObject.comment = comment;
        return statusObject;
    }

    public int getCommentTextColor() {
        return dark ? Color.WHITE : Color.BLACK;
    }

    public RemoteViews getRemoteViews() {
        return new RemoteViews(context.getPackageName(), R.layout.widgetquickpickrow);
    }

    public RemoteViews getViewAt(int position) {
        RemoteViews rv = getRemoteViews();

        Status statusObject = getStatusObjectFromList(position, recents);
        String status = statusObject.status;
        String comment = statusObject.comment;

        //fall back to the status name when there is no comment
        if (comment == null || comment.equalsIgnoreCase("")) {
            if (status.equalsIgnoreCase("in")) {
                comment = context.getResources().getString(R.string.in);
            } else {
                comment = context.getResources().getString(R.string.out);
            }
        }

        rv.setTextViewText(R.id.comment, comment);
        rv.setTextColor(R.id.comment, getCommentTextColor());

        // Converts 16dp to pixels, rounding to the nearest whole pixel: density 2.0 gives 32.5 and
        // so 32, and density 1.5 gives 24.5 and so 24.
        final int px = (int) (16 * context.getResources().getDisplayMetrics().density + 0.5f);

        // RemoteViews cannot host this custom view, so it is measured and laid out by hand, never
        // attached to a window, and drawn into a bitmap that the row shows as an image.
        StatusIndicatorView view = new StatusIndicatorView(context);
        view.setData(status);
        view.measure(px, px);
        view.layout(0, 0, px, px);

        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        rv.setImageViewBitmap(R.id.status, bitmap);

        Intent intent = new Intent(context, RetryIntent.class);
        intent.putExtra("status", status);
        intent.putExtra("comment", comment);

        // A fill-in intent acts only when it is merged with a pending intent template set on the
        // collection view.
        rv.setOnClickFillInIntent(R.id.widget_item, intent);
        return rv;
    }

    public RemoteViews getLoadingView() {
        // Add progress bar if desired, otherwise just return null
        return null;
    }

    public int getViewTypeCount() {
        // Every row, recent or favorite, is built from the one layout widgetquickpickrow.
        return 1;
    }

    /**
     * Ids are just positions and are marked unstable, since each reload replaces the lists
     * completely.
     */
    public long getItemId(int pos) {
        return pos;
    }

    public boolean hasStableIds() {
        return false;
    }

    public void onCreate() {
        updateWidgetListView();
    }

    public void onDataSetChanged() {
        updateWidgetListView();
    }

    public void onDestroy() {
        statusList.clear();
        favoriteList.clear();
    }
}
