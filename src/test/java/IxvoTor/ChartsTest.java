/*
 * Starts each chart program through its main and checks the chart it shows, using invokeAndWait or
 * onEdt so that Swing and chart state are read on the event thread. shown() finds the ChartPanel
 * in the first showing window, and close() disposes all windows so the next program's panel is the
 * one found. The legend test renders the panel first because the entity areas it clicks exist only
 * after painting. The Gantt test renders off screen to compare bar edges with task dates.
 * printsThreeTimes swaps System.out and the default time zone and restores both.
 */
package IxvoTor;

import static de.zalderen.bapfinder.components.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.gantt.XYTaskDataset;
import org.jfree.data.time.TimePeriod;
import org.jfree.ui.RectangleEdge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts each chart program through its main (TestTime only through its constructor, as main
 * exits) and checks the chart it shows, on the event thread.
 */
class ChartsTest {

	@AfterEach
	void close() throws Exception {
		// Also called between programs inside charts(); without it shown() could return a panel
		// from an earlier window.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/**
	 * find is run twice for the matching window, which is harmless since the tree does not change
	 * between calls.
	 */
	private static ChartPanel shown() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && find(w) != null)
				return find(w);
		return null;
	}

	/**
	 * Depth-first search that returns the first ChartPanel in component order, or null.
	 */
	private static ChartPanel find(Component c) {
		if (c instanceof ChartPanel)
			return (ChartPanel) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				if (find(k) != null)
					return find(k);
		return null;
	}

	@Test
	void charts() throws Exception {
		AufbauStackBar.main(null);
		SwingUtilities.invokeAndWait(() -> {
			CategoryPlot plot = shown().getChart().getCategoryPlot();
			assertEquals(5, plot.getDataset().getRowCount());
			// DateFormat.equals compares the pattern and symbols, so this checks the axis uses the
			// default medium time format.
			assertEquals(DateFormat.getTimeInstance(DateFormat.MEDIUM), ((DateAxis) plot.getRangeAxis()).getDateFormatOverride());
		});
		close();
		AufbauStackTeil2.main(null);
		assertEquals(4, (int) onEdt(() -> shown().getChart().getCategoryPlot().getDataset().getRowCount()));
		close();
		BarChartDemo3.main(null);
		assertEquals(5, (int) onEdt(() -> shown().getChart().getCategoryPlot().getDataset().getColumnCount()));
		close();
		StackBar.main(null);
		SwingUtilities.invokeAndWait(() -> {
			// StackBar must show its chart inside a JDialog, not a frame.
			assertTrue(SwingUtilities.getWindowAncestor(shown()) instanceof JDialog);
			assertEquals(RectangleEdge.RIGHT, shown().getChart().getLegend().getPosition());
		});
		close();
		GlassPaneChart.main(null);
		SwingUtilities.invokeAndWait(() -> {
			// The chart panel sits in a glass component, which must be the first child of a
			// GlassPane1.
			JComponent glass = (JComponent) shown().getParent();
			assertTrue(glass.getParent() instanceof GlassPane1 && glass.getParent().getComponent(0) == glass);
			glass.paintImmediately(glass.getVisibleRect());
			// Painting twice catches code that adds a button on each paint: the count must stay at
			// 2.
			glass.paintImmediately(glass.getVisibleRect());
			assertEquals(2, glass.getComponentCount(), "the chart and one button, however often it paints");
		});
	}

	@Test
	void legendClickRecoloursSeries2() throws Exception {
		BarChart3DDemo1_1.main(null);
		ChartPanel panel = onEdt(ChartsTest::shown);
		// the legend item's area is found first: the click redraws the chart, which rebuilds the entity list
		Rectangle r = onEdt(() -> {
			// Painting fills the rendering info's entity collection; before it there are no legend
			// areas to look up.
			panel.paintImmediately(panel.getBounds());
			for (Object e : panel.getChartRenderingInfo().getEntityCollection().getEntities())
				if (e instanceof LegendItemEntity && ((LegendItemEntity) e).getSeriesKey().equals("Series 1"))
					return ((ChartEntity) e).getArea().getBounds();
			return null;
		});
		assertNotNull(r, "legend item Series 1");
		// A click at the centre of the legend item's bounds, with click count 1 and button 1.
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED,
				0, 0, (int) r.getCenterX(), (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1)));
		// The click on legend key "Series 1" must recolour the renderer's series at index 1 to
		// grey 55,55,55.
		assertEquals(new Color(55, 55, 55), onEdt(() -> panel.getChart().getCategoryPlot().getRenderer().getSeriesPaint(1)));
	}

	@Test
	void ganttBarOverTaskDates() throws Exception {
		GanttDemo1.main(null);
		SwingUtilities.invokeAndWait(() -> {
			ChartPanel panel = shown();
			ChartRenderingInfo info = new ChartRenderingInfo();
			// Rendering to a 500x270 image fills info with the data area and item entities
			// regardless of the window's size.
			panel.getChart().createBufferedImage(500, 270, info);
			XYPlot plot = panel.getChart().getXYPlot();
			XYTaskDataset data = (XYTaskDataset) plot.getDataset();
			Rectangle2D area = info.getPlotInfo().getDataArea();
			Rectangle2D bar = null;
			// Keeps the last XYItemEntity; the assertions below compare it with the first task of
			// series 0.
			for (Object e : info.getEntityCollection().getEntities())
				if (e instanceof XYItemEntity)
					bar = ((XYItemEntity) e).getArea().getBounds2D();
			TimePeriod task = data.getTasks().getSeries(0).get(0).getDuration();
			// Each bar edge must lie within 1 pixel of the task's start or end converted through
			// the domain axis.
			assertEquals(plot.getDomainAxis().valueToJava2D(task.getStart().getTime(), area, RectangleEdge.BOTTOM), bar.getMinX(), 1);
			assertEquals(plot.getDomainAxis().valueToJava2D(task.getEnd().getTime(), area, RectangleEdge.BOTTOM), bar.getMaxX(), 1);
			assertTrue(bar.getHeight() > area.getHeight() / 2);
		});
	}

	@Test
	void printsThreeTimes() {
		PrintStream out = System.out;
		TimeZone zone = TimeZone.getDefault();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// UTC makes the first two printed times fixed, whatever zone the machine uses.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			new TestTime();
		} finally {
			System.setOut(out);
			TimeZone.setDefault(zone);
		}
		String[] lines = buf.toString().split("\\R");
		assertEquals(3, lines.length);
		assertEquals("RUECKGABE: 18.11.2009 13:51:49 Uhr", lines[0]);
		assertEquals("Rueckgabe: 02.01.1970 00:00:00 Uhr", lines[1]);
		// The third line shows the current time, so only its format and a year of 20xx are
		// checked.
		assertTrue(lines[2].matches("Rueckgabe: \\d\\d\\.\\d\\d\\.20\\d\\d \\d\\d:\\d\\d:\\d\\d Uhr"), lines[2]);
	}
}
