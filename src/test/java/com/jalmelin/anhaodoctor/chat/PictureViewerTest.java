/*
 * Checks that a picture sent by the patient in a consultation opens full screen and can be saved.
 * The photo bytes go straight into the backend store, and the resulting URL is sent in the
 * patient's message. The test waits for the image row, taps it, checks the viewer's page counter,
 * then presses download. The saved file must match the bytes and lie under the Download folder
 * named from the URL.
 */
package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ConsultChatActivity;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.PictureViewerActivity;
import com.jalmelin.anhaodoctor.utils.FileUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** A picture the patient sent, seen full screen and saved. */
public class PictureViewerTest extends ChatTestCase {

    @Test
    public void aPictureIsShownAndSaved() throws Exception {
        MessageActivity messages = logInToMessages();
        Speaker patient = patient(101);
        ConsultChatActivity chat = tapConsultation(messages, "好的，那我明天去医院复查一下血压。");
        ListView list = chat.findViewById(R.id.counsel_chat_plv);
        waitUntil(() -> shows(list, "好的，那我明天去医院复查一下血压。"));
        waitForBinding(chat);

        // the patient's app uploads a photo of the report and sends it
        byte[] photo = "photo of the blood test report".getBytes("UTF-8");
        String url;
        // The store is locked while the file is saved, since the app's requests may reach the same
        // store at the same time.
        synchronized (backend.store) {
            url = backend.store.saveFile(photo, ".jpg");
        }
        patient.showPicture(3, 1, url);
        // picture() builds the rows again on each poll, so the wait ends as soon as any row shows
        // an image.
        waitUntil(() -> picture(list) != null);
        picture(list).performClick();

        PictureViewerActivity viewer = next(chat, PictureViewerActivity.class);
        // "1/1" means the viewer holds exactly one picture, at page one.
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.activity_image_preview_page_text)).getText().toString());
        click(viewer, R.id.activity_image_preview_download);
        // The expected path is the external storage Download folder plus the cache file name
        // FileUtils derives from the URL.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/" + FileUtils.getCacheFileName(url, false));
        waitForToast(viewer.getString(R.string.file_save_to, saved.getAbsolutePath()));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    /** The picture a chat row shows, if any. */
    private static View picture(ListView list) {
        // Each row is built anew with getView(i, null, list) instead of reading the on-screen
        // children, so rows that are not laid out still count. The first visible image is
        // returned, and null means none yet, which keeps waitUntil polling.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View image = list.getAdapter().getView(i, null, list).findViewById(R.id.layout_chat_item_image);
            if (image != null && image.getVisibility() == View.VISIBLE) {
                return image;
            }
        }
        return null;
    }
}
