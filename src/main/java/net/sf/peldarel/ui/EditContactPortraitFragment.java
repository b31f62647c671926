/*
 * Dialog fragment that shows a contact's biggest avatar and lets the user pick and run one
 * portrait command: choose an image, reload at low or high resolution, random, or delete. The
 * activity's callback is wrapped so every call is forwarded and, after reloadPortrait or reloadUI,
 * the dialog's image is drawn again from the contact, keeping the open dialog current. For the
 * choose command the wrapper is registered with ItemDetailFragment as an activity-result listener,
 * and both doOk and onCancel unregister it. rootView is set in onCreateDialog, and every view
 * lookup goes through it, so no other method may run before that.
 */
package net.sf.peldarel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;

import net.sf.jaltator.AndroidContactsService;
import net.sf.jaltator.ContactAvatar;
import net.sf.jaltator.UnifiedContact;
import net.sf.peldarel.ItemDetailFragment;
import net.sf.peldarel.R;
import net.sf.peldarel.util.ContactChangeEvent;
import net.sf.peldarel.util.ContactPortraitUtil;

/** Fragment that manages editing of the portrait. */
public class EditContactPortraitFragment extends DialogFragment {

    /**
     * Null after the no-arg constructor; onCreateDialog uses that to tell a system recreation from
     * a normal start.
     */
    private UnifiedContact uniContact;
    private String dialogTitle;
    /**
     * Inflated dialog layout, null until onCreateDialog.
     */
    private View rootView;

    /**
     * Inner class, so its reload methods can call rebuildUI on the enclosing fragment after
     * forwarding.
     */
    private class ContactPortraitDialogCallback implements IContactPortraitCallback {
        private IContactPortraitCallback callback;
        public ContactPortraitDialogCallback(IContactPortraitCallback origCallback) {
            callback = origCallback;
        }

        @Override
        public Context getContext() {
            return callback.getContext();
        }

        @Override
        public AndroidContactsService getContactService() {
            return callback.getContactService();
        }

        @Override
        public boolean isStoragePermissionGranted() {
            return callback.isStoragePermissionGranted();
        }

        @Override
        public void requestPermissions(String[] permissions, int requestCode) {
            callback.requestPermissions(permissions, requestCode);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            callback.startActivityForResult(intent, requestCode);
        }

        @Override
        public void reloadPortrait(boolean hiRes) {
            // The forward runs first, so rebuildUI reads the avatar as the forwarded call left it.
            callback.reloadPortrait(hiRes);
            rebuildUI(hiRes);
        }

        @Override
        public void reloadUI(UnifiedContact unifiedContact, ContactChangeEvent.Action action) {
            callback.reloadUI(unifiedContact, action);
            // After any contact reload the dialog redraws preferring the high-resolution image.
            rebuildUI(true);
        }
    }
    /**
     * Always holds the wrapper, never the raw callback, in both the constructor and the recreation
     * path.
     */
    private IContactPortraitCallback activityCallback;

    public EditContactPortraitFragment(IContactPortraitCallback callback, UnifiedContact uniContact) {
        this.activityCallback = new ContactPortraitDialogCallback(callback);
        this.uniContact = uniContact;
    }

    /**
     * Used by the system to recreate the dialog; onCreateDialog then takes the callback and the
     * contact from the detail fragment that showed it, its target fragment.
     */
    public EditContactPortraitFragment() {
    }

    /**
     * Returns true when a known command ran and false when no radio button is checked, where
     * getCheckedRadioButtonId gives -1.
     */
    private boolean runPortraitCommand() {
        RadioGroup rg = rootView.findViewById(R.id.item_detail_portrait_edit_cmd_group);
        switch (rg.getCheckedRadioButtonId()) {
            case R.id.item_detail_portrait_action_choose:
                // Shows the gray placeholder and registers the result listener before the activity
                // starts, so a returning result can reach the wrapper.
                buildEmptyPortrait(null);
                ItemDetailFragment.registerActivityResultListener(getActivity(), activityCallback);
                ContactPortraitUtil.startChangePortraitActivity(activityCallback, uniContact, true);
                return true;
            case R.id.item_detail_portrait_action_load_lores:
                // Goes through the wrapper, so the dialog image is rebuilt at the same resolution.
                activityCallback.reloadPortrait(false);
                return true;
            case R.id.item_detail_portrait_action_load_hires:
                activityCallback.reloadPortrait(true);
                return true;
            case R.id.item_detail_portrait_action_random:
                // Same helper as the choose command, with false instead of true and without
                // registering a result listener.
                ContactPortraitUtil.startChangePortraitActivity(activityCallback, uniContact, false);
                return true;
            case R.id.item_detail_portrait_action_delete:
                ContactPortraitUtil.deletePortrait(activityCallback, uniContact);
                return true;
            default:
                break;
        }
        return false;
    }

    /** Called when the user finishes editing the dialog. */
    protected void doOk(DialogInterface dialog) {
        // Unregisters before dismissing, so no activity result reaches this dialog after it
        // closes.
        ItemDetailFragment.unregisterActivityResultListener(getActivity(), activityCallback);
        dialog.dismiss();
    }

    /** Called when the user cancels editing the dialog. */
    protected void doCancel(DialogInterface dialog) {
        // cancel, unlike dismiss, leads to onCancel, which unregisters the listener.
        dialog.cancel();
    }

    /**
     * Runs for the cancel button as well as for the back button or a tap outside. Unregisters the
     * same way doOk does, so a cancelled dialog gets no late results.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ItemDetailFragment.unregisterActivityResultListener(getActivity(), activityCallback);
    }

    private void buildEmptyPortrait(ImageView imageView) {
        // A null view means look it up in rootView; fillDialogView passes its own view instead.
        if (null == imageView) {
            imageView = rootView.findViewById(R.id.item_detail_portrait_edit_image);
        }
        imageView.setImageResource(R.drawable.circle_gray);
    }

    private void fillDialogView(ContactAvatar avatar, View dialogView, boolean requestHires) {
        ImageView imageView = dialogView.findViewById(R.id.item_detail_portrait_edit_image);
        // Example: an avatar with only a high-resolution image and requestHires false skips both
        // branches and gets the gray circle.
        if (avatar.hasHighResImage() && requestHires) {   //higher preference to hiRes image than loRes...
            imageView.setImageBitmap(avatar.highResImage);
        }
        else if (avatar.hasLowResImage()) {   //we'll use lowRes image too if we have it, better than gray placeholder circle...
            imageView.setImageBitmap(avatar.lowResImage);
        }
        else {
            buildEmptyPortrait(imageView);
        }
        RadioButton rb = dialogView.findViewById(R.id.item_detail_portrait_action_delete);
        // Delete can only be chosen when the avatar has data to delete.
        rb.setEnabled(avatar.hasData());
        setPortraitPaddingForLandscape(imageView);
    }

    /** In landscape mode, constrain the image's end to the end of the command group. */
    private void setPortraitPaddingForLandscape(ImageView imageView) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // A 1920x1080 display counts as landscape; a square one does not.
        if (metrics.widthPixels > metrics.heightPixels) {   //only in landscape mode
            ConstraintLayout layout = rootView.findViewById(R.id.item_detail_portrait_edit_layout);
            ConstraintSet constraintSet = new ConstraintSet();
            // Cloning copies the current constraints, so only the image's end is changed.
            constraintSet.clone(layout);
            constraintSet.connect(R.id.item_detail_portrait_edit_image, ConstraintSet.END, R.id.item_detail_portrait_edit_cmd_group, ConstraintSet.END, 0);
            constraintSet.applyTo(layout);
        }
    }

    private void rebuildUI(boolean requestHires) {
        fillDialogView(uniContact.getBiggestAvatar(), rootView, requestHires);
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreation path: the target fragment supplies the callback and contact; it must be an
        // ItemDetailFragment or the cast throws.
        if (uniContact == null) {
            ItemDetailFragment detailFragment = (ItemDetailFragment) getTargetFragment();
            activityCallback = new ContactPortraitDialogCallback(detailFragment);
            uniContact = detailFragment.uniContact;
        }

        dialogTitle = "Edit portrait";
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dlgLayout = inflater.inflate(R.layout.item_detail_portrait_edit,null);
        // Must be set before rebuildUI, which reads rootView.
        rootView = dlgLayout;

        rebuildUI(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle);
        builder.setView(dlgLayout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                doOk(dialog);
            }});
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                doCancel(dialog);
            }});

        // A button inside the custom layout, not a dialog button, so pressing it runs a command
        // without closing the dialog.
        Button runButton = dlgLayout.findViewById(R.id.item_detail_portrait_action_run);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = dlgLayout.findViewById(R.id.item_detail_portrait_action_run);
                button.setEnabled(false);	//disabled while the selected command runs
                runPortraitCommand();
                // Commands that start an activity return before its result arrives, so the button
                // is enabled again right away.
                button.setEnabled(true);
            }
        });

        return builder.create();
    }

    /** {@inheritDoc}
     * Disable the Ok button as soon as the dialog is visible. */
    @Override
    public void onStart()
    {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

        AlertDialog ad = (AlertDialog)getDialog();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
