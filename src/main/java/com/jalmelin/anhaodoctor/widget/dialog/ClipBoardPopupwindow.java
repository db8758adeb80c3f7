/*
 * Shows a small copy button in a wrap-content popup with a transparent background; tapping the
 * button puts the stored text on the system clipboard and closes the popup. Callers set the text
 * with setClipBoardText before the tap and can style the button through getClipTextView.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;

public class ClipBoardPopupwindow extends AbstractPopupWindow implements View.OnClickListener{

	private TextView tv_clipboard;
	private String clipText ;
	private Context context;

	public ClipBoardPopupwindow(Context context){
		super(context);
		this.context = context;
		// Color 0 is fully transparent, so only the inflated layout is drawn.
		setBackgroundDrawable(new ColorDrawable(0));
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindows_clipboard, null);
		tv_clipboard = (TextView)contentView.findViewById(R.id.popupwindows_clipboard);
		tv_clipboard.setOnClickListener(this);
		setContentView(contentView);
	}
	
	public void setClipBoardText(String clipText){
		this.clipText = clipText;
	}
	
	public TextView getClipTextView(){
		return tv_clipboard;
	}
	
	@Override
	public void onClick(View v) {
		// Uses the older android.text.ClipboardManager, which takes plain text through setText.
		ClipboardManager clipboardManager = (ClipboardManager)
				  context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.setText(clipText);
		dismiss();
	}
	
}
