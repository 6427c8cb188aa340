/*
 * An SQLiteOpenHelper for a single three-column table. onCreate builds the table, onUpgrade drops
 * and rebuilds it, and each CRUD method opens the shared writable or readable database on demand.
 * toValues is the one place Contact fields map to columns, which keeps inserts and updates
 * consistent.
 */
package vkey.android.vtap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own contacts database, used only by SecureFileIOTest to time plain SQLite work. It is
 * not the library's "vguard" database.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "contactsManager";

    private static final String TABLE_CONTACTS = "contacts";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PH_NO = "phone_number";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CONTACTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all rows, because the table is dropped before onCreate
        // recreates it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        onCreate(db);
    }

    private ContentValues toValues(Contact contact) {
        ContentValues values = new ContentValues();
        // The caller's id becomes the primary key, so adding a contact with an id already present
        // makes insert fail and return -1 instead of adding a row.
        values.put(KEY_ID, contact.getID());
        values.put(KEY_NAME, contact.getName());
        values.put(KEY_PH_NO, contact.getPhoneNumber());
        return values;
    }

    public void addContact(Contact contact) {
        getWritableDatabase().insert(TABLE_CONTACTS, null, toValues(contact));
    }

    public int updateContact(Contact contact) {
        // Matches by id and returns how many rows changed, which is 0 when no row has that id.
        return getWritableDatabase().update(TABLE_CONTACTS, toValues(contact), KEY_ID + " = ?",
                new String[]{String.valueOf(contact.getID())});
    }

    public void deleteContact(Contact contact) {
        getWritableDatabase().delete(TABLE_CONTACTS, KEY_ID + " = ?", new String[]{String.valueOf(contact.getID())});
    }

    public int getContactsCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CONTACTS);
    }

    public List<Contact> getAllContacts() {
        List<Contact> contacts = new ArrayList<>();
        // A null projection selects all columns in table order, which the loop reads by index (0
        // id, 1 name, 2 phone_number); rows come back sorted by id.
        Cursor cursor = getReadableDatabase().query(TABLE_CONTACTS, null, null, null, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                contacts.add(new Contact(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closed in finally, so an exception while reading does not leak the cursor.
            cursor.close();
        }
        return contacts;
    }
}
