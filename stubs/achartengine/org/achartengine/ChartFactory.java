// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DialRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getDialChartView(Context context, CategorySeries dataset, DialRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
