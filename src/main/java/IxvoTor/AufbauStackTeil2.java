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

public class AufbauStackTeil2 extends ApplicationFrame {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so addObjekte writes into the dataset of the frame constructed last.
	 */
	private static DefaultCategoryDataset categoryDataset;
	
	public AufbauStackTeil2(String title) {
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
		
		// Common base for all bars, the same value as the row key of the second entry added below.
		final long base = 1258552335024l;
		
		renderer.setBase(base);
		// Without entities, tooltips and mouse clicks find no bar items.
		renderer.setBaseCreateEntities(false);
		
		final DateAxis dateAxis = new DateAxis("Date");
		
		// Tick labels are times of day only, in medium style and the default locale.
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
		
		final AufbauStackTeil2 aufbau = new AufbauStackTeil2("Scheibchenweise");	
		
		aufbau.pack();
		
		RefineryUtilities.centerFrameOnScreen(aufbau);	
		
		aufbau.setVisible(true);
		
		// Values are added after the frame is shown, so the open chart updates.
		aufbau.addObjekte();
	}
	
	private void addObjekte() {
		// One-second pause before each entry and after the last one. An interrupt ends a pause
		// early.
		// Each value is added on the event thread, which paints the chart from the dataset.
		try {Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		// The first four entries are the same as in AufbauStackBar.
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
		
	}
	
}
