package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AppTestCase;
import com.jalmelin.anhaodoctor.account.AccountTest;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.MainActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The way into the Me tab for the tests of certification and the Me tab, and their shared steps. */
public abstract class MeTestCase extends AppTestCase {

    /** Logs in as the approved doctor 1, acknowledges the approval and opens the Me tab once it has loaded. */
    protected static MeActivity openMe() throws Exception {
        MainActivity main = AccountTest.logInToMain();
        MeActivity me = (MeActivity) openTab(main, 3);
        waitUntil(() -> me.findViewById(R.id.layout_me).getVisibility() == View.VISIBLE);
        return me;
    }

    /** Waits for a message dialog and taps one of its buttons. */
    protected static void confirmMessage(int buttonId) throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
    }

    /** Picks a picture as the user does: the gallery, then the crop screen answering with the cropped bitmap. */
    protected static void pickPicture(Activity activity) throws Exception {
        chooseListItem(1);
        answerOutside(activity, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        answerOutside(activity, "com.android.camera.action.CROP",
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
    }

    /** Takes a photo as the user does: the camera, then the crop screen, given the photo, answering with the cropped bitmap. */
    protected static void takeCroppedPhoto(Activity activity) throws Exception {
        chooseListItem(0);
        byte[] photo = "photo of the doctor".getBytes("UTF-8");
        takePhoto(activity, photo);
        Intent crop = answerOutside(activity, "com.android.camera.action.CROP",
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        assertArrayEquals(photo, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void waitForToast(Activity activity, int stringId) throws Exception {
        String text = activity.getString(stringId);
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static JSONObject doctor(int uid) throws Exception {
        return backend.store.doctor(uid);
    }
}
