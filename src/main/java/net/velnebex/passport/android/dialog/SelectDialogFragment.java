/*
 * Stores the button labels, title, message, request code and a caller Bundle in the arguments, and
 * reads them back each time onCreateDialog builds the dialog. Both buttons and a cancel look up
 * the listener at the moment of the event through getListener, so the current target or activity
 * is reached. The params Bundle comes back with every result, so the caller can tell what the
 * choice was about.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Two-button choice. The positive button reports onDialogResult, the negative button (or a cancel)
 * onDialogClosed, each with the request code, the button and the Bundle given at creation. The
 * target fragment gets them if it implements DialogListener, else the host activity.
 */
public class SelectDialogFragment extends BaseDialogFragment {

    public interface DialogListener {
        void onDialogResult(int requestCode, int which, Bundle params);

        void onDialogClosed(int requestCode, int which, Bundle params);
    }

    /**
     * A null title shows the dialog without one.
     */
    public static SelectDialogFragment newInstance(Fragment target, int requestCode, String positive, String negative,
            String title, String message, Bundle params) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("title", title);
        args.putString("message", message);
        // params may be null; the listeners then get null back.
        args.putBundle("params", params);

        SelectDialogFragment fragment = new SelectDialogFragment();
        fragment.setArguments(args);
        // The request code is also given as the target request code, but every callback reads it
        // from the arguments.
        fragment.setTargetFragment(target, requestCode);
        return fragment;
    }

    /**
     * Same as the titled factory, with a null title.
     */
    public static SelectDialogFragment newInstance(Fragment target, int requestCode, String positive, String negative,
            String message, Bundle params) {
        return newInstance(target, requestCode, positive, negative, null, message, params);
    }

    @Override
    public String getDialogTag() {
        return "SelectDialogFragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton(getArguments().getString("positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looked up at each click and never cached, so a recreated target or activity is
                // the one called.
                DialogListener listener = getListener();
                if (listener != null) {
                    listener.onDialogResult(getArguments().getInt("requestCode"), which, getArguments().getBundle("params"));
                }
            }
        });
        builder.setNegativeButton(getArguments().getString("negative"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogListener listener = getListener();
                if (listener != null) {
                    listener.onDialogClosed(getArguments().getInt("requestCode"), which, getArguments().getBundle("params"));
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        DialogListener listener = getListener();
        if (listener != null) {
            // A cancel by the back key or a touch outside reports BUTTON_NEGATIVE as which, so
            // listeners see it as the negative button. Button clicks dismiss and do not cancel, so
            // the negative button is never reported twice.
            listener.onDialogClosed(getArguments().getInt("requestCode"), DialogInterface.BUTTON_NEGATIVE,
                    getArguments().getBundle("params"));
        }
    }

    public DialogListener getListener() {
        // The target fragment comes before the activity; if neither implements DialogListener, the
        // result is dropped and the dialog just closes.
        if (getTargetFragment() instanceof DialogListener) {
            return (DialogListener) getTargetFragment();
        } else if (getActivity() instanceof DialogListener) {
            return (DialogListener) getActivity();
        }
        return null;
    }
}
