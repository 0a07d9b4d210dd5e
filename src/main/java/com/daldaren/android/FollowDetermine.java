/*
 * Keeps the list of followed ids in default shared preferences as a JSON array under "following".
 * storeList replaces the whole list, and getListIds reads it back.
 */
package com.daldaren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FollowDetermine{

    SharedPreferences.Editor editor;

    SharedPreferences preferences;


    public FollowDetermine(Context context){

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

	public void storeList(List<Integer> list){
        editor.putString("following",new Gson().toJson(list));
        // commit writes synchronously, so a read right after it sees the new list.
        editor.commit();
	}

	public List<Integer> getListIds(){
		// A missing key reads as an empty string and gives an empty list. The parsed array is
		// copied into an ArrayList so callers can add or remove entries.
		if(preferences.getString("following","").isEmpty()){
		    return new ArrayList<>();
        }
        Integer[] following = (new Gson()).fromJson(preferences.getString("following",""),Integer[].class);
        return new ArrayList<>(Arrays.asList(following));

	}
}
