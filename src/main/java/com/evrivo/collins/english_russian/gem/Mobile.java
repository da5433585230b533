/*
 * Shows an info dialog on each call to show until the user accepts it with the checkbox ticked.
 * Acceptance is kept as the "load.accepted" flag in the private "load" preferences. The dialog is
 * built from the info_message layout, whose checkbox is read only when OK is pressed. Both OK and
 * cancel finish through sendResult, which dismisses the dialog.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class Mobile {

    /**
     * Callback for a result code. accept passes the code to mListener only when a listener is
     * present.
     */
    interface OnAcceptTo {
        void onAcceptTo(int codeResult);
    }

    private static final String PREFERENCES_LOAD = "load";
    private static final String PREFERENCE_LOAD_ACCEPTED = "load.accepted";

    private static OnAcceptTo mListener = null;

    private static void accept(int codeResult) {

        if (mListener != null) {
            mListener.onAcceptTo(codeResult);
        }
    }

    public static void show(final Context ctx) {
        final SharedPreferences preferences = ctx.getSharedPreferences(
                PREFERENCES_LOAD, Context.MODE_PRIVATE);
        // The flag defaults to false, so the dialog appears until it has been stored as true.
        if (!preferences.getBoolean(PREFERENCE_LOAD_ACCEPTED, false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            final View v = LayoutInflater.from(ctx).inflate(
                    R.layout.info_message, null);
            final CheckBox box = (CheckBox) v.findViewById(R.id.chek);
            builder.setView(v);
            builder.setTitle(R.string.shdd_info);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.shdd_register_dialog_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unticked means nothing is saved, and the dialog will be shown again
                            // on the next call to show.
                            if (box.isChecked()) {
                                preferences.edit()
                                        .putBoolean(PREFERENCE_LOAD_ACCEPTED,
                                                true).commit();
                            }
                            sendResult(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling passes 0 instead of a button code.
                    sendResult(dialog, 0);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Closes the dialog through refuse, whatever the code.
     */
    private static void sendResult(DialogInterface dialog, int codeResult) {
        refuse(dialog);
    }

    private static void refuse(DialogInterface dialog) {
        dialog.dismiss();
    }
}
