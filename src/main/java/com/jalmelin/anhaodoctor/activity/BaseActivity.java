/*
 * Shared base for the app's plain activities: it hands each instance to the application object
 * from onCreate to onDestroy, reports resume and pause to the analytics agent, and binds an
 * optional header on start. Three managed dialogs (error, message and loading) are shown through
 * the platform showDialog mechanism. Their text travels through the shared errorMsg field, which
 * onCreateDialog reads on the first show and onPrepareDialog on every later one. The post methods
 * wrap the same work in runOnUiThread so worker threads can call them. Cancelling any of these
 * dialogs clears the tracked dialog id and forwards to the onCancelDialog hook.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.dialog.BaseDailog;
import com.jalmelin.anhaodoctor.widget.dialog.LoadingDialog;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements DialogInterface.OnCancelListener {

    /**
     * Dialog ids are negative; DIALOG_NO_CODE marks that no dialog is tracked and is never passed
     * to showDialog in this class.
     */
    public final int DIALOG_NO_CODE = -1;
    public final int DIALOG_ERROR_CODE = -2;
    public final int DIALOG_LOADING_CODE = -3;
    public final int DIALOG_MESSAGE_CODE = -4;
    /**
     * Id of the last dialog created or prepared here; only onCancel resets it to DIALOG_NO_CODE,
     * so a dialog closed through dismissDialog keeps its id here.
     */
    private int dialogId = DIALOG_NO_CODE;
    public AnhaoApplication app;
    public CommonActivityHeader header;
    /**
     * Text for whichever dialog is shown next, shared by the error, message and loading paths; it
     * must be set before showDialog because the dialog callbacks read it.
     */
    private String errorMsg;
    /**
     * Both flags are read only in onCreateDialog, so they affect a dialog only if set before its
     * first show, since the platform reuses that dialog afterwards.
     */
    private boolean cancelable = false;
    private boolean msgDialogcancelable = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry and resizes the window when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        app = (AnhaoApplication) getApplication();
        // Paired with popActivity in onDestroy.
        app.pushActivity(this);

    }

    protected void onStart() {
        super.onStart();
        // header stays null unless a subclass assigns it, and it must be assigned before onStart
        // for this binding to happen.
        if (header != null) {
            header.setActivity(this);
        }
    }

    protected void onResume() {
        super.onResume();
        // Analytics session calls are paired: onResume here, onPause in onPause.
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        app.popActivity(this);
    }

    public  void setMsgDialogCancelable(boolean cancelable){
        this.msgDialogcancelable = cancelable;
    }


    public  void setLoadingDialogCancelable(boolean cancelable){
        this.cancelable = cancelable;
    }


    // Returns 0 when the key is missing, empty or "null"
    int convertJsonInt(JSONObject json, String key) throws JSONException {
        int result = 0;
        if (json.has(key)) {
            String temp = json.getString(key);
            if (!TextUtils.isEmpty(temp) && !"null".equals(temp)) {
                // getString turns a JSON null into the text "null", hence that check; getInt then
                // parses the value, so {"n":"12"} gives 12 while {"n":"abc"} throws JSONException.
                result = json.getInt(key);
            }
        }

        return result;
    }

    /**
     * Same rule as convertJsonInt for longs: missing, empty or "null" yields 0, and a non-numeric
     * value throws JSONException.
     */
    long convertJsonLong(JSONObject json, String key) throws JSONException {
        long result = 0;
        if (json.has(key)) {
            String temp = json.getString(key);
            if (!TextUtils.isEmpty(temp) && !"null".equals(temp)) {
                result = json.getLong(key);
            }
        }

        return result;
    }

    void showErrorDialog(String msg) {
        errorMsg = msg;
        // showDialog calls onCreateDialog only the first time for this id; later calls reuse the
        // dialog and onPrepareDialog pushes the new errorMsg into it.
        showDialog(DIALOG_ERROR_CODE);
    }

    void showErrorDialog(int resId) {
        showErrorDialog(getString(resId));
    }

    void postErrorDialog(int res) {
        // Callable from a worker thread: the string is resolved on the calling thread, and only
        // the ErrorShower, built with its DIALOG mode, runs on the UI thread.
        runOnUiThread(new ErrorShower(this, ErrorShower.DIALOG, getString(res)));
    }

    void postErrorDialog(String msg) {
        runOnUiThread(new ErrorShower(this, ErrorShower.DIALOG, msg));
    }

    void postMessageDialog(int res) {
        // The string is resolved on the calling thread; only the MessageShower runs on the UI
        // thread.
        runOnUiThread(new MessageShower(this, getString(res)));
    }

    void postMessageDialog(String msg) {
        runOnUiThread(new MessageShower(this, msg));
    }

    void postToast(final String msg) {
        // Toasts must be raised on the UI thread, so the call is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.popUpToast(msg);
            }
        });
    }

    void postToast(final int res) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.popUpToast(res);
            }
        });
    }

    void showLoadingDialog(String msg) {
        errorMsg = msg;
        showDialog(DIALOG_LOADING_CODE);
    }

    void showLoadingDialog(int resId) {
        errorMsg = getString(resId);
        showDialog(DIALOG_LOADING_CODE);
    }

    void showMessageDialog(String msg) {
        errorMsg = msg;
        showDialog(DIALOG_MESSAGE_CODE);
    }

    void showMessageDialog(int resId) {
        errorMsg = getString(resId);
        showDialog(DIALOG_MESSAGE_CODE);
    }

    /**
     * Builds each of the three dialogs once; every one gets this activity as cancel listener and
     * its own id through setId, which onCancel reads back.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ERROR_CODE:
                dialogId = DIALOG_ERROR_CODE;
                MessageDialog errorDialog = new MessageDialog(this);
                errorDialog.setId(id);
                errorDialog.setMessage(errorMsg);
                errorDialog.setOnCancelListener(this);
                // Only the error dialog gets a confirm button; the message dialog is built without
                // one.
                errorDialog.setConfirmButton(R.string.ok);
                dialog = errorDialog;
                break;
            case DIALOG_MESSAGE_CODE:
                dialogId = DIALOG_MESSAGE_CODE;
                MessageDialog msgDialog = new MessageDialog(this);
                msgDialog.setCancelable(msgDialogcancelable);
                msgDialog.setId(id);
                msgDialog.setMessage(errorMsg);
                msgDialog.setOnCancelListener(this);
                dialog = msgDialog;
                break;
            case DIALOG_LOADING_CODE:
                dialogId = DIALOG_LOADING_CODE;
                LoadingDialog loadingDialog = new LoadingDialog(this);
                loadingDialog.setCancelable(cancelable);
                loadingDialog.setId(id);
                loadingDialog.setOnCancelListener(this);
                loadingDialog.setMessage(errorMsg);
                dialog = loadingDialog;
                break;
            default:
                // Any other id goes to the platform default.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every show, including the first, so a reused dialog shows the errorMsg of the
     * latest call: showMessageDialog("A") then showMessageDialog("B") builds one dialog and
     * relabels it to B.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ERROR_CODE:
                dialogId = DIALOG_ERROR_CODE;
                // The casts rely on these ids having been built as the matching types in
                // onCreateDialog.
                MessageDialog errorDialog = (MessageDialog) dialog;
                errorDialog.setOnCancelListener(this);
                errorDialog.setMessage(errorMsg);
                break;
            case DIALOG_MESSAGE_CODE:
                dialogId = DIALOG_MESSAGE_CODE;
                MessageDialog msgDialog = (MessageDialog) dialog;
                msgDialog.setOnCancelListener(this);
                msgDialog.setMessage(errorMsg);
                break;
            case DIALOG_LOADING_CODE:
                dialogId = DIALOG_LOADING_CODE;
                LoadingDialog loadingDialog = (LoadingDialog) dialog;
                loadingDialog.setOnCancelListener(this);
                loadingDialog.setMessage(errorMsg);
                break;
        }
    }

    /**
     * dismissDialog throws for an id that was never shown. That case is ignored here.
     */
    public void postDismissDialog(final int id) {
        // The dismiss itself runs on the UI thread, so posting lets worker threads call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissDialog(id);
                } catch (IllegalArgumentException e) {
                    // Never shown, so there is nothing to dismiss.
                }
            }
        });
    }

    public void onCancel(DialogInterface dialog) {
        // Cleared before the hook runs, so getExistDialogId reports no dialog inside
        // onCancelDialog.
        dialogId = DIALOG_NO_CODE;
        BaseDailog baseDialog = (BaseDailog) dialog;
        // The id set by setId in onCreateDialog is read back here and passed to the hook.
        onCancelDialog(baseDialog, baseDialog.getId());
    }

    /**
     * Empty hook; subclasses override it to react to a cancelled dialog by its id.
     */
    void onCancelDialog(BaseDailog dialog, int id) {

    }

    /**
     * Returns DIALOG_NO_CODE until a dialog is shown and again after any cancel.
     */
    int getExistDialogId() {
        return dialogId;
    }

    public void goActivityForResult(Class<? extends Activity> c, int requestode) {
        goActivityForResult(c, requestode, null);
    }

    public void goActivityForResult(Class<? extends Activity> c, int requestode,
                                    Bundle data) {
        // Extras are added only for a non-null bundle; requestode comes back with the result in
        // onActivityResult.
        Intent i = new Intent(this.getBaseContext(), c);
        if (data != null) {
            i.putExtras(data);
        }
        startActivityForResult(i, requestode);
    }

    public void goActivity(Class<? extends Activity> c) {
        goActivity(null, c);
    }

    /**
     * The bundle comes first here but last in goActivityForResult.
     */
    public void goActivity(Bundle data, Class<? extends Activity> c) {
        Intent i = new Intent(this.getBaseContext(), c);
        if (data != null) {
            i.putExtras(data);
        }
        startActivity(i);
    }
}
