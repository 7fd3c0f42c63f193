// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine.renderer;

/**
 * The settings shared by both charts. Only the title is kept: it names the chart in text.
 */
public class DefaultRenderer {

	private String chartTitle = "";

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
	}

	public void setChartTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
	}

	public void setLegendTextSize(float size) {
	}

	public void setApplyBackgroundColor(boolean apply) {
	}

	public void setBackgroundColor(int color) {
	}

	public void setShowGrid(boolean show) {
	}
}
