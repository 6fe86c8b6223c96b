/*
 * Shows three series stacked in two categories as a vertical bar chart and reacts to mouse clicks
 * on the chart panel. The constructor builds the dataset, then the chart and then the panel, and
 * registers the frame as the panel's listener. The chart is kept in a field so the click handler
 * can change its renderer. A click on a legend item prints the series key and the dataset and
 * recolours one series.
 */
package IxvoTor;

import java.awt.Color;
import java.awt.Dimension;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

public class BarChart3DDemo1_1 extends ApplicationFrame  implements
		ChartMouseListener{

	private final ChartPanel chartPanel;

	private final JFreeChart chart;

	public BarChart3DDemo1_1(String title) {
		super(title);
		CategoryDataset dataset = createDataset();
		this.chart = createChart(dataset);
		this.chartPanel = new ChartPanel(this.chart);
		this.chartPanel.setPreferredSize(new Dimension(500, 270));
		setContentPane(chartPanel);
		this.chartPanel.addChartMouseListener(this);
	}

	/**
	 * Each inner array is one series. createCategoryDataset names the rows "Series 1" to "Series
	 * 3" and the columns "Category 1" and "Category 2". So category 1 stacks 10.5 + 4.5 + 8.5 =
	 * 23.5, and category 2 stacks only 0.3.
	 */
	private CategoryDataset createDataset() {
		double[][] data = new double[][] {
				{10.5,0.1},

				{4.5,0.2},

				{8.5,0.0}
		};

		for (int i =0; i<data.length;i++)
		{
			for (int x=0; x<data[i].length;x++)
			{
				System.out.println("i: "+i+" x: "+x+" "+data[i][x]);
			}
		}

		return DatasetUtilities.createCategoryDataset("Series ", "Category ",
				data);
	}

	private JFreeChart createChart(CategoryDataset dataset) {
		JFreeChart chart = ChartFactory.createStackedBarChart(
				"3D StackBarChart Demo",
				"Gesamtverbrauch 2010", "kWh", dataset,
				PlotOrientation.VERTICAL, true, true, false);
		CategoryPlot plot = chart.getCategoryPlot();
		
		ValueAxis rangeAxis = plot.getRangeAxis();
		// 15% of the axis range is left free below and above the bars.
		rangeAxis.setLowerMargin(0.15);
		rangeAxis.setUpperMargin(0.15);
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		// A bar is at most 10% of the domain axis length wide.
		renderer.setMaximumBarWidth(0.1);
		chart.getLegend();
		
		return chart;

	}

	public static void main(String[] args) {

		BarChart3DDemo1_1 demo = new BarChart3DDemo1_1(
				"3D Bar Chart Demo 1");
		demo.pack();
		RefineryUtilities.centerFrameOnScreen(demo);
		demo.setVisible(true);

	}

	@Override
	public void chartMouseClicked(ChartMouseEvent evt) {
		
		// Clicks on bars, axes or the background do nothing.
		if (evt.getEntity() instanceof LegendItemEntity)
		{
			LegendItemEntity lie = (LegendItemEntity)evt.getEntity();

			System.out.println("Key==> "+lie.getSeriesKey());
			Dataset dataset = lie.getDataset();
			System.out.println("==> "+dataset.toString());
			
			DefaultCategoryDataset ds = (DefaultCategoryDataset)dataset;
			CategoryPlot plot = chart.getCategoryPlot();
			
			
			// Always recolours series index 1, which is "Series 2", whichever legend item was
			// clicked. Setting the paint makes the chart redraw.
			plot.getRenderer().setSeriesPaint(1,new Color(55, 55, 55));
			
		
		}

	}

	/**
	 * Required by ChartMouseListener; mouse moves are ignored.
	 */
	@Override
	public void chartMouseMoved(ChartMouseEvent event) {
		
	}

}
