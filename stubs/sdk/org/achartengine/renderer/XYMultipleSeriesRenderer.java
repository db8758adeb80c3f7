/*
 * Stand-in for the AChartEngine chart library: the settings of a line chart (titles, axis ranges,
 * labels, colours, text sizes, margins, grid, legend) and one XYSeriesRenderer per series. draw
 * paints the chart: the plot area lies inside the margins, less the room the labels, axis titles
 * and legend take; x and y map linearly from the axis ranges onto it.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class XYMultipleSeriesRenderer {

	private static final float CHART_TITLE_TEXT_SIZE = 15;
	private static final int GRID_COLOR = Color.argb(75, 200, 200, 200);

	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";
	private double xAxisMin;
	private double xAxisMax;
	private double yAxisMin;
	private double yAxisMax;
	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int xLabels = 5;
	private int yLabels = 5;
	private int xLabelsColor = Color.LTGRAY;
	private int yLabelsColor = Color.LTGRAY;
	private boolean applyBackgroundColor;
	private int backgroundColor = Color.BLACK;
	private int marginsColor = Color.TRANSPARENT;
	private final List<Double> xTextLabelPositions = new ArrayList<Double>();
	private final List<String> xTextLabels = new ArrayList<String>();
	private float axisTitleTextSize = 12;
	private float labelsTextSize = 10;
	private boolean showGridX;
	private boolean showLegend = true;
	private boolean showAxes = true;
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	/** Colour of the chart title and the axis titles. */
	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	/** Number of numeric labels along the x axis, 0 for none. */
	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	/** Number of numeric labels along the y axis, 0 for none. */
	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	/** The chart has one y scale, scale 0. */
	public void setYLabelsColor(int scale, int color) {
		if (scale == 0) {
			yLabelsColor = color;
		}
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	/** Colour of the plot area, when applyBackgroundColor is on. */
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/** Colour around the plot area, when applyBackgroundColor is on. */
	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	/** A text label under the x axis at x; labels outside the x axis range are not drawn. */
	public void addXTextLabel(double x, String text) {
		xTextLabelPositions.add(x);
		xTextLabels.add(text);
	}

	public void setAxisTitleTextSize(float textSize) {
		axisTitleTextSize = textSize;
	}

	public void setLabelsTextSize(float textSize) {
		labelsTextSize = textSize;
	}

	/** The chart view has no pan gesture: a chart always shows the axis ranges set. */
	public void setPanEnabled(boolean enabled) {
	}

	/** Grid lines across the plot at each numeric y label. */
	public void setShowGridX(boolean showGrid) {
		showGridX = showGrid;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setShowAxes(boolean showAxes) {
		this.showAxes = showAxes;
	}

	/** top, left, bottom, right, in pixels. */
	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public void draw(Canvas canvas, int width, int height, XYMultipleSeriesDataset dataset) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (applyBackgroundColor) {
			canvas.drawColor(marginsColor);
		}

		float left = margins[1];
		float top = margins[0];
		float right = width - margins[3];
		float bottom = height - margins[2];
		if (chartTitle.length() > 0) {
			top += CHART_TITLE_TEXT_SIZE * 1.5f;
		}
		if (showLegend) {
			bottom -= labelsTextSize * 1.5f;
		}
		if (xTitle.length() > 0) {
			bottom -= axisTitleTextSize * 1.5f;
		}
		if (xLabels > 0 || !xTextLabels.isEmpty()) {
			bottom -= labelsTextSize * 1.5f;
		}
		if (yTitle.length() > 0) {
			left += axisTitleTextSize * 1.5f;
		}
		paint.setTextSize(labelsTextSize);
		float yLabelWidth = 0;
		for (int i = 0; i < yLabels; i++) {
			yLabelWidth = Math.max(yLabelWidth, paint.measureText(format(labelValue(yAxisMin, yAxisMax, i, yLabels))));
		}
		if (yLabels > 0) {
			left += yLabelWidth + labelsTextSize / 2;
		}

		if (applyBackgroundColor) {
			paint.setColor(backgroundColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(left, top, right, bottom, paint);
		}

		// numeric y labels, with the grid lines across at the same heights
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < yLabels; i++) {
			double value = labelValue(yAxisMin, yAxisMax, i, yLabels);
			float y = toY(value, top, bottom);
			paint.setColor(yLabelsColor);
			canvas.drawText(format(value), left - labelsTextSize / 2, y + labelsTextSize / 3, paint);
			if (showGridX) {
				paint.setColor(GRID_COLOR);
				paint.setStrokeWidth(1);
				canvas.drawLine(left, y, right, y, paint);
			}
		}

		// numeric and text x labels
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(xLabelsColor);
		float xLabelBaseline = bottom + labelsTextSize * 1.25f;
		for (int i = 0; i < xLabels; i++) {
			double value = labelValue(xAxisMin, xAxisMax, i, xLabels);
			canvas.drawText(format(value), toX(value, left, right), xLabelBaseline, paint);
		}
		for (int i = 0; i < xTextLabels.size(); i++) {
			double x = xTextLabelPositions.get(i);
			if (x >= Math.min(xAxisMin, xAxisMax) && x <= Math.max(xAxisMin, xAxisMax)) {
				canvas.drawText(xTextLabels.get(i), toX(x, left, right), xLabelBaseline, paint);
			}
		}

		if (showAxes) {
			paint.setColor(axesColor);
			paint.setStrokeWidth(1);
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);
		}

		// titles
		paint.setColor(labelsColor);
		if (chartTitle.length() > 0) {
			paint.setTextSize(CHART_TITLE_TEXT_SIZE);
			canvas.drawText(chartTitle, width / 2f, margins[0] + CHART_TITLE_TEXT_SIZE, paint);
		}
		paint.setTextSize(axisTitleTextSize);
		if (xTitle.length() > 0) {
			float baseline = bottom + axisTitleTextSize * 1.25f;
			if (xLabels > 0 || !xTextLabels.isEmpty()) {
				baseline += labelsTextSize * 1.5f;
			}
			canvas.drawText(xTitle, (left + right) / 2, baseline, paint);
		}
		if (yTitle.length() > 0) {
			float x = margins[1] + axisTitleTextSize;
			float y = (top + bottom) / 2;
			canvas.save();
			canvas.rotate(-90, x, y);
			canvas.drawText(yTitle, x, y, paint);
			canvas.restore();
		}

		// the series, each with its renderer, clipped to the plot area
		int count = Math.min(dataset.getSeriesCount(), seriesRenderers.size());
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < count; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			XYSeriesRenderer renderer = seriesRenderers.get(i);
			paint.setColor(renderer.color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(renderer.lineWidth);
			Path path = new Path();
			for (int j = 0; j < series.getItemCount(); j++) {
				float x = toX(series.getX(j), left, right);
				float y = toY(series.getY(j), top, bottom);
				if (j == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			canvas.drawPath(path, paint);
			if (renderer.pointStyle == PointStyle.POINT) {
				paint.setStrokeWidth(renderer.pointStrokeWidth);
				paint.setStrokeCap(Paint.Cap.ROUND);
				for (int j = 0; j < series.getItemCount(); j++) {
					canvas.drawPoint(toX(series.getX(j), left, right), toY(series.getY(j), top, bottom), paint);
				}
				paint.setStrokeCap(Paint.Cap.BUTT);
			}
		}
		canvas.restore();

		// legend: a short line in the series colour, then its title
		if (showLegend) {
			paint.setTextSize(labelsTextSize);
			paint.setTextAlign(Paint.Align.LEFT);
			float x = left;
			float y = height - margins[2] - labelsTextSize / 2;
			for (int i = 0; i < count; i++) {
				XYSeriesRenderer renderer = seriesRenderers.get(i);
				paint.setColor(renderer.color);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(renderer.lineWidth);
				canvas.drawLine(x, y - labelsTextSize / 3, x + labelsTextSize * 2, y - labelsTextSize / 3, paint);
				x += labelsTextSize * 2.5f;
				paint.setStyle(Paint.Style.FILL);
				String title = dataset.getSeriesAt(i).getTitle();
				canvas.drawText(title, x, y, paint);
				x += paint.measureText(title) + labelsTextSize * 2;
			}
		}
	}

	private float toX(double x, float left, float right) {
		return (float) (left + (x - xAxisMin) / span(xAxisMin, xAxisMax) * (right - left));
	}

	private float toY(double y, float top, float bottom) {
		return (float) (bottom - (y - yAxisMin) / span(yAxisMin, yAxisMax) * (bottom - top));
	}

	private static double span(double min, double max) {
		return max == min ? 1 : max - min;
	}

	/** The i-th of count labels spread evenly from min to max, both ends included. */
	private static double labelValue(double min, double max, int i, int count) {
		return count == 1 ? min : min + (max - min) * i / (count - 1);
	}

	private static String format(double value) {
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(Math.round(value * 100) / 100.0);
	}
}
