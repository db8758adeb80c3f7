/*
 * Shows a doctor's consultation counts and revenue for the week, month and year as two line
 * charts, with an optional average line. onCreate binds the views and zeroes twelve per-period
 * arrays. Then requestStatisticData sends one GET request, and its callback parses the JSON into
 * those arrays and the totals objects and draws the week view on the UI thread. Later redraws come
 * from the period radio group, which records the period in index, and from the average check box,
 * which redraws whichever period index names. Both listeners read totals objects that only a
 * parsed response assigns, and every redraw goes through initData and createView.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.domain.AvgMonth;
import com.jalmelin.anhaodoctor.domain.AvgMonthTotal;
import com.jalmelin.anhaodoctor.domain.AvgWeek;
import com.jalmelin.anhaodoctor.domain.AvgWeekTotal;
import com.jalmelin.anhaodoctor.domain.AvgYear;
import com.jalmelin.anhaodoctor.domain.AvgYearTotal;
import com.jalmelin.anhaodoctor.domain.MyMonth;
import com.jalmelin.anhaodoctor.domain.MyMonthTotal;
import com.jalmelin.anhaodoctor.domain.MyWeek;
import com.jalmelin.anhaodoctor.domain.MyWeekTotal;
import com.jalmelin.anhaodoctor.domain.MyYear;
import com.jalmelin.anhaodoctor.domain.MyYearTotal;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.ErrorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticActivity extends BaseActivity  implements ErrorView.ErrorViewEventListener {

	
	private RadioGroup mRgStatistic = null;
	private NetworkConnector connector;

	private long sessionId;
	/**
	 * Current period for the average check box: 1 week, 2 month, 3 year. It equals the type
	 * argument passed to initData and starts at 1 because a successful response first draws the
	 * week view.
	 */
	private int index = 1;
	
	/**
	 * Chart points per period, indexed by month or day minus one: 12 slots for the year, 31 for
	 * the month and 8 for the week. The Total arrays hold the doctor's own figures, and the Avg
	 * arrays hold the averages shown when cb_average is checked.
	 */
	private Double[] yearTotalConsultData;
	private Double[] yearAvgConsultData;
	private Double[] monthTotalConsultData;
	private Double[] monthAvgConsultData;
	private Double[] weekTotalConsultData;
	private Double[] weekAvgConsultData;
	private Double[] yearTotalRevenueData;
	private Double[] yearAvgRevenueData;
	private Double[] monthTotalRevenueData;
	private Double[] monthAvgRevenueData;
	private Double[] weekTotalRevenueData;
	private Double[] weekAvgRevenueData;

	
	AvgYearTotal avgYearTotal = new AvgYearTotal();
	AvgMonthTotal avgMonthTotal = new AvgMonthTotal();
	AvgWeekTotal avgWeekTotal = new AvgWeekTotal();
	
	private TextView revenue_count;
	private TextView consult_times;
	
	/**
	 * Headline totals per period, null until responseData parses a response; the listeners pass
	 * their strings straight to initData.
	 */
	MyYearTotal myYearTotal;
	MyMonthTotal myMonthTotal;
	MyWeekTotal myWeekTotal;
	

	private LinearLayout layout_statistic;

	private LinearLayout consultChartLayout;
	private LinearLayout revenueChartLayout;

	private CheckBox cb_average;
	private ErrorView errorView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistic);
		
		connector = NetworkConnector.getInstance(getBaseContext());

		// initView must run before the request: it zeroes the arrays the response fills and binds
		// errorView and layout_statistic, which requestStatisticData uses at once.
		initView();
		requestStatisticData();
		
		initListener();
	}

	
	/**
	 * Allocates the twelve chart arrays and sets every slot to 0.0, so periods the server omits
	 * plot as zero and buildXYDataset can unbox every element. It runs only from initView, so a
	 * retry does not reset slots that the new response leaves out.
	 */
	private void initDataArray(){
		yearTotalConsultData = new Double[12];
		yearTotalRevenueData = new Double[12];
		monthTotalConsultData = new Double[31];
		monthTotalRevenueData = new Double[31];
		weekTotalConsultData = new Double[8];
		weekTotalRevenueData = new Double[8];
		
		yearAvgConsultData = new Double[12];
		yearAvgRevenueData = new Double[12];
		monthAvgConsultData = new Double[31];
		monthAvgRevenueData = new Double[31];
		weekAvgConsultData = new Double[8];
		weekAvgRevenueData = new Double[8];
		
		initDoubleArray(yearTotalConsultData);
		initDoubleArray(yearTotalRevenueData);
		initDoubleArray(monthTotalConsultData);
		initDoubleArray(monthTotalRevenueData);
		initDoubleArray(weekTotalConsultData);
		initDoubleArray(weekTotalRevenueData);
		initDoubleArray(weekAvgConsultData);
		initDoubleArray(weekAvgRevenueData);
		
		initDoubleArray(yearAvgConsultData);
		initDoubleArray(yearAvgRevenueData);
		initDoubleArray(monthAvgConsultData);
		initDoubleArray(monthAvgRevenueData);
		
	}
	
	private void initView() {
		header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
		header.setVisibility(com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component.RIGHT,View.GONE);
		errorView = (ErrorView) findViewById(R.id.activity_statistic_errorview);
		errorView.addErrorViewEventListener(this);
		
		revenue_count = (TextView) findViewById(R.id.revenue_count);
		consult_times = (TextView) findViewById(R.id.consult_times);
		mRgStatistic = (RadioGroup) findViewById(R.id.rg_statistic);
		layout_statistic = (LinearLayout) findViewById(R.id.layout_statistic);
		cb_average = (CheckBox) findViewById(R.id.iv_average);
		
		initDataArray();
		
		consultChartLayout = (LinearLayout)findViewById(R.id.chart_shipment);
		revenueChartLayout = (LinearLayout)findViewById(R.id.chart_delivery);


	}
	
	
	private void initListener() {
		mRgStatistic
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Clearing the box first matters: if it was checked, the change fires the
						// check box listener, which redraws with the old index. Then this switch
						// draws the new period without the average.
						cb_average.setChecked(false);
						switch (checkedId) {
						case R.id.rb_statistic_week:
							index = 1;
							// Week view: type 1, x axis 0 to 6 for the seven weekday labels, y
							// axis 0 to 20.
							initData(myWeekTotal.total_num,
									myWeekTotal.total_revenue,
									weekTotalConsultData, weekAvgConsultData,
									weekTotalRevenueData, weekAvgRevenueData,
									1, 6, 20, false);
							break;
						case R.id.rb_statistic_month:
							index = 2;
							// x max 30 with month labels placed at x 0 to 30.
							initData(myMonthTotal.total_num,
									myMonthTotal.total_revenue,
									monthTotalConsultData, monthAvgConsultData,
									monthTotalRevenueData, monthAvgRevenueData,
									2, 30, 20, false);
							break;
						case R.id.rb_statistic_year:
							index = 3;
							// Year view: x axis 0 to 11 for the twelve month slots, and a taller y
							// axis from 0 to 500.
							initData(myYearTotal.total_num,
									myYearTotal.total_revenue,
									yearTotalConsultData, yearAvgConsultData,
									yearTotalRevenueData, yearAvgRevenueData,
									3, 11, 500, false);
							break;
						}
					}
				});

		cb_average
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
									
						// Redraws the period last chosen in the radio group and shows the average
						// series only when isChecked is true. Each case passes the same arguments
						// as the matching radio case.
						switch (index) {
						case 1:
							initData(myWeekTotal.total_num,
									myWeekTotal.total_revenue,
									weekTotalConsultData, weekAvgConsultData,
									weekTotalRevenueData, weekAvgRevenueData,
									1, 6, 20,isChecked);
							break;
						case 2:
							initData(myMonthTotal.total_num,
									myMonthTotal.total_revenue,
									monthTotalConsultData, monthAvgConsultData,
									monthTotalRevenueData, monthAvgRevenueData,
									2, 30, 20,isChecked);
							break;
						case 3:
							initData(myYearTotal.total_num,
									myYearTotal.total_revenue,yearTotalConsultData, yearAvgConsultData,
									yearTotalRevenueData, yearAvgRevenueData,
									3, 11, 500,isChecked);
							break;
						}
					}
				});
	}


	
	///docuser/statistics/
	private void requestStatisticData(){
		 
		// Loading shows at once, and each callback below later switches it to normal, error or
		// no-network mode.
		errorView.setMode(ErrorView.ErrorMode.MODE_LOADING);
		
		try {	 
			Map<String, String> params = new HashMap<String, String>();
			// The returned id is kept so onDestroy can cancel the request. A retry overwrites it,
			// so only the latest request's id is cancelled.
			sessionId = connector.sendJsonRequest("GET", "/docuser/statistics/", params,
	                new SessionCallback() {

		@Override
		public void validateError() {			
		}

		@Override
		public void responseError(final AnhaoException e) {
			
			// This callback, like the others here, posts its view changes with runOnUiThread, so
			// it works whichever thread the connector calls back on.
			StatisticActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					layout_statistic.setVisibility(View.GONE);
					errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
				}
			});
			
		}

		@Override
		public void responseData(String url, RequestResult requestResult) {
			
			try {
				
				myYearTotal = new MyYearTotal();
				myMonthTotal = new MyMonthTotal();
				myWeekTotal = new MyWeekTotal();
				
				avgYearTotal = new AvgYearTotal();
				avgMonthTotal = new AvgMonthTotal();
				avgWeekTotal = new AvgWeekTotal();
				
				// Every getJSONObject, getJSONArray and getString below throws JSONException when
				// its key is missing, which ends parsing in the catch block.
				JSONObject jsonObj = requestResult.json.getJSONObject("data");

				JSONObject myYearTotalJson= (JSONObject) jsonObj.get("my_year_total");
				myYearTotal.total_num = myYearTotalJson.getString("total_num");
				myYearTotal.total_revenue = myYearTotalJson.getString("total_revenue");
				
				JSONObject myMonthTotalJson = (JSONObject) jsonObj.get("my_month_total");
				myMonthTotal.total_num = myMonthTotalJson.getString("total_num");
				myMonthTotal.total_revenue = myMonthTotalJson.getString("total_revenue");
				
				JSONObject myWeekTotalJson = (JSONObject) jsonObj.get("my_week_total");
				myWeekTotal.total_num = myWeekTotalJson.getString("total_num");
				myWeekTotal.total_revenue = myWeekTotalJson.getString("total_revenue");
				
				JSONObject avgYearTotalJson= (JSONObject) jsonObj.get("avg_year_total");
				avgYearTotal.avg_num = avgYearTotalJson.getString("avg_num");
				avgYearTotal.avg_revenue = avgYearTotalJson.getString("avg_revenue");

				JSONObject avgMonthTotalJson= (JSONObject) jsonObj.get("avg_month_total");
				avgMonthTotal.avg_num = avgMonthTotalJson.getString("avg_num");
				avgMonthTotal.avg_revenue = avgMonthTotalJson.getString("avg_revenue");
				
				JSONObject avgWeekTotalJson= (JSONObject) jsonObj.get("avg_week_total");
				avgWeekTotal.avg_num = avgWeekTotalJson.getString("avg_num");
				avgWeekTotal.avg_revenue = avgWeekTotalJson.getString("avg_revenue");

				JSONArray array;
				
				// Each entry's month maps to slot month-1, so month 3 fills index 2 of both year
				// arrays. A month of 0 is skipped, and only months 1 to 12 fit the 12 slots.
				array = jsonObj.getJSONArray("my_year");			
				for (int i = 0; i < array.length(); i++) {
					MyYear myYear = new MyYear();
					JSONObject obj = array.getJSONObject(i);
					myYear.month = convertJsonInt(obj,"month");
					myYear.total_num = convertJsonDouble(obj,"total_num");
					myYear.total_revenue = convertJsonDouble(obj,"total_revenue");
					if(myYear.month!=0){
						yearTotalConsultData[myYear.month-1] = myYear.total_num;
						yearTotalRevenueData[myYear.month-1] = myYear.total_revenue;
					}
				}
				
				// Same mapping by day: day 1 fills index 0, and so on up to day 31 in the 31
				// slots.
				array = jsonObj.getJSONArray("my_month");			
				for (int i = 0; i < array.length(); i++) {
					MyMonth myMonth = new MyMonth();
					JSONObject obj = array.getJSONObject(i);
					myMonth.day = convertJsonInt(obj,"day");
					myMonth.total_num = convertJsonDouble(obj,"total_num");
					myMonth.total_revenue = convertJsonDouble(obj,"total_revenue");;
					if(myMonth.day!=0){
						monthTotalConsultData[myMonth.day-1] = myMonth.total_num;
						monthTotalRevenueData[myMonth.day-1] = myMonth.total_revenue;
					}
				}
				
				// Week days use the 8-slot arrays, so day values 1 to 8 fit, although the week
				// chart's x axis ends at 6.
				array = jsonObj.getJSONArray("my_week");			
				for (int i = 0; i < array.length(); i++) {
					MyWeek myWeek = new MyWeek();
					JSONObject obj = array.getJSONObject(i);
					myWeek.day = convertJsonInt(obj,"day");
					myWeek.total_num = convertJsonDouble(obj,"total_num");
					myWeek.total_revenue = convertJsonDouble(obj,"total_revenue");;
					if(myWeek.day!=0){
						weekTotalConsultData[myWeek.day-1] = myWeek.total_num;
						weekTotalRevenueData[myWeek.day-1] = myWeek.total_revenue;
					}
				}
				
				
				// Averages use the same month-1 and day-1 mapping into the Avg arrays, which the
				// grey line draws.
				array = jsonObj.getJSONArray("avg_year");			
				for (int i = 0; i < array.length(); i++) {
					AvgYear avgYear = new AvgYear();
					JSONObject obj = array.getJSONObject(i);
					avgYear.month =convertJsonInt(obj,"month");
					avgYear.avg_num = convertJsonDouble(obj,"avg_num");
					avgYear.avg_revenue = convertJsonDouble(obj,"avg_revenue");
					if(avgYear.month!=0){
						yearAvgConsultData[avgYear.month-1] = avgYear.avg_num;
						yearAvgRevenueData[avgYear.month-1] = avgYear.avg_revenue;
					}
				}
				
				array = jsonObj.getJSONArray("avg_month");			
				for (int i = 0; i < array.length(); i++) {
					AvgMonth avgMonth = new AvgMonth();
					JSONObject obj = array.getJSONObject(i);
					avgMonth.day = convertJsonInt(obj,"day");
					avgMonth.avg_num = convertJsonDouble(obj,"avg_num");
					avgMonth.avg_revenue = convertJsonDouble(obj,"avg_revenue");;
					if(avgMonth.day!=0){
						monthAvgConsultData[avgMonth.day-1] = avgMonth.avg_num;
						monthAvgRevenueData[avgMonth.day-1] = avgMonth.avg_revenue;
					}
				}
				
				array = jsonObj.getJSONArray("avg_week");			
				for (int i = 0; i < array.length(); i++) {
					AvgWeek avgWeek = new AvgWeek();
					JSONObject obj = array.getJSONObject(i);
					avgWeek.day = convertJsonInt(obj,"day");
					avgWeek.avg_num = convertJsonDouble(obj,"avg_num");
					avgWeek.avg_revenue = convertJsonDouble(obj,"avg_revenue");;
					if(avgWeek.day!=0){
						weekAvgConsultData[avgWeek.day-1] = avgWeek.avg_num;
						weekAvgRevenueData[avgWeek.day-1] = avgWeek.avg_revenue;
					}
				}
						
			} catch (final JSONException e) {
				// Parsing stops at the first JSONException; entries already written stay in the
				// arrays, and the chart layout is hidden behind the error view.
				e.printStackTrace();
				postToast(e.getMessage());
				StatisticActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						layout_statistic.setVisibility(View.GONE);
						errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
					}
				});
				return;
			}
				
			// Only a fully parsed response reaches here; it resets the average box and draws the
			// week view with the average hidden.
			StatisticActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					errorView.setMode(ErrorView.ErrorMode.MODE_NORMAL);
					layout_statistic.setVisibility(View.VISIBLE);				
					cb_average.setChecked(false);
					initData(myWeekTotal.total_num,
							myWeekTotal.total_revenue,
							weekTotalConsultData, weekAvgConsultData,
							weekTotalRevenueData, weekAvgRevenueData,
							1, 6, 20,false);
				}
			});			
		}

		@Override
		public void noNetworkError() {
			StatisticActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					layout_statistic.setVisibility(View.GONE);
					errorView.setMode(ErrorView.ErrorMode.MODE_NO_NETWORK);
				}
			});
		}
	});
	} catch (AnhaoException e) {
		// sendJsonRequest itself threw on the calling thread, so the views are updated directly,
		// without runOnUiThread.
		e.printStackTrace();
		layout_statistic.setVisibility(View.GONE);
		errorView.setMode(ErrorView.ErrorMode.MODE_ERROR, e.getMessage());
	}
	}
	
	
	/**
	 * Sets the two headline texts and swaps freshly built charts into both chart layouts.
	 * Consultation and revenue charts share the type, axis maxima and showAverage flag, and each
	 * call rebuilds both from the arrays.
	 */
	private void initData(String consultTimes,String revenueCount,
			Double[] totalConsultData,Double[] avgConsultData,
			Double[] totalRevenueData, Double[] avgRevenueData, int type,
			int x_value, int y_value, boolean showAverage) {
		
		// StringBuilder.append writes the text null for a null string, so an unset total shows as
		// null.
		consult_times.setText(new StringBuilder().append(consultTimes).toString());
		revenue_count.setText(new StringBuilder().append(revenueCount).toString());
		
		GraphicalView consultChart = createView(StatisticActivity.this,
				totalConsultData, avgConsultData, "", 5, type,
				 x_value, y_value, showAverage);
		
		GraphicalView revenueChart = createView(StatisticActivity.this,
				totalRevenueData, avgRevenueData, "", 5, type,
				 x_value, y_value, showAverage);

		// removeAllViews before addView keeps exactly one chart in each layout across redraws.
		consultChartLayout.removeAllViews();		
		consultChartLayout.addView(consultChart,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
						
		revenueChartLayout.removeAllViews();
		revenueChartLayout.addView(revenueChart, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
			
	}


	/**
	 * @param context 上下文
	 * @param title x轴标题
	 * @param type 类型：1展示周视图 ，2展示月视图，3展示年视图
	 * @param x_value x轴最大值
	 * @param y_value y轴最大值
	 * @param flag ：true display :false  hidden
	 * @return 视图
	 */
	public GraphicalView createView(Context context, Double[] totalValues,Double[] avgValues,
			String title, int yMax,int type, int x_value,int y_value, boolean flag) {
		
		// Two titles make buildXYDataset read two arrays from values: index 0 holds the totals and
		// index 1 the averages.
		String[] dataTitle = new String[] { "1", "2" };

		List<Double[]> values = new ArrayList<Double[]>();
		values.clear();
		values.add(totalValues);
		values.add(avgValues);
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// Axis ranges are fixed, x from 0 to x_value and y from 0 to y_value, so a week consult
		// count of 25 with y_value 20 lies above the top of the chart.
		setChartSettings(renderer, "", title, "", 0, x_value, 0, y_value,
				Color.BLACK, Color.BLACK);

		// With zero numeric x labels, only the text labels added in the switch below appear.
		renderer.setXLabels(0);

		renderer.setYLabels(5);

		int color = getResources().getColor(R.color.app_color); 

		renderer.setYLabelsColor(0, color);
		renderer.setXLabelsColor(color);

		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);

		String[] week = new String[]{"周一","周二","周三","周四","周五","周六","周日"};
		String[] month = new String[]{"","","","","5","","","","","10","","","","","15","","","","","20","","","","","25","","", "", "", "30",""};
		String[] year = new String[]{"一月","","三月","", "五月", "", "七月","", "九月", "", "", "十二月"};

		switch (type) {
		case 1:
			// Seven labels at x 0 to 6, matching x_value 6 in the week view.
			for(int i=0;i<week.length;i++){
				renderer.addXTextLabel(i, week[i]);
			}
			break;
		case 2:
			// Month labels start at x=0, so label "5" sits at x=4 with day 5's data, and the last
			// label at x=30 lies at the axis max.
			for(int i=0;i<month.length;i++){
				renderer.addXTextLabel(i, month[i]);
			}
			break;
		case 3:
			// Twelve labels at x 0 to 11, one per month slot, with some left blank.
			for(int i=0;i<year.length;i++){
				renderer.addXTextLabel(i, year[i]);
			}
			break;
		}
		
		renderer.setAxisTitleTextSize(20); // 设置轴标题文字的大小
		renderer.setLabelsTextSize(20); // 设置标签的文字大小
		renderer.setPanEnabled(false); // 设置是否可以拖到
		renderer.setShowGridX(true); // 显示x轴的网格
		renderer.setShowLegend(false); // 设置显示标注
		renderer.setShowAxes(false); // 如果设置为false，则隐藏X轴和Y轴
		// This overrides the black axes color that setChartSettings set earlier.
		renderer.setAxesColor(Color.WHITE); // 设置X轴和Y轴的颜色

		// 设置表格边距
		int[] margins = new int[4];
		margins[0] = 80; // top
		margins[1] = 20; // left
		margins[2] = 0; // bottom
		margins[3] = 40; // right
		renderer.setMargins(margins);

		XYSeriesRenderer totalRenderer = new XYSeriesRenderer();
				
		totalRenderer.setColor(getResources().getColor(R.color.app_color)); 
		totalRenderer.setPointStyle(PointStyle.POINT); // 设置点的类型
		totalRenderer.setPointStrokeWidth(2); // 设置点的大小
		totalRenderer.setLineWidth(2); // 设置折线宽度
		// 添加该折线的渲染器
		renderer.addSeriesRenderer(totalRenderer);

		XYSeriesRenderer avgRenderer = new XYSeriesRenderer();
		// When hidden, the average series is still added but drawn transparent, so both series
		// keep their renderer positions and the chart axes stay the same.
		if(flag){
			avgRenderer.setColor(getResources().getColor(R.color.linecolor_grey));
		}else{
			avgRenderer.setColor(Color.TRANSPARENT);
		}
		
		avgRenderer.setPointStyle(PointStyle.POINT); // 设置点的类型
		avgRenderer.setPointStrokeWidth(2); // 设置点的大小
		avgRenderer.setLineWidth(2); // 设置折线宽度
		// 添加该折线的渲染器
		renderer.addSeriesRenderer(avgRenderer);

		// Series and renderers are matched by position: the total values use r and the average
		// values use avgRenderer.
		return ChartFactory.getLineChartView(context,
				buildXYDataset(dataTitle, values), renderer);
	}

	/**
	 * Sets title, axis titles, fixed axis ranges and colors in one call. createView passes empty
	 * titles and black, then overrides the label and axes colors afterwards.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String title, String xTitle, String yTitle, double xMin,
			double xMax, double yMin, double yMax, int axesColor,
			int labelsColor) {
		// 有关对XYMultipleSeriesRenderer的常用设置
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * 将数据填入到数据集中，每个标签对应一组数据
	 */
	protected XYMultipleSeriesDataset buildXYDataset(String[] titles,
			List<Double[]> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Builds one series per title and skips a null array. Each element's index becomes its x
		// value, so a 12-element year array plots at x 0 to 11. Elements are unboxed, so they must
		// be non-null, as initDoubleArray ensures.
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			XYSeries series = new XYSeries("");
			Double[] v = values.get(i);
			if(v!=null){
				for (int j = 0; j < v.length; j++) {
	                series.add(j, (double)v[j]);
				}
				dataset.addSeries(series);
			}
		}
		return dataset;
	}

	private void initDoubleArray(Double[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = 0.0;
		}
	}
	
	/**
	 * Returns 0.0 when the key is absent or its string form is empty. Otherwise getDouble parses
	 * it and throws JSONException for a non-numeric value, which the catch in responseData
	 * handles.
	 */
	private double convertJsonDouble(JSONObject jsonObject, String key)
			throws JSONException {
		if (jsonObject.has(key)) {
			String value = jsonObject.getString(key);
			if (!TextUtils.isEmpty(value) && !"".equals(value)) {
				return jsonObject.getDouble(key);
			}
		}
		return 0.0;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending request using the id that sendJsonRequest returned.
		connector.cancel(sessionId);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onRetryRequest() {
		// Called on ErrorView's retry event; it repeats the whole request, which writes into the
		// same arrays in place.
		requestStatisticData();
	}
}
