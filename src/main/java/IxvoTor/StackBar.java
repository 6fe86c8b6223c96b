/*
 * Builds a stacked bar chart with one category and three fixed series, then shows it in a Swing
 * dialog. main gets the dataset from createDataset and hands it to createChart, which sets the
 * series colours and the plot styling. main then sets the chart and plot backgrounds itself, so
 * its colour replaces the one set in createChart. It also moves the legend to the right and wraps
 * the chart in a 500x500 dialog.
 */
package IxvoTor;

import java.awt.BasicStroke;
import java.awt.Color;

import javax.swing.JDialog;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.VerticalAlignment;

class StackBar {
	public CategoryDataset createDataset() {

		// Each row is one series and each column is one category, so the three one-value rows
		// stack in a single bar that is 300 + 50 + 20 = 370 high.
		double[][] data = new double[][] {{300.0}, 
				                          {50.0},
				                          {20.0}};
		String[] achsen = {"Jahresverbrauch"};
		String[] leg = {"Tarif 1", "Tarif 2", "Tarif 3"};
		
		// The data needs as many rows as leg has entries (three) and as many columns as achsen has
		// entries (one).
		return DatasetUtilities.createCategoryDataset(leg, achsen, data);

	}

	public JFreeChart createChart(CategoryDataset dataset) {
		// Title and both axis labels are null; the flags turn on the legend and tooltips and turn
		// off URLs.
		JFreeChart chart = ChartFactory.createStackedBarChart(null,null,
				null, dataset, PlotOrientation.VERTICAL, true, true, false);
	    chart.setBackgroundPaint(new Color(249, 231, 236));
		CategoryPlot plot = chart.getCategoryPlot();
		// Series indexes follow the row order of the data, so index 0 is "Tarif 1" with value 300.
		plot.getRenderer().setSeriesPaint(0, new Color(237,100,202));
		plot.getRenderer().setSeriesPaint(1, new Color(1,207,38));
		plot.getRenderer().setSeriesPaint(2, new Color(24,24,24));
		plot.setDomainGridlineStroke(new BasicStroke(2.0f));
        plot.setOutlinePaint(new Color(137,138,140));

		return chart;

	}

	public static void main(String[] args) {

		StackBar sb = new StackBar();
		CategoryDataset dataset = sb.createDataset();
		JFreeChart chart = sb.createChart(dataset);
		Plot plot       = chart.getPlot();
		chart.setBackgroundPaint(new Color(238,238,250));
		plot.setBackgroundPaint(new Color(238,238,250));
        chart.setBorderPaint(new Color(137,138,140));
	    // getLegend returns a legend here only because createChart asked for one with the legend
	    // flag set to true.
	    chart.getLegend().setPosition(RectangleEdge.RIGHT);
	    chart.getLegend().setVerticalAlignment(VerticalAlignment.CENTER);
	    chart.getLegend().setBackgroundPaint(new Color(238,238,250));
	    chart.getLegend().setBorder(BlockBorder.NONE);

		ChartPanel chartPanel = new ChartPanel(chart);
		JDialog d = new JDialog();
		d.add(chartPanel);
		d.setSize(500, 500);
		d.setVisible(true);
	}
}
