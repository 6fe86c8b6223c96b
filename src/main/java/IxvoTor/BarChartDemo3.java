/*
 * Shows one series of five values as a vertical bar chart in a frame. All of it is built in the
 * constructor, and main only sizes and shows the frame.
 */
package IxvoTor;

import java.awt.Dimension;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.ApplicationFrame;

public class BarChartDemo3 extends ApplicationFrame {

  public BarChartDemo3(final String title) {
    super(title);
    // One row makes one series, "Series 1", and its five columns become the categories "C1" to
    // "C5". The value -2 is drawn as a bar below zero.
    final double[][] data = new double[][]{
        new double[]{4d, 12, -2, 3, 6},
    };
    final CategoryDataset dataset = DatasetUtilities.createCategoryDataset(
        "Series ", "C", data);
    final JFreeChart chart = ChartFactory.createBarChart("X", "C", "V", dataset,
        PlotOrientation.VERTICAL, true, true, false);
    final CategoryPlot plot = chart.getCategoryPlot();
    final BarRenderer renderer = (BarRenderer) plot.getRenderer();
    // Bars are at most 4% of the domain axis wide, so the five bars stay narrow in the 300-pixel
    // panel.
    renderer.setMaximumBarWidth(0.04);
    final ChartPanel chartPanel = new ChartPanel(chart);
    chartPanel.setPreferredSize(new Dimension(300, 300));
    setContentPane(chartPanel);
  }

  public static void main(final String[] args) {
    final BarChartDemo3 demo = new BarChartDemo3("Bar Chart Demo 3");
    demo.pack();
    demo.setVisible(true);
  }
}
