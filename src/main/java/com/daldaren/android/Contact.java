/*
 * Builds the contact list from the device's email contacts: fromContacts reads each email row,
 * skips rows without a usable name, gives each contact a random translucent colour and sorts the
 * result by name. ContactAdapter then changes a contact's siding, activation state and error as
 * adding that person proceeds.
 */
package com.daldaren.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

//Contact holds the data shown for one row of the contacts list.
public class Contact {
    /**
     * name holds the contact's display name. email holds the email address.
     */
    String name;
    String email;
    /**
     * activated holds one of ContactAdapter's state codes: 0 for untouched, 1 for added, 2 for
     * failed and 3 for in progress.
     */
    int color;
    int activated;
    /**
     * siding holds a theme attribute id, not a colour value; the adapter resolves it through
     * ThemeAttributes when it draws the row.
     */
    int siding=R.attr.primaryButtonBackgroundColor;
    String error;


    public Contact() {
        super();
    }

    /**
     * Every contact built here starts with the primary button attribute as its siding, whatever
     * value is passed as size.
     */
    public Contact(String name, String email, int color, int activated, int size, String error) {
        super();
        this.name = name;
        this.email = email;
        this.color = color;
        this.activated = activated;
        this.siding=R.attr.primaryButtonBackgroundColor;
        this.error = error;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setActivated(int activated) {
        this.activated = activated;
    }

    public void setSidingColor(int color) {
        this.siding = color;
    }

    // create list of contacts that have an email address, sorted by name.
    public static ArrayList<Contact> fromContacts(Context context) {
        ArrayList<Contact> contactsList = new ArrayList<>();
        final ContentResolver cr = context.getContentResolver();
        // Queries the email data table, so a person with several addresses produces one row per
        // address.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
        // A null cursor yields an empty list instead of an exception.
        if (cur == null) return contactsList;
        try {
            while (cur.moveToNext()) {
                String name = cur.getString(cur.getColumnIndex
                        (ContactsContract.Contacts.DISPLAY_NAME));
                String emailId = cur.getString(cur.getColumnIndex
                        (ContactsContract.CommonDataKinds.Email.DATA));
                Log.d("user", name + "-" + emailId + "-");

                // Rows without a display name, or whose display name is itself an email address, are
                // skipped.
                if (name == null || name.contains("@")) continue;
                Random rn = new Random();
                // brightness falls in 150..233, each colour channel is a random value below it,
                // and alpha is fixed at 150.
                int brightness = 150 + rn.nextInt(75) + rn.nextInt(10);
                int background = Color.argb(150, rn.nextInt(brightness), rn.nextInt(brightness), rn.nextInt(brightness));
                contactsList.add(new Contact(name, emailId, background, 0, Color.LTGRAY, ""));
            }
        } finally {
            // The finally block closes the cursor even if reading a column throws.
            cur.close();
        }

        Collections.sort(contactsList, new Comparator<Contact>() {
            @Override
            public int compare(Contact first, Contact second) {
                try {
                    // Names are never null at this point because null-named rows were skipped.
                    // compareTo is case-sensitive, so uppercase initials sort before lowercase
                    // ones.
                    return first.name.compareTo(second.name);
                } catch (Exception e) {
                    Log.d("e", e + "");
                }
                return 0;
            }
        });

        return contactsList;
    }
}
