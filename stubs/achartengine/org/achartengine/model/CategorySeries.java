// Stand-in for the AChartEngine chart library (not served by any registry): only the members
// that Gauge and Monitor call. It draws nothing; the view says in text what it holds.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

	private final String title;
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public synchronized void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	public synchronized void set(int index, String category, double value) {
		categories.set(index, category);
		values.set(index, value);
	}

	@Override
	public synchronized String toString() {
		StringBuilder texte = new StringBuilder("[" + title + ":");
		for (int i = 0; i < values.size(); i++)
			texte.append(" ").append(categories.get(i)).append("=").append(values.get(i));
		return texte.append("]").toString();
	}
}
