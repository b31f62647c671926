/*
 * Lets a user replace or remove a contact's portrait. startChangePortraitActivity either stores a
 * random 256x256 image at once or, once storage permission is granted, opens a gallery picker that
 * asks for a square crop. The host activity must forward its onActivityResult and
 * onRequestPermissionsResult calls here. Each returns true only for the request codes defined
 * below, so the caller can tell whether the event was handled. When permission is granted, the
 * picker launch runs again. A picked image is decoded, resized to the provider's maximum display
 * photo size and saved. Each write calls prepareForUpdate, changes avatars, updates the contact
 * through the activity's contact service and reloads the UI with an OVERWRITE action.
 */
package net.sf.peldarel.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

import net.sf.jaltator.ContactAvatar;
import net.sf.jaltator.ContactUtil;
import net.sf.jaltator.PartialContact;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.ui.IContactPortraitCallback;

public class ContactPortraitUtil {
    /**
     * The host's own request codes must differ from these two, or the handlers below will claim
     * and consume their results.
     */
    protected static final int REQUEST_CODE_GET_PORTRAIT = 201;
    protected static final int REQUEST_CODE_PERMISSIONS_READ_WRITE_STORAGE = 202;


    public static boolean onActivityResult(IContactPortraitCallback activity, UnifiedContact contact, int requestCode, int resultCode, Intent data) {
        // Called when an image has been chosen from the gallery.
        if (requestCode == REQUEST_CODE_GET_PORTRAIT) {
            if (resultCode == Activity.RESULT_OK) {
                // Permission is checked again after a successful pick. Returning true marks the
                // result handled even though nothing is saved.
                if (!activity.isStoragePermissionGranted()) {
                    Prefs.showToast("No storage permissions, no portraits from storage");
                    return true;
                }

                Bundle extras = data.getExtras();
                // Some pickers return a small Bitmap under the "data" extra. It stays null when
                // the intent carries no extras.
                Bitmap thumbnail = (extras == null) ? null : (Bitmap) extras.get("data");
                Uri fullPhotoUri = data.getData();

                if (ContactUtil.DEBUG_PORTRAIT) Log.e("tlc", "Intent thumbnail portrait: "+ContactAvatar.getSizeText(thumbnail)+", hi-res portrait: "+fullPhotoUri);

                // The full-resolution Uri is preferred, and the thumbnail is used only when no Uri
                // came back.
                if (fullPhotoUri != null) {
                    try {
                        ContentResolver cr = activity.getContext().getContentResolver();

                        AssetFileDescriptor fd = cr.openAssetFileDescriptor(fullPhotoUri, "r");
                        InputStream is = fd.createInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        fd.close();
                        // The decoded image is scaled against the largest edge the contacts
                        // provider accepts for display photos, because the picker's crop and scale
                        // extras may be ignored.
                        bitmap = ContactAvatar.getResizedSquareImage(bitmap, getMaximumContactPhotoSize(cr));
                        saveImageAsPortrait(activity, contact, bitmap);
                    } catch (Exception e) {
                        // Any failure in opening, decoding, resizing or saving is only logged, and
                        // the method still reports the request as handled.
                        Log.e("tlc", "Saving hi-res portrait failed.", e);
                    }
                } else if (thumbnail != null) {
                    Log.i("tlc", "No high-res portrait available, saving "+ContactAvatar.getSizeText(thumbnail)+" thumbnail instead.");
                    saveImageAsPortrait(activity, contact, thumbnail);
                } else {
                    // We have no fallback? -> log error instead.
                    Log.e("tlc", "Unable to get low-res portrait from photo picker intent.");
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Image selection cancelled
                Prefs.showToast("Getting portrait image canceled.");
            }

            // True is returned for every result code under the portrait request, including codes
            // other than OK and CANCELED.
            return true;
        }

        return false;
    }

    public static boolean onRequestPermissionsResult(IContactPortraitCallback activity, UnifiedContact contact, int requestCode, String[] perms, int[] grantResults) {
        // Called after the storage permission request has been answered.
        if (requestCode == REQUEST_CODE_PERMISSIONS_READ_WRITE_STORAGE) {
            // grantResults can be empty if the request was interrupted. Only the first entry,
            // READ_EXTERNAL_STORAGE as ordered in the request, decides the outcome.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Yay! Let's try this again.
                startChangePortraitActivity(activity, contact, true);
            } else {
                Prefs.showToast("No storage access, no portrait images! Sorry.");
            }
            return true;
        }

        return false;
    }

    /**
     * Marks the avatar of every partial contact for deletion, whereas saving replaces the image of
     * only the biggest one.
     */
    public static void deletePortrait(IContactPortraitCallback activity, UnifiedContact contact) {
        contact.prepareForUpdate();
        for (PartialContact pc : contact.getPartialContactList()) {
            pc.avatar.markForDeletion();
        }
        activity.getContactService().updateContact(contact);
        activity.reloadUI(contact, ContactChangeEvent.Action.OVERWRITE);

        Prefs.showToast("Deleted portrait(s).");
    }

    public static void saveImageAsPortrait(IContactPortraitCallback activity, UnifiedContact contact, Bitmap bitmap) {
        // Empty bitmaps are rejected before prepareForUpdate, so the contact is left untouched.
        if (bitmap == null || bitmap.getByteCount() == 0) {
            Log.e("tlc", "Not setting null portrait image.");
            return;
        }

        contact.prepareForUpdate();
        // Only the largest partial contact receives the new image. Other partial contacts keep
        // their avatars.
        PartialContact pc = contact.getBiggestPartialContact();
        pc.avatar.setHighResImage(bitmap);

        activity.getContactService().updateContact(contact);
        activity.reloadUI(contact, ContactChangeEvent.Action.OVERWRITE);

        Prefs.showToast("Portrait changed to " + bitmap.getWidth() + "x" + bitmap.getHeight() + " image.");

    }

    public static void startChangePortraitActivity(IContactPortraitCallback activity, UnifiedContact contact, boolean useStorageImage) {
        // A contact counts as loaded only if it has a non-empty uniId.
        if (contact == null || ContactUtil.isEmptyString(contact.uniId)) {
            Prefs.showToast("Cannot change portrait: No contact loaded.");
            return;
        }

        if (!useStorageImage) {
            contact.prepareForUpdate();
            PartialContact pc = contact.getBiggestPartialContact();
            pc.avatar.setHighResImage(ContactAvatar.createRandomImage(256, 256));

            activity.getContactService().updateContact(contact);
            activity.reloadUI(contact, ContactChangeEvent.Action.OVERWRITE);

            Prefs.showToast("Portrait is random 256x256 image now.");
            return;
        }

        // Without permission the request is made and this call ends. The answer arrives in
        // onRequestPermissionsResult, which calls this method again.
        if (!activity.isStoragePermissionGranted()) {
            activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSIONS_READ_WRITE_STORAGE);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // These extras ask the picker for a 1:1 crop in PNG format. The result arrives under
        // REQUEST_CODE_GET_PORTRAIT.
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        activity.startActivityForResult(intent, REQUEST_CODE_GET_PORTRAIT);
    }


    /**
     * Reads DISPLAY_MAX_DIM from the first row of the provider's max-dimensions table. The cursor
     * is closed in finally even if reading throws.
     */
    public static int getMaximumContactPhotoSize(ContentResolver resolver) {
        Cursor cur = resolver.query(ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI,  new String[] { ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM }, null, null, null);
        try {
            cur.moveToFirst();
            return cur.getInt(0);
        } finally {
            cur.close();
        }
    }

}
