/*
 * Stand-in for the ActionBarSherlock 3.x support DialogFragment: a support Fragment that shows the Dialog made by
 * onCreateDialog while it is started, and removes itself when that dialog is dismissed.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_NO_TITLE = 1;
    public static final int STYLE_NO_FRAME = 2;

    private int theme;
    private Dialog dialog;
    private boolean dismissed;

    /**
     * The style argument is ignored here, unlike the library's DialogFragment, which also applies
     * it, e.g. dropping the title for STYLE_NO_TITLE.
     */
    public void setStyle(int style, int theme) {
        this.theme = theme;
    }

    public void show(android.app.FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    public Dialog getDialog() {
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), theme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No content view is set, unlike the library, which puts the fragment's view into the
        // dialog.
        dialog = onCreateDialog(savedInstanceState);
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.hide();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onCancel(DialogInterface dialogInterface) {
    }

    public void onDismiss(DialogInterface dialogInterface) {
        if (!dismissed && isAdded()) {
            dismissed = true;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
