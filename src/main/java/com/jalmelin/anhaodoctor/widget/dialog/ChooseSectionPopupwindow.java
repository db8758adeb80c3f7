/*
 * Turns CommonMenu into a single-wheel section picker: initPopupwindow shows each Section's
 * departmentname on the first wheel, and on OK the chosen index is mapped back to the same Section
 * object for the OnSectionSelectedListener.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.content.Context;

import com.jalmelin.anhaodoctor.domain.Section;

public class ChooseSectionPopupwindow extends CommonMenu {

	public interface OnSectionSelectedListener{
		void onSectionSelected(Section section);
	}

	private OnSectionSelectedListener listener;
	private Section[] sections ;
	public ChooseSectionPopupwindow(Context context) {
		super(context);
	}
	
	public void initPopupwindow(Section[] secs){
		// A null array leaves the menu empty, with no menu listener attached.
		if(secs != null){
			sections = secs;
			String[] data_section = new String[sections.length];
			for(int i=0; i<sections.length; i++){
				data_section[i] = sections[i].departmentname;
			}
			// Hides the second and third wheels; CommonMenu.setData applies the start index 0 only
			// when there are at least two sections.
			setData(data_section, null, null,0);
			setOnMenuSelectedListener(new com.jalmelin.anhaodoctor.widget.dialog.CommonMenu.OnMenuSelectedListener() {

				@Override
				public void onMenuSelected(int pos1, int pos2, int pos3) {
					if(listener != null){
						// sections and the name array share indexes, so pos1 selects the Section
						// whose name was shown.
						listener.onSectionSelected(sections[pos1]);
					}
				}
			});
		}
	}
	
	public void setOnSectionSelectedListener(OnSectionSelectedListener listener){
		this.listener = listener;
	}

}
