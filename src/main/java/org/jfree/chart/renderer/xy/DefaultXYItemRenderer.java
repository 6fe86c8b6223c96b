/*
 * XY renderer that keeps the line-and-shape drawing and whose constructor only sets entity
 * creation.
 */
package org.jfree.chart.renderer.xy;

import java.io.Serializable;

public class DefaultXYItemRenderer extends XYLineAndShapeRenderer implements Serializable {

	
	static final long serialVersionUID = 3450423530996888074L;
				
	public DefaultXYItemRenderer(boolean saveEntities) {
        super();
        setBaseCreateEntities(saveEntities);
    }

}
