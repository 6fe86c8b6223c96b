/*
 * Category renderer that keeps the line-and-shape drawing and whose only setting is whether item
 * entities are created.
 */
package org.jfree.chart.renderer.category;

import java.io.Serializable;

public class DefaultCategoryItemRenderer
    extends LineAndShapeRenderer
    implements Serializable {

    /** For serialization. */
    private static final long serialVersionUID = -7793786349384231896L;


    public DefaultCategoryItemRenderer(boolean saveEntities) {
        super();
        // The argument decides whether entities are recorded for each item.
        setBaseCreateEntities(saveEntities);
    }

}
