package com.jalmelin.anhaodoctor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Robolectric's Activity shadow creates a managed dialog shown with arguments through onCreateDialog(id) only; the
 * platform calls onCreateDialog(id, args) (whose default calls onCreateDialog(id)). The screens that build their
 * dialog from the arguments (MessageActivity, PeerMessageActivity) need the platform's way.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Activity activity = ReflectionHelpers.getField(this, "realActivity");
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                ClassParameter.from(Bundle.class, args));
        ReflectionHelpers.setField(this, "lastShownDialogId", id);
        dialog.show();
        return true;
    }
}
