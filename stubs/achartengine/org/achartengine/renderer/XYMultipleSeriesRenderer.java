// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

	public XYMultipleSeriesRenderer(int scaleNumber) {
	}

	public void setGridColor(int color) {
	}

	public void setXAxisMin(double min) {
	}

	public void setXAxisMax(double max) {
	}

	public void setXAxisMin(double min, int scale) {
	}

	public void setXAxisMax(double max, int scale) {
	}

	public void setXTitle(String title) {
	}

	public void setYTitle(String title, int scale) {
	}

	public void setYAxisMin(double min, int scale) {
	}

	public void setYAxisMax(double max, int scale) {
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setYAxisAlign(Align align, int scale) {
	}

	public void setYLabelsAlign(Align align, int scale) {
	}

	public void setAxisTitleTextSize(float size) {
	}

	public void setPointSize(float size) {
	}
}
