/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which belongs to
 * the device and which Robolectric has none of. A small working replacement backed by an
 * in-memory SQLite database: it answers queries of ContactsContract.Data (rows of the mimetypes
 * phone_v2 and group_membership, each with its contact_id and display_name) and of
 * ContactsContract.Groups with the projection, selection, arguments and order the caller passes
 * (the app's "COLLATE LOCALIZED" orders work as written: Robolectric's SQLite has that collation).
 * It starts empty; whoever runs the app inserts the rows through it (ContentResolver.insert on
 * Data.CONTENT_URI or Groups.CONTENT_URI). Runs and tests register it, the app's manifest does not:
 *   Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {

	private static final UriMatcher tables = new UriMatcher(UriMatcher.NO_MATCH);
	private static final String[] names = { "data", "groups" };
	// A contact's own URI (contacts/<id>) only has a type, so that the app's intent to view it resolves.
	private static final String[] types = { ContactsContract.Data.CONTENT_TYPE, ContactsContract.Groups.CONTENT_TYPE,
			ContactsContract.Contacts.CONTENT_ITEM_TYPE };

	static {
		tables.addURI(ContactsContract.AUTHORITY, "data", 0);
		tables.addURI(ContactsContract.AUTHORITY, "groups", 1);
		tables.addURI(ContactsContract.AUTHORITY, "contacts/#", 2);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
						+ " deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private String table(Uri uri) {
		int match = tables.match(uri);
		if (match < 0 || match >= names.length) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return names[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A contacts/<id> URI throws IllegalArgumentException in table() here, unlike the real
		// contacts provider, which answers a query of one contact.
		Cursor cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores the values as given, contact_id and display_name included, while the real
		// provider takes a raw_contact_id on a Data insert and derives both itself.
		long id = db.insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(table(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		int match = tables.match(uri);
		return match < 0 ? null : types[match];
	}
}
