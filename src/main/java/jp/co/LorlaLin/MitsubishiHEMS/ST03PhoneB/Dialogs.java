/*
 * Shows a native confirm dialog for the web page and reports button presses back to it as document
 * events. confirm wraps the building of the dialog in a Runnable and posts it to the activity's UI
 * thread. Inside it, createDialog picks the builder theme by API level, buttons are attached from
 * the JSON labels, and changeTextDirection shows the dialog. The only shared state is the
 * MyAppInterface given at construction, which supplies both the activity and the sendJavascript
 * channel.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class Dialogs {
	public static final String TAG = "Dialogs";

    protected MyAppInterface myApp;


	Dialogs(MyAppInterface mycontext) {
		myApp = mycontext;
	}
	
    /**
     * Returns at once, and the dialog appears later on the UI thread. Only the first two labels
     * are used: index 0 becomes the negative button and fires dialog.okButton, and index 1 becomes
     * the neutral button and fires dialog.cancelButton. With ["OK","Cancel","More"] the third
     * label is ignored. With an empty array the dialog has no buttons and can only be cancelled.
     */
    public void confirm(final String message, final String title, final JSONArray buttonLabels) {
        Runnable runnable = new Runnable() {
            public void run() {
                AlertDialog.Builder dlg = createDialog();
                dlg.setMessage(message);
                dlg.setTitle(title);
                dlg.setCancelable(true);
                // First button
                if (buttonLabels.length() > 0) {
                    // A label that cannot be read drops only that button; the rest of the dialog
                    // is still built and shown.
                    try {
                        dlg.setNegativeButton(buttonLabels.getString(0),
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        myApp.sendJavascript("fireDocumentEvent", "dialog.okButton");
                                    }
                                });
                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException on first button.");
                    }
                }
                // Second button
                if (buttonLabels.length() > 1) {
                    try {
                        dlg.setNeutralButton(buttonLabels.getString(1),
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        myApp.sendJavascript("fireDocumentEvent", "dialog.cancelButton");
                                    }
                                });
                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException on second button.");
                    }
                }
                // on cancel
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                changeTextDirection(dlg);
            }
        };

        // AlertDialog has to be built and shown on the UI thread, so the work is posted there
        // rather than run on the caller's thread.
        this.myApp.getActivity().runOnUiThread(runnable);
    }
	
    
    /**
     * Create a new dialog builder - uses the device default light dialog theme.
     *
     * @return a new dialog builder
     */
    private AlertDialog.Builder createDialog() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB)  {
            return new AlertDialog.Builder(this.myApp.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        else {
            return new AlertDialog.Builder(this.myApp.getActivity());
        }
    }
	

    /**
     * Show the dialog and set the text direction of its message to the locale's.
     *
     * @param dlg
     */
    private void changeTextDirection(AlertDialog.Builder dlg) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        AlertDialog alert = dlg.create();
        alert = dlg.show();
        // setTextDirection exists only from API 17, so older devices keep the default direction
        // for the message.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TextView messageview = alert.findViewById(android.R.id.message);
            messageview.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }
}
