/*
 * Shows a horizontal stacked bar chart whose value axis reads as clock time, then fills it while
 * it is on screen. main builds the frame, shows it, and calls addObjekte from the main thread. The
 * frame's constructor creates the chart panel and, with it, the shared static dataset. addObjekte
 * then queues five values one second apart. Each value is a new series in the single category
 * "Auswertung", so the bars stack end to end in one row and the legend lists the series keys.
 */
package IxvoTor;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

// Klasse die MIT Timer (aufrufen) 
// kleines 2D(ich glaube es ist 2D??) StackedBarChart
// es wird horizontal gezeichnet
// die Zeitachse (werte) werde in der Legende angezeigt
// es werden zur Laufzeit werte ergänzt.

public class AufbauStackBar extends ApplicationFrame {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by createDataset, so it holds the dataset of the most recently built panel. addObjekte
	 * writes to it, so createDemoPanel must have run first.
	 */
	private static DefaultCategoryDataset categoryDataset;
	
	public AufbauStackBar(String title) {
		super(title);
		final JPanel panel = createDemoPanel();
		panel.setPreferredSize(new Dimension(500, 270));
		setContentPane(panel);
	}
	
	private static DefaultCategoryDataset createDataset() {
		categoryDataset = new DefaultCategoryDataset();		
		return categoryDataset;
	}
	
	private static JFreeChart createChart(final DefaultCategoryDataset dataset) {
		final JFreeChart chart = ChartFactory.createStackedBarChart(
		"Scheibchenweise", "Category", "Value", dataset,
		PlotOrientation.HORIZONTAL, true, true, false);
		chart.setBackgroundPaint(Color.white);
		final CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.white);
		final StackedBarRenderer renderer = (StackedBarRenderer) plot
		.getRenderer();
		
		// Bars start from this value instead of zero. The date axis set below reads it as
		// milliseconds, so the first bar begins at the time it gives.
		final long base = 1258552335024l;
		
		renderer.setBase(base);
		// No per-item entities are made, so the bars offer no tooltips or click targets.
		renderer.setBaseCreateEntities(false);
		
		final DateAxis dateAxis = new DateAxis("Date");
		
		// Tick labels show the time of day in the default locale's medium style.
		final DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		
		dateAxis.setDateFormatOverride(format);
		
		plot.setRangeAxis(dateAxis);
		return chart;
	}
	
	public static JPanel createDemoPanel() {
		final JFreeChart chart = createChart(createDataset());
		return new ChartPanel(chart);
	}
	
	public static void main(final String[] args) {	
		
		final AufbauStackBar aufbau = new AufbauStackBar("Scheibchenweise");	
		
		aufbau.pack();
		
		RefineryUtilities.centerFrameOnScreen(aufbau);	
		
		aufbau.setVisible(true);
		
		aufbau.addObjekte();
	}
	
	private void addObjekte() { 	
		
		// Pauses one second before each entry so the bars appear one after another. An interrupt
		// only shortens the pause.
		// Each value is added on the event thread, which paints the chart from the dataset.
		try {Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		// Stacked from the base, this bar ends at base + 25028 and the next one at base + 34105
		// (25028 + 9077). Each distinct string key adds a series; adding again under an existing
		// key would replace that value instead.
		SwingUtilities.invokeLater(() -> this.categoryDataset.addValue(25028l,"1258552309996"  ,"Auswertung"));

		try {Thread.sleep(1000);
		} catch (InterruptedException e) {}

		SwingUtilities.invokeLater(() -> this.categoryDataset.addValue(9077l,"1258552335024"   ,"Auswertung"));

		try {Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		SwingUtilities.invokeLater(() -> this.categoryDataset.addValue(333821l,"1258552344101" ,"Auswertung"));

		try {Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		SwingUtilities.invokeLater(() -> this.categoryDataset.addValue(96645L,"1258552677922"  ,"Auswertung"));

		try {Thread.sleep(1000);
		} catch (InterruptedException e) {}

		SwingUtilities.invokeLater(() -> this.categoryDataset.addValue(8046l,"1258552774567"  ,"Auswertung"));
		
	}
	
}
