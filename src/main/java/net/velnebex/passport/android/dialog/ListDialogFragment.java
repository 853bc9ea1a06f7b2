/*
 * Single-choice list dialog whose title and choices travel in the arguments. A tap reports the
 * request code, position and chosen text to OnItemSelectedListener, on the target fragment first
 * and the host activity second. The cancel button closes the dialog with no callback.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.velnebex.passport.android.fi.R;

public class ListDialogFragment extends BaseDialogFragment {

    public interface OnItemSelectedListener {
        abstract void onItemSelected( int requestCode, int itemIndex, String item );
    }


    public static ListDialogFragment create(Fragment target, int requestCode, String title, String[] choices) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("title", title);
        args.putStringArray("choices", choices);

        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        // A null target is not set, leaving the host activity as the only listener candidate.
        if ( target != null ) {
            fragment.setTargetFragment(target, requestCode);
        }
        return fragment;
    }



    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getArguments().getString("title");
        if ( title != null ) {
            builder.setTitle(title);
        }

        // The click handler captures this array. Tapping position 2 of {"A","B","C"} delivers
        // which = 2 and item "C".
        String[] choices = getArguments().getStringArray("choices");

        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                OnItemSelectedListener target = null;
                // These defaults are never delivered, because the else branch returns before the
                // callback.
                int requestCode = 0;
                String item = null;

                if ( getTargetFragment() != null && getTargetFragment() instanceof OnItemSelectedListener ) {
                    requestCode = getArguments().getInt("requestCode");
                    target = (OnItemSelectedListener) getTargetFragment();
                    item = choices[ which ];
                } else if ( getActivity() != null && getActivity() instanceof OnItemSelectedListener ) {
                    requestCode = getArguments().getInt("requestCode");
                    target = (OnItemSelectedListener) getActivity();
                    item = choices[ which ];
                } else {
                    return;
                }

                target.onItemSelected(requestCode, which, item);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

}
