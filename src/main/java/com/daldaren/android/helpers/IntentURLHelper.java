package com.daldaren.android.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.daldaren.android.R;

public class IntentURLHelper {
    PackageManager packageManager;
    Context context;

    private static final String PLAY_STORE_INTENT = "market://details?id=com.daldaren.android";
    private static final String PLAY_STORE_WEB_INTENT = "https://play.google.com/store/apps/details?id=com.daldaren.android";
    private static final String AMAZON_STORE_INTENT = "amzn://apps/android?p=com.daldaren.android";

    public IntentURLHelper(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    public void goToAppStore() {
        Intent intent = getIntentForUrl(PLAY_STORE_INTENT);
        // resolveActivity returns null when no installed app handles the URI, which moves on to
        // the next store.
        if (intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
        } else {
            // Falls through to the Amazon link and, failing that, the web page.
            goToAmazonStore();
        }
    }

    private void goToAmazonStore() {
        Intent intent = getIntentForUrl(AMAZON_STORE_INTENT);
        if (intent.resolveActivity(packageManager) != null) {
            context.startActivity(intent);
        } else {
            openURLInWebBrowser(PLAY_STORE_WEB_INTENT);
        }
    }

    /**
     * Has no resolve check; a missing browser is caught as ActivityNotFoundException and reported
     * with a long toast.
     */
    public void openURLInWebBrowser(String url) {
        try {
            Intent intent = getIntentForUrl(url);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(context, context.getString(R.string.no_internet_browser_installed), Toast.LENGTH_LONG);
            toast.show();

        }
    }

    private Intent getIntentForUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets startActivity work when the stored context is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
