/*
 * Draws task data on an XY plot with a date domain axis, a numeric range axis and an
 * XYBarRendererSpezial renderer. Both dataset builders make the same single series "Offen",
 * holding one task with two subtasks. createDataset2 wraps that series in an XYTaskDataset for the
 * XY plot, while createDataset returns the TaskSeriesCollection as an IntervalCategoryDataset. The
 * constructor builds the XY dataset, the axes, the renderer, the plot and the chart in that order,
 * then sets the chart panel as content. main packs, centres and shows the frame.
 */
package IxvoTor;

import java.awt.Dimension;
import java.util.Calendar;
import java.util.Date;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.gantt.XYTaskDataset;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

/**
 * A demo showing task data in an XY plot drawn by a custom renderer.
 */
public class GanttDemo1 extends ApplicationFrame {

    /**
     * Creates a new demo instance.
     * <P>
     * @param title the frame title.
     */
    public GanttDemo1(final String title) {      
    	super(title);
    	createDataset();
    	
    	XYTaskDataset ts2 = createDataset2();
        
        final XYBarRendererSpezial renderer = new XYBarRendererSpezial(true);
       
        final DateAxis domainAxis = new DateAxis("Date");
        final ValueAxis rangeAxis = new NumberAxis("Value");
        
        renderer.getPlot();
        
		// Transposed, XYTaskDataset gives each task's time as x and its series index as y. So the
		// domain axis is a date axis and the range axis is numeric.
		ts2.setTransposed(true);
		// The plot ties the transposed dataset to the date axis as domain and the number axis as
		// range, and hands the drawing to the renderer.
		final XYPlot plot = new XYPlot(ts2, domainAxis, rangeAxis, renderer);
		

        final JFreeChart chart = new JFreeChart("Test2 andererer renderer", plot);
        
        
    	final ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(500, 270));
		this.setContentPane(chartPanel);        
       
    }
    
    
    
   
    
    
    /**
     * sub1 starts where offen ends and sub2 starts where sub1 ends, so the count printed below is
     * 2.
     */
    public static XYTaskDataset createDataset2() {
    	
    	System.out.println("TEST XY");
    	
        final TaskSeries s1 = new TaskSeries("Offen");
        final TaskSeries s2 = new TaskSeries("Geschlossen");
        
        final TaskSeriesCollection tc2 = new TaskSeriesCollection();
        
        
        
        final Task offen = new Task(
        		"offen",new SimpleTimePeriod(date(1, 3, 2001), date(3, 3, 2001)));
        
        final Task sub1 =new Task(
        		"sub1",new SimpleTimePeriod(date(3, 3, 2001), date(5, 3, 2001)));
        final Task sub2 = new Task(
        		"sub2",new SimpleTimePeriod(date(5, 3, 2001), date(8, 3, 2001)));
     
        
        offen.addSubtask(sub1);
        offen.addSubtask(sub2);
        
        System.out.println("offen==> "+offen.getSubtaskCount());
        
        // Only s1 goes into the collection, so the wrapped dataset has one series holding one
        // task.
        s1.add(offen);      
        
        tc2.add(s1);
        
        final XYTaskDataset ts2 = new XYTaskDataset(tc2);
        
        return ts2;
      
    }
    
    /**
     * Builds the same task tree as createDataset2, but returns the bare TaskSeriesCollection,
     * which serves as an IntervalCategoryDataset.
     */
    public static IntervalCategoryDataset createDataset() {
        final TaskSeries s1 = new TaskSeries("Offen");
        final TaskSeries s2 = new TaskSeries("Geschlossen");
        
        final TaskSeriesCollection tc = new TaskSeriesCollection();
        
        final Task offen = new Task(
        		"offen",new SimpleTimePeriod(date(1, 3, 2001), date(3, 3, 2001)));
        
        final Task sub1 =new Task(
        		"sub1",new SimpleTimePeriod(date(3, 3, 2001), date(5, 3, 2001)));
        final Task sub2 = new Task(
        		"sub2",new SimpleTimePeriod(date(5, 3, 2001), date(8, 3, 2001)));
     
        
        offen.addSubtask(sub1);
        offen.addSubtask(sub2);
        
        System.out.println("offen==> "+offen.getSubtaskCount());
        
        s1.add(offen);      
        
        tc.add(s1);
      
        
      
        return tc;
      
    }
    
    /**
     * Calendar counts months from zero, so month 3 gives the fourth month of the year. Only year,
     * month and day are set. Hour, minute, second and millisecond keep the current time's values,
     * so each call can return a different time of day.
     */
    private static Date date(final int day, final int month, final int year) {
        final Calendar calendar = Calendar.getInstance();
        
        calendar.set(year, month, day);
        final Date result = calendar.getTime();
        return result;
    }

    /**
     * Creates a chart.
     * <P>
     * @param dataset  the dataset.
     * <P>
     * @return A chart.
     */
    private JFreeChart createChart(final IntervalCategoryDataset dataset) {
        
        final JFreeChart chart = ChartFactory.createGanttChart(
            "Gantt Chart Demo",    // chart title
            "Task",                // domain axis label
            "Date",                // range axis label
            dataset,               // data
            true,                  // include legend
            true,                  // tooltips
            false                  // urls
        );
        
        
        return chart;        
    }    
    
    /**
     * Starting point for running the demo.
     *
     * @param args  ignored.
     */
    public static void main(final String[] args) {
        
        // The frame is packed to the chart panel's preferred size before it is centred, so
        // centring uses the final size.
        final GanttDemo1 demo = new GanttDemo1("Gantt Chart Demo 1");
        demo.pack();
        RefineryUtilities.centerFrameOnScreen(demo);
        demo.setVisible(true);
        
    }

}
