// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries serie) {
		series.add(serie);
	}

	@Override
	public String toString() {
		StringBuilder texte = new StringBuilder();
		for (XYSeries serie : series)
			texte.append(serie);
		return texte.toString();
	}
}
