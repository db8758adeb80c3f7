/*
 * Shows a list of strings in a dialog with one button below it. Picking a row closes the dialog
 * and then reports that row's index to a registered ListDialogCallback. The constructor inflates
 * the layout and gives the button a listener that only dismisses. setData builds the adapter and
 * the row click handling. The callback can be set before or after setData, because it is read only
 * when a row is clicked.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 	一个带有ListView的对话框
 */
public class ListDailog extends BaseDailog {

    private ListView listView;
    private Button button;

    /**
     * Null until setListDialogCallback is called; a row click with no callback still dismisses the
     * dialog.
     */
    private ListDialogCallback callback;

    public interface ListDialogCallback {
        void onListCallback(int position);
    }

    public ListDailog(final Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
        listView = (ListView) view.findViewById(R.id.dialog_list_listview);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        button = (Button) view.findViewById(R.id.dialog_list_button);
        // This listener only dismisses. The setButton overloads that take a listener replace it,
        // so a dialog set up with them closes from that button only if the given listener does so.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setDialogView(view);
    }

    public void setButton(String text) {
        button.setText(text);
    }

    public void setButton(int textResId) {
        button.setText(textResId);
    }

    public void setButton(String text, View.OnClickListener onClickListener) {
        button.setText(text);
        button.setOnClickListener(onClickListener);
    }

    public void setButton(int textResId, View.OnClickListener onClickListener) {
        button.setText(textResId);
        button.setOnClickListener(onClickListener);
    }

    /**
     * Each call builds a new adapter and a new click listener, replacing the previous list. A null
     * array fails in the copy loop, and an empty array gives an empty list.
     */
    public void setData(String[] items) {

        // The adapter takes a List<Object>, so the strings are copied into one and initData casts
        // each back to String.
        List<Object> data = new ArrayList<>();
        for (String item : items) {
            data.add(item);
        }
        int itemLayoutResId = R.layout.layout_simple_listview_item_text;
        CommonListViewAdapter adapter = new CommonListViewAdapter(ListDailog.this.getContext(),
                itemLayoutResId, data, new CommonListViewAdapter.LineCreator() {

            private DialogViewHolder viewHolder;

            @Override
            public CommonListViewAdapter.ViewHolder initView(View view) {

                viewHolder = new DialogViewHolder();
                viewHolder.label = (TextView) view.findViewById(R.id.layout_simple_listview_item_text);
                return viewHolder;
            }

            @Override
            public void initData(int position, CommonListViewAdapter.ViewHolder vh, Object object) {

                viewHolder = (DialogViewHolder) vh;
                viewHolder.label.setText((String)object);
            }
        });
        listView.setAdapter(adapter);

        // The dismiss runs before the callback, so the callback sees a closed dialog and gets the
        // adapter position, for example 2 for the third string.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListDailog.this.dismiss();
                if (callback != null) {
                    callback.onListCallback(position);
                }
            }
        });
    }

    public void setListDialogCallback(ListDialogCallback listDialogCallback) {
        callback = listDialogCallback;
    }

    private class DialogViewHolder extends CommonListViewAdapter.ViewHolder {
        TextView label;
    }
}
