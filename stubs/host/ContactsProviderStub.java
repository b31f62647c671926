/*
 * Emulates the contacts provider on an in-memory SQLite database. Inserting or updating a name row
 * recomputes display names on the raw contact and its contact. A photo row puts the full image in
 * a cache file per raw contact and keeps a thumbnail in the row itself. Deletes cascade from
 * contact to raw contacts to data, and contacts left without raw contacts are removed.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's contacts provider (ContactsContract), which Robolectric does not have.
 * It keeps contacts, raw contacts and data rows in an in-memory SQLite database and answers only
 * what the app calls: queries, inserts, updates and deletes on the data, raw contact and contact
 * URIs (batches go through ContentProvider.applyBatch), the phone lookup, the display photos and
 * their maximum dimensions. Display names are computed from the structured name parts; a new raw
 * contact joins the contact of the same display name that has no raw contact in its account.
 */
public class ContactsProviderStub extends ContentProvider {
  private static final int DATA = 1, RAW_CONTACTS = 2, CONTACTS = 3, PHONE_LOOKUP = 4, DISPLAY_PHOTO = 5, PHOTO_DIMENSIONS = 6;
  static final int DISPLAY_MAX_DIM = 720, THUMBNAIL_MAX_DIM = 96;
  private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
  private SQLiteDatabase db;
  private File photoDir;

  @Override
  public boolean onCreate() {
    String authority = ContactsContract.AUTHORITY;
    // Only these paths match, so URIs with an appended id such as contacts/# or data/# throw
    // "Unknown URI" here, while the real provider serves them.
    matcher.addURI(authority, "data", DATA);
    matcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
    matcher.addURI(authority, "contacts", CONTACTS);
    matcher.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    matcher.addURI(authority, "raw_contacts/#/display_photo", DISPLAY_PHOTO);
    matcher.addURI(authority, "photo_dimensions", PHOTO_DIMENSIONS);
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
    db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
        + " display_name TEXT, account_name TEXT, account_type TEXT)");
    StringBuilder dataColumns = new StringBuilder();
    for (int i = 1; i < 15; i++) {
      dataColumns.append(", data").append(i).append(" TEXT");
    }
    db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
        + " is_super_primary INTEGER" + dataColumns + ", data15 BLOB)");
    // a data row with its raw contact's account and its contact's id, display name and lookup key
    db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, c.display_name AS display_name,"
        + " r.account_name AS account_name, r.account_type AS account_type, '0r' || c._id AS lookup"
        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id");
    photoDir = new File(getContext().getCacheDir(), "display_photos");
    photoDir.mkdirs();
    return true;
  }

  @Override
  public void shutdown() {
    db.close();
  }

  @Override
  public String getType(Uri uri) {
    // Always null here, whereas the real provider returns the MIME type of each URI it serves.
    return null;
  }

  private static String where(String selection) {
    return selection == null ? "1" : selection;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    switch (matcher.match(uri)) {
      case DATA:
        return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
      case RAW_CONTACTS:
        return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
      case CONTACTS:
        return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
      case PHONE_LOOKUP:
        return lookupPhone(uri.getLastPathSegment(), projection == null ? new String[] {ContactsContract.PhoneLookup._ID} : projection);
      case PHOTO_DIMENSIONS:
        MatrixCursor dimensions = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
          // The values are fixed in this stub, unlike the real provider, whose maximum dimensions
          // depend on the device. Any requested column other than the thumbnail one gets the
          // display value.
          row[i] = ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM.equals(projection[i]) ? THUMBNAIL_MAX_DIM : DISPLAY_MAX_DIM;
        }
        dimensions.addRow(row);
        return dimensions;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /** One row per contact holding a phone number with the same digits; its _id is the contact id. */
  private Cursor lookupPhone(String number, String[] projection) {
    MatrixCursor result = new MatrixCursor(projection);
    // Numbers match only when all their digits are equal, so "+44 161 496 0000" does not find
    // "0161 496 0000". The real provider matches phone numbers loosely.
    String digits = number.replaceAll("\\D", "");
    try (Cursor phones = db.query(true, "view_data", new String[] {"contact_id AS _id", "display_name", Phone.NUMBER},
        "mimetype=?", new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, "_id", null)) {
      String lastId = null;
      while (phones.moveToNext()) {
        String contactId = phones.getString(0);
        if (!contactId.equals(lastId) && digits.equals(phones.getString(2).replaceAll("\\D", ""))) {
          MatrixCursor.RowBuilder row = result.newRow();
          for (String column : projection) {
            // A requested column other than _id, display_name or number throws here, while the
            // real lookup offers many more columns.
            row.add(phones.getString(phones.getColumnIndexOrThrow(column)));
          }
          lastId = contactId;
        }
      }
    }
    return result;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    switch (matcher.match(uri)) {
      case RAW_CONTACTS:
        // the raw contact gets a contact of its own until its name row is inserted
        values.put(ContactsContract.RawContacts.CONTACT_ID, db.insert("contacts", "display_name", new ContentValues()));
        return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, values));
      case DATA:
        long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        if (Photo.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
          storePhoto(rawId, values);
        }
        long dataId = db.insert("data", null, values);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
          updateDisplayName(dataId, rawId, values.getAsString(StructuredName.DISPLAY_NAME), true);
        }
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    switch (matcher.match(uri)) {
      case DATA:
        int count = 0;
        try (Cursor rows = db.query("view_data", new String[] {"_id", "raw_contact_id", "mimetype"}, selection, selectionArgs, null, null, null)) {
          while (rows.moveToNext()) {
            ContentValues rowValues = new ContentValues(values);
            String mimeType = rowValues.containsKey(ContactsContract.Data.MIMETYPE) ? rowValues.getAsString(ContactsContract.Data.MIMETYPE) : rows.getString(2);
            if (Photo.CONTENT_ITEM_TYPE.equals(mimeType) && rowValues.containsKey(Photo.PHOTO)) {
              storePhoto(rows.getLong(1), rowValues);
            }
            count += db.update("data", rowValues, "_id=?", new String[] {rows.getString(0)});
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
              // a given display name is kept, changed name parts give a new one
              String displayName = rowValues.getAsString(StructuredName.DISPLAY_NAME);
              if (displayName != null || rowValues.keySet().stream().anyMatch(key -> key.matches("data[2-6]"))) {
                updateDisplayName(rows.getLong(0), rows.getLong(1), displayName, false);
              }
            }
          }
        }
        return count;
      case RAW_CONTACTS:
        int rawCount = db.update("raw_contacts", values, selection, selectionArgs);
        refreshContactNames("1", new Object[0]);
        return rawCount;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /**
   * Writes the display name of a name row to the row, its raw contact and its contact. A null
   * name is made of the parts: prefix, given, middle and family name, then ", suffix". A new raw
   * contact (join) moves to the contact of the same display name that has no raw contact in its
   * account.
   */
  private void updateDisplayName(long dataId, long rawId, String displayName, boolean join) {
    if (displayName == null) {
      try (Cursor name = db.query("data", new String[] {StructuredName.PREFIX, StructuredName.GIVEN_NAME,
          StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX}, "_id=?",
          new String[] {String.valueOf(dataId)}, null, null, null)) {
        name.moveToFirst();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
          String part = name.getString(i);
          if (part != null && !part.isEmpty()) {
            sb.append(sb.length() == 0 ? "" : i == 4 ? ", " : " ").append(part);
          }
        }
        displayName = sb.length() == 0 ? null : sb.toString();
      }
      db.execSQL("UPDATE data SET data1 = ? WHERE _id = ?", new Object[] {displayName, dataId});
    }
    db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", new Object[] {displayName, rawId});
    if (join) {
      db.execSQL("UPDATE raw_contacts SET contact_id = coalesce((SELECT c._id FROM contacts c WHERE c.display_name = ?"
          + " AND NOT EXISTS (SELECT 1 FROM raw_contacts o WHERE o.contact_id = c._id AND o.account_name IS raw_contacts.account_name)"
          + " ORDER BY c._id LIMIT 1), contact_id) WHERE _id = ?", new Object[] {displayName, rawId});
      db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
    }
    refreshContactNames("_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[] {rawId});
  }

  /** Gives the contacts the display name of their first named raw contact. */
  private void refreshContactNames(String where, Object[] args) {
    db.execSQL("UPDATE contacts SET display_name = (SELECT r.display_name FROM raw_contacts r"
        + " WHERE r.contact_id = contacts._id AND r.display_name IS NOT NULL ORDER BY r._id LIMIT 1) WHERE " + where, args);
  }

  /** Keeps the photo as the raw contact's display photo; the row keeps a thumbnail of it. */
  private void storePhoto(long rawId, ContentValues values) {
    byte[] image = values.getAsByteArray(Photo.PHOTO);
    if (image == null) {
      return;
    }
    // The display photo is written exactly as given, without the scaling to the display maximum
    // that the real provider applies.
    try (FileOutputStream out = new FileOutputStream(new File(photoDir, String.valueOf(rawId)))) {
      out.write(image);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
    int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
    if (size > THUMBNAIL_MAX_DIM) {
      bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * THUMBNAIL_MAX_DIM / size,
          bitmap.getHeight() * THUMBNAIL_MAX_DIM / size, true);
    }
    ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbnail);
    values.put(Photo.PHOTO, thumbnail.toByteArray());
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    String where = where(selection);
    switch (matcher.match(uri)) {
      case DATA:
        return db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + where + ")", selectionArgs);
      case CONTACTS:
        // the contact's raw contacts go, and with them their data rows and the contact
        return delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id IN (SELECT _id FROM contacts WHERE " + where + ")", selectionArgs);
      case RAW_CONTACTS:
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", selectionArgs);
        // Raw contacts are removed at once here. The real provider only marks them deleted unless
        // the caller is a sync adapter.
        int count = db.delete("raw_contacts", where, selectionArgs);
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
        return count;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (matcher.match(uri) != DISPLAY_PHOTO) {
      throw new FileNotFoundException(uri.toString());
    }
    File photo = new File(photoDir, uri.getPathSegments().get(1));
    // Bytes written through this descriptor go straight to the file. The real provider instead
    // processes a written photo and updates the photo row's thumbnail, which this stub never does.
    if (mode.contains("w")) {
      photo.delete();
    }
    return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(mode));
  }
}
