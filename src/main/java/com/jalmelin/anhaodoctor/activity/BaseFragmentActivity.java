/*
 * Fragment-capable counterpart of the plain base activity, with a smaller set of dialogs. It hands
 * the instance to the application object from onCreate to onDestroy, binds an optional header on
 * start, and offers the same JSON number helpers. Error and loading dialogs go through the
 * platform showDialog mechanism, with errorMsg carrying the text that onCreateDialog uses on the
 * first show and onPrepareDialog on later ones. Cancels go to the empty onCancelDialog hook with
 * the dialog's id; no dialog id is tracked and there are no posting, analytics or navigation
 * helpers.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.dialog.BaseDailog;
import com.jalmelin.anhaodoctor.widget.dialog.LoadingDialog;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragmentActivity extends FragmentActivity implements DialogInterface.OnCancelListener {

    /**
     * These ids are -1 and -2, unlike the plain base activity where -1 means no dialog and the
     * error dialog is -2, so id values don't carry over between the two classes.
     */
    public final int DIALOG_ERROR_CODE = -1;
    public final int DIALOG_LOADING_CODE = -2;
    public AnhaoApplication app;
    public CommonActivityHeader header;
    /**
     * Must be set before showDialog, since both dialog callbacks read it.
     */
    private String errorMsg;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AnhaoApplication) getApplication();
        // Paired with popActivity in onDestroy.
        app.pushActivity(this);

    }

    protected void onStart() {
        super.onStart();
        if (header != null) {
            header.setActivity(this);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        app.popActivity(this);
    }


    public int convertJsonInt(JSONObject json, String key) throws JSONException {
        int result = 0;
        if (json.has(key)) {
            String temp = json.getString(key);
            if (!TextUtils.isEmpty(temp) && !"null".equals(temp)) {
                // A JSON null reads back as "null" and maps to 0; other non-numeric text makes
                // getInt throw JSONException.
                result = json.getInt(key);
            }
        }

        return result;
    }

    public long convertJsonLong(JSONObject json, String key) throws JSONException {
        long result = 0;
        if (json.has(key)) {
            String temp = json.getString(key);
            if (!TextUtils.isEmpty(temp) && !"null".equals(temp)) {
                // Same rule for longs: missing, empty or "null" yields 0.
                result = json.getLong(key);
            }
        }

        return result;
    }

    /**
     * 显示错误框
     */

    public void showErrorDialog(String msg) {
        // Set first because showDialog calls onCreateDialog or onPrepareDialog right away, and
        // both read it.
        errorMsg = msg;
        showDialog(DIALOG_ERROR_CODE);
    }


    public void showLoadingDialog(String msg) {
        errorMsg = msg;
        showDialog(DIALOG_LOADING_CODE);
    }


    /**
     * Each dialog is built once per id and reused; it gets this activity as cancel listener and
     * its id through setId.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ERROR_CODE:
                MessageDialog errorDialog = new MessageDialog(this);
                errorDialog.setId(id);
                errorDialog.setMessage(errorMsg);
                errorDialog.setOnCancelListener(this);
                errorDialog.setConfirmButton(R.string.ok);
                dialog = errorDialog;
                break;
            case DIALOG_LOADING_CODE:
                LoadingDialog loadingDialog = new LoadingDialog(this);
                loadingDialog.setId(id);
                loadingDialog.setOnCancelListener(this);
                loadingDialog.setMessage(errorMsg);
                dialog = loadingDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Refreshes the text on every show, so a second showLoadingDialog with new text updates the
     * reused dialog.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ERROR_CODE:
                MessageDialog errorDialog = (MessageDialog) dialog;
                errorDialog.setOnCancelListener(this);
                errorDialog.setMessage(errorMsg);
                break;
            case DIALOG_LOADING_CODE:
                LoadingDialog loadingDialog = (LoadingDialog) dialog;
                loadingDialog.setOnCancelListener(this);
                loadingDialog.setMessage(errorMsg);
                break;
        }
    }


    public void onCancel(DialogInterface dialog) {
        BaseDailog baseDialog = (BaseDailog) dialog;
        // Reads back the id set in onCreateDialog and hands it to the hook.
        onCancelDialog(baseDialog, baseDialog.getId());
    }

    /**
     * Empty hook for subclasses to react to a cancel by dialog id.
     */
    public void onCancelDialog(BaseDailog dialog, int id) {

    }
}
