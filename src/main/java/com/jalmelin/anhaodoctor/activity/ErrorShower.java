/*
 * A Runnable that, when run with type DIALOG, first dismisses any dialog the activity reports as
 * showing and then shows an error dialog with the stored message.
 */
package com.jalmelin.anhaodoctor.activity;

public class ErrorShower implements Runnable {
	
	static final int TOAST = 0x0;
	static final int DIALOG = 0x1;
	
	private BaseActivity activity;
	private int type;
	private String error;

	public ErrorShower(BaseActivity activity, int type, String error) {
		this.activity = activity;
		this.type = type;
		this.error = error;
	}
	
	@Override
	public void run() {
		switch (type) {
		case DIALOG:
			int id = activity.getExistDialogId();
			if (id != activity.DIALOG_NO_CODE) {
				activity.dismissDialog(id);
			}
			
			activity.showErrorDialog(error);
			break;
			
		case TOAST:
		default:
			break;
		}
	}

}
