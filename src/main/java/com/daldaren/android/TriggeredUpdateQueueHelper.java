package com.daldaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lordabex.models.AutomaticUpdateEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * This class is just for reading and writing the queue from shared preferences.
 *
 */

public class TriggeredUpdateQueueHelper {

    /**
     * This is shared by all instances. The first constructor call loads it from preferences, and
     * later instances reuse the in-memory list.
     */
    public static List<AutomaticUpdateEvent> triggeredUpdateQueue;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;


    public TriggeredUpdateQueueHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        // We want to read the queue into memory, and read from there.
        if (triggeredUpdateQueue == null) {
            triggeredUpdateQueue = new ArrayList<AutomaticUpdateEvent>();
            // With nothing stored, "[]" gives an empty queue.
            String listJson = preferences.getString("triggeredUpdateQueue", "[]");
            Gson gson = new Gson();
            triggeredUpdateQueue.addAll(Arrays.asList(gson.fromJson(listJson, AutomaticUpdateEvent[].class)));
        }
    }


    /**
     *
     * Save the queue to shared prefs.
     *
     */
    public void saveQueue() {
        Gson gson = new Gson();
        // The whole list is written back under the same key the constructor reads, replacing the
        // previous JSON.
        String json = gson.toJson(triggeredUpdateQueue);
        editor.putString("triggeredUpdateQueue", json);
        editor.commit();
    }

}
