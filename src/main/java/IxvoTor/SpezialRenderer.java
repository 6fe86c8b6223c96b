/*
 * A category renderer that draws nothing. For each item JFreeChart asks it to draw, it prints the
 * item's row key and the data area's height and width to standard output.
 */
package IxvoTor;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.PublicCloneable;

public class SpezialRenderer extends AbstractCategoryItemRenderer implements
		Cloneable, PublicCloneable, Serializable {

	/**
	 * Only subclasses and classes in this package can create it. The flag sets whether chart
	 * entities, used for tooltips and mouse events, are made by default.
	 */
	protected SpezialRenderer(boolean saveEntities) {
		super();
		setBaseCreateEntities(saveEntities);
	}

	@Override
	public void drawItem(Graphics2D g2, CategoryItemRendererState state,
			Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
			ValueAxis rangeAxis, CategoryDataset dataset, int row, int column,
			int pass) {
		
		System.out.println("==>" + dataset.getRowKey(row));
		System.out.println("==>" + dataArea.getHeight());
		System.out.println("==> " + dataArea.getWidth());
	}
}
