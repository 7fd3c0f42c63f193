// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.renderer.DefaultRenderer;

/**
 * Keeps the dataset and the renderer that it was made with; repaint() invalidates it.
 */
public class GraphicalView extends View {

	private final Object dataset;
	private final DefaultRenderer renderer;

	GraphicalView(Context context, Object dataset, DefaultRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	/** The chart's title and each series' values. */
	@Override
	public String toString() {
		return renderer.getChartTitle() + " " + dataset;
	}
}
