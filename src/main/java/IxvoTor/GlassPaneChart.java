/*
 * Shows a stacked bar chart and a button on a translucent yellow panel laid over a GlassPane1,
 * whose back layer holds a second button. main first builds the front panel and fills it with the
 * chart panel from createDataset and createChart. It then sets up the GlassPane1: after its
 * constructor, setLayout and add go to its back content panel, while setGlassPane puts the yellow
 * panel visible in front. The frame shows the GlassPane1 in its centre and ends the program when
 * closed.
 */
package IxvoTor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;

public class GlassPaneChart extends JPanel {

		
	public static void main(String[] args){
		
		JPanel glass = new JPanel() {


			// Fills the whole panel with yellow at 0.2 alpha, blended over what lies behind. The
			// chart panel and button inside are painted on top afterwards.
			protected void paintComponent(Graphics g) {


				System.out.println("paintComponent" );
			


				Graphics2D g2 = (Graphics2D) g;

				AlphaComposite composite = AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.2f);  //80% durchsichtig
				g2.setComposite(composite);   
				g2.setColor(Color.YELLOW);
				g2.fillRect(0, 0, this.getSize().width, this.getSize().height);
	
			}
		};
		
		// Because it is not opaque, Swing paints what lies behind it first, which lets the back
		// layer show through the yellow.
		glass.setOpaque(false); // hat also keinen Hintergrund 

        CategoryDataset dataset = createDataset();
    
         JFreeChart chart = createChart(dataset);

         ChartPanel chartPanel = new ChartPanel(chart);
         
         // The front panel keeps JPanel's default FlowLayout, so the chart panel and the button
         // sit side by side at their preferred sizes.
         glass.add(chartPanel);
         JButton test = new JButton("noch ein Test");
         glass.add(test);
		
		GlassPane1 overlay = new GlassPane1();
		
		// GlassPane1 routes this call and the add below to its back content panel.
		overlay.setLayout(new BorderLayout());
		
		JButton button = new JButton("Button");
		button.setSize(500, 500);
		button.setMinimumSize(new Dimension(500, 500));
		
		overlay.add(button, BorderLayout.SOUTH);
		
		// Replaces the hidden front panel made in GlassPane1's constructor and shows glass on top
		// of the back layer.
		overlay.setGlassPane(glass);
		JFrame f = new JFrame();	
		
		f.setSize(800, 800);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setLayout(new BorderLayout());
	
		f.add(overlay,BorderLayout.CENTER);
		

		f.setVisible(true);

	}
	public static CategoryDataset createDataset() {



        double [] [] data =

            new double[] [] {

            new double [] {300},
            new double [] {50},
            new double [] {20}
            };
          String	[] achsen =	new String[]{"Jahresverbrauch"};
        
          // leg names the three series and achsen the single category, so the bars stack in one
          // column to 300 + 50 + 20 = 370.
          String	[] leg =	new String[]{"Tarif 1", "Tarif 2","Tarif 3"};
                // create the dataset...
                CategoryDataset dataset =
                DatasetUtilities.createCategoryDataset(
                 
                leg,achsen,

                    data
                
                );

        return dataset;

    }

	public static JFreeChart createChart(CategoryDataset dataset) {

        // The null title and axis labels leave the chart without a title and the axes unlabelled.
        JFreeChart chart	= ChartFactory.createStackedBarChart(
        		null, null, null,
        
              dataset,

              PlotOrientation.VERTICAL,

              true, true, false
        
        );

        chart.setBackgroundPaint( new Color(249, 231, 236));
        // get a reference to the plot for further customisation...

        CategoryPlot plot = chart.getCategoryPlot();

                 // The indices follow the series order: 0 is "Tarif 1", 1 is "Tarif 2" and 2 is
                 // "Tarif 3".
                 plot.getRenderer().setSeriesPaint(0,new Color(237, 100, 202));
                 plot.getRenderer().setSeriesPaint(1,new Color(1, 207, 38));
                 plot.getRenderer().setSeriesPaint(2,new Color(24, 24, 24));
                                 
                 plot.setDomainGridlineStroke(new BasicStroke(2.0f));
               
                 plot.setOutlinePaint(new Color(137, 138, 140));
                
                 return chart;

         
}

}
