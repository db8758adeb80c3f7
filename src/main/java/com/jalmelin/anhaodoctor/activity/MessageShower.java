package com.jalmelin.anhaodoctor.activity;

public class MessageShower implements Runnable {

	private BaseActivity activity;

	private String msg;

	public MessageShower(BaseActivity activity, String msg) {
		this.activity = activity;
		this.msg = msg;
	}

	@Override
	public void run() {

		int id = activity.getExistDialogId();
		
		// -1 表示当前没有显示中的对话框
		if (id != activity.DIALOG_NO_CODE) {
			activity.dismissDialog(id);
		}
		
		activity.showMessageDialog(msg);
	}

}
