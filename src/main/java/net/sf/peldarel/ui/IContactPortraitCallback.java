package net.sf.peldarel.ui;

import android.content.Context;
import android.content.Intent;

import net.sf.jaltator.AndroidContactsService;

/** Defines callback from edit portrait-related fragments to Activity. */
public interface IContactPortraitCallback extends IContactReloadCallback {
    /** Get the context. */
    public Context getContext();

    /** Return true if we have storage permissions. */
    public boolean isStoragePermissionGranted();

    /** Request permissions if we don't have them, must be implemented in Activity. */
    public void requestPermissions(String[] permissions, int requestCode);

    /** Get the current ContactService so the UI can lookup the contacts again. */
    public AndroidContactsService getContactService();

    /**
     * Launches the given intent; its result is expected back under requestId. The portrait dialog
     * relies on this for picking a new image.
     */
    public void startActivityForResult(Intent intent, int requestId);

    /** Reload the portrait; if true, the high resolution image is requested. */
    public void reloadPortrait(boolean hiRes);
}
