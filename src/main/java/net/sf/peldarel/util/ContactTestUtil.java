/*
 * Runs two contact queries through the content resolver and returns the results as plain string
 * lists, logging the cursor state for debugging.
 */
package net.sf.peldarel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactTestUtil {

    /**
     * Each entry is the value at projection index 2, the display name, of a data row whose event
     * type is birthday, ordered by START_DATE.
     */
    static List<String> getBirthDays(Context context) {
        List<String> birthdays = new ArrayList<>();
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Identity._ID,
                ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.START_DATE
        };


// Only fetch birthdays.
        String where = ContactsContract.Data.MIMETYPE+ "= '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " +
                ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        // The selection values are written directly into the where string, so no arguments are
        // bound.
        String[] selectionArgs = null;
        String sortOrder = ContactsContract.CommonDataKinds.Event.START_DATE;

        Cursor birthdayCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                where, selectionArgs, sortOrder);
        Log.e("kr", "cursor "+birthdayCur+", has next: "+ (birthdayCur != null ? birthdayCur.getCount() : "nope"));
        // A null cursor yields an empty list. The cursor is closed only if it exists.
        while (birthdayCur != null && birthdayCur.moveToNext()) {
            birthdays.add(birthdayCur.getString(2));
        }
        if (birthdayCur != null) {
            birthdayCur.close();
        }
        return birthdays;
    }




    /**
     * Returns the display name, projection index 1, of every contact row in the provider's default
     * order.
     */
    static List<String> getContacts(Context context) {
        String projection[] = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        String selection = null;
        String selectionArgs[] = null;
        String sortOrder = null;
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        Cursor c = context.getContentResolver().query(contactUri, projection, selection, selectionArgs, sortOrder);

        Log.e("kr app", "got "+c.getCount()+"contacts");

        List<String> names = new ArrayList<>();
        while (c != null && c.moveToNext()) {
            names.add(c.getString(1));
        }
        c.close();
        return names;
    }
}
