package IxvoTor;

import org.jfree.chart.renderer.xy.XYBarRenderer;

/**
 * Draws each task of an XYTaskDataset as a bar over its start and end and, across, over the y
 * interval (with a transposed dataset the width of its series).
 */
public class XYBarRendererSpezial extends XYBarRenderer {

	private static final long serialVersionUID = 1L;

	public XYBarRendererSpezial(boolean saveEntities) {
		super();
		setUseYInterval(true);
		setBaseCreateEntities(saveEntities);
	}
}
