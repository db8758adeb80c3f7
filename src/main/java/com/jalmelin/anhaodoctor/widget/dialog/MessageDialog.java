/*
 * Builds a general message dialog whose title, phone line and two buttons are made visible only by
 * their setters. The confirm and cancel setters share the count field. The first button set gets
 * layout weight 0. The second call gives both buttons weight 1 and gives cancel a left margin of
 * half activity_horizontal_margin, so one button keeps its own width while two split the row
 * evenly. Resource-id overloads resolve the string and pass it to the CharSequence versions, and
 * overloads without a listener install one that only dismisses.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;

/**
 * 通用的消息对话框，可设置标题、内容以及确认和取消按钮
 */
public class MessageDialog extends BaseDailog {

    private TextView messageView;
    private TextView titleView;
    private TextView phoneView;
    private Button confirm;
    private Button cancel;

    /**
     * Counts calls to either button setter. A value of 1 means one button has been set, and any
     * later call, to whichever button, takes the two-button layout branch.
     */
    private int count = 0;

    /**
     * Kept to look up the margin dimension; strings are resolved through getContext().
     */
    private Context context;

    public MessageDialog(final Context context) {
        super(context);

        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        messageView = (TextView) view.findViewById(R.id.dialog_message_message);
        titleView = (TextView) view.findViewById(R.id.dialog_message_title);
        phoneView = (TextView) view.findViewById(R.id.dialog_message_phone);
        confirm = (Button) view.findViewById(R.id.dialog_message_confirm);
        cancel = (Button) view.findViewById(R.id.dialog_message_cancel);

        setDialogView(view);
    }

    /**
     * Also makes the title view visible, so a dialog that never calls setTitle keeps the
     * visibility the layout gives the title.
     */
    @Override
    public void setTitle(CharSequence text) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(text);
    }

    @Override
    public void setTitle(int textResId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getContext().getString(textResId));
    }

    public void setMessage(CharSequence text) {
        messageView.setText(text);
    }

    public void setMessage(int textResId) {
        setMessage(getContext().getString(textResId));
    }

    /**
     * There is no matching call to hide it again; once shown, the phone line stays visible for the
     * life of the dialog.
     */
    public void setPhoneVisible() {
        phoneView.setVisibility(View.VISIBLE);
    }

    public void setConfirmButton(int textId, View.OnClickListener onClickListener) {
        setConfirmButton(getContext().getString(textId), onClickListener);
    }

    public void setConfirmButton(CharSequence text, View.OnClickListener onClickListener) {
        confirm.setVisibility(View.VISIBLE);
        confirm.setText(text);
        confirm.setOnClickListener(onClickListener);

        count++;
        if (count == 1) {
            // For example, setting confirm first gives count 1 and weight 0, so confirm keeps its
            // own width.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirm.getLayoutParams();
            params.weight = 0;
            confirm.setLayoutParams(params);
        } else {
            // Second button set: both LinearLayout children get weight 1, and cancel is offset
            // from confirm by half the horizontal margin.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirm.getLayoutParams();
            params.weight = 1;
            confirm.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) cancel.getLayoutParams();
            params.weight = 1;
            // Integer division, so an odd pixel size such as 33 gives a 16-pixel margin.
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 2;
            cancel.setLayoutParams(params);
        }
    }

    public void setConfirmButton(int textResId) {
        setConfirmButton(getContext().getString(textResId));
    }

    public void setConfirmButton(CharSequence text){
        setConfirmButton(text, new DefaultButonClickedListener());
    }

    public void setCancelButton(int textResId) {
        setCancelButton(getContext().getString(textResId));
    }

    public void setCancelButton(CharSequence text){
        setCancelButton(text, new DefaultButonClickedListener());
    }

    public void setCancelButton(int textId, View.OnClickListener onClickListener) {
        setCancelButton(getContext().getString(textId), onClickListener);
    }

    public void setCancelButton(CharSequence text, View.OnClickListener onClickListener) {
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(text);
        cancel.setOnClickListener(onClickListener);

        count++;

        // Mirrors setConfirmButton. Here cancel, not confirm, keeps its own width when it is the
        // only button, and cancel always gets the margin in the two-button case.
        if (count == 1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancel.getLayoutParams();
            params.weight = 0;
            cancel.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancel.getLayoutParams();
            params.weight = 1;
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) / 2;
            cancel.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) confirm.getLayoutParams();
            params.weight = 1;
            confirm.setLayoutParams(params);
        }
    }

    /**
     * Used by the overloads that take no listener; a click only closes the dialog.
     */
    private class DefaultButonClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }
}
