/*
 * Stand-in for the AChartEngine chart library: how a series marks its points. POINT draws a round
 * dot as wide as the series' point stroke width.
 */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
