// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine.chart;

public enum PointStyle {
	SQUARE, DIAMOND
}
