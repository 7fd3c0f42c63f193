// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	private final String title;
	private final int scaleNumber;
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title, int scaleNumber) {
		this.title = title;
		this.scaleNumber = scaleNumber;
	}

	public synchronized void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	@Override
	public synchronized String toString() {
		StringBuilder texte = new StringBuilder("[" + title + " (echelle " + scaleNumber + "):");
		for (double[] point : points)
			texte.append(" (").append(point[0]).append(";").append(point[1]).append(")");
		return texte.append("]").toString();
	}
}
