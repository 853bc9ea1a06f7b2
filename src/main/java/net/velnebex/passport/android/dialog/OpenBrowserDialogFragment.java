/*
 * Builds a confirm dialog from a URL, an optional title and an optional message kept in the
 * fragment arguments. OK hands the URL to the system as an ACTION_VIEW intent, and Cancel only
 * closes.
 */
package net.velnebex.passport.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import net.velnebex.passport.android.fi.R;

/**
 * Asks before opening a URL in the external browser. A null message shows the URL itself.
 */
public class OpenBrowserDialogFragment extends BaseDialogFragment {

    public static OpenBrowserDialogFragment create(int requestCode, String url, String title, String message) {
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("url", url);
        args.putString("title", title);
        args.putString("message", message);

        OpenBrowserDialogFragment fragment = new OpenBrowserDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getDialogTag() {
        return "OpenBrowserDialogFragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String url = getArguments().getString("url");
        String message = getArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        // A null title leaves the dialog without a title row.
        if (title != null) {
            builder.setTitle(title);
        }
        // When no message is given, the raw URL becomes the text, so the user can see where the
        // link leads.
        builder.setMessage(message != null ? message : url);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The url captured when the dialog was built is used here; Uri.parse takes any
                // string without checking it, and the system picks the app that opens it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
