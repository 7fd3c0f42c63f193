// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine.renderer;

public class DialRenderer extends DefaultRenderer {

	public enum Type {
		NEEDLE
	}

	public void setMargins(int[] margins) {
	}

	public void setLabelsColor(int color) {
	}

	public void setShowLabels(boolean show) {
	}

	public void setVisualTypes(Type[] types) {
	}

	public void setMinValue(double value) {
	}

	public void setMaxValue(double value) {
	}

	public void setMajorTicksSpacing(double spacing) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setClickEnabled(boolean enabled) {
	}
}
