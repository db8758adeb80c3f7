/*
 * Serializable snapshot of one health log entry: vital signs and body measures as strings, vision
 * split into left and right, blood pressure split into systolic and diastolic, a long dateline and
 * a string date, plus input_type and source for where the entry came from and a SparseArray of
 * extra values keyed by int.
 */
package com.jalmelin.anhaodoctor.domain;

import android.util.SparseArray;

import java.io.Serializable;

public class PatientLog implements Serializable {

	private static final long serialVersionUID = 7384635688819020863L;

	public String vision;//眼睛视力
	public String heartrate;//心率
	public String pedometer;//监测运动计步
	public String colorvision;//色觉
	public String respiration;//呼吸
	public String temperature;//体温
	public String bloodPressure;//血压
	public String ppbg;
	public String shake_fist;//握拳力度
	public String flexility;//灵活度
	public String height;//身高
	public String weight;//体重
	public String bmi;//BMI
	public String ppbs;
	public String date;
	public long dateline;//记录的时间
	
	public String left_vision;//左边的视力
	public String right_vision;//右边的视力
	public String systolic_pressure;//收缩压
	public String diastolic_pressure;//舒张压
	//=============下面是手环的数据==========
	/**
	 *我们的项目有 
	 *1.设备类型（LogType）：根据设备类型，知道来源。
	 *2.时间
	 *3.其余详细健康数据 
	 * */
	public String normal_state;//	正常状态（座立之类的）; 0则是站立，1是躺下，2是坐着
	public int input_type;//来源(0表示手动输入的，1表示手环输入的)
	public String source;//主要是表示是哪个为你设备数据的来源。
	
	public SparseArray<String> logArray;
	
	
	/**
	 * Leaves every field at its default: strings and logArray null, dateline and input_type 0,
	 * which the input_type note reads as manual input.
	 */
	public PatientLog(){
		
	}
	
	@Override
	public String toString() {
		// Prints the measurement fields, both dates and logArray, but not normal_state, input_type
		// or source.
		return "PatientLog [vision=" + vision + ", heartrate=" + heartrate
				+ ", pedometer=" + pedometer + ", colorvision=" + colorvision
				+ ", respiration=" + respiration + ", temperature="
				+ temperature + ", bloodPressure=" + bloodPressure + ", ppbg="
				+ ppbg + ", shake_fist=" + shake_fist + ", flexility="
				+ flexility + ", height=" + height + ", weight=" + weight
				+ ", bmi=" + bmi + ", ppbs=" + ppbs + ", date=" + date
				+ ", dateline=" + dateline + ", left_vision=" + left_vision
				+ ", right_vision=" + right_vision + ", systolic_pressure="
				+ systolic_pressure + ", diastolic_pressure="
				+ diastolic_pressure
				+ ", logArray="	+ logArray + "]";
	}
	
}
