package IxvoTor;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class GlassPane1 extends JComponent {

	private JPanel contentPanel = new JPanel(); // Zeichenfläche im Hintergrund
	private Component glassPanel = new JPanel() ; // Zeichenfläche im Vordergrund
	
	/**
	 * Stays false while this component's own layout and children are set. Once true, setLayout,
	 * add and remove go to contentPanel instead.
	 */
	boolean m_isContentPaneInteract = false;
	
	private OverlayLayout m_layout = new OverlayLayout (this);

	public GlassPane1(){
	
        m_isContentPaneInteract = false;
		setLayout(m_layout);

		// The child at index 0 is painted last, so the glass panel lies over the content.
		add(glassPanel,0);  //das Panel im Vordergrund (Zeichenfläche)
		add(contentPanel,1); //das Panel im Hintergrund	(Zeichenfläche)	

		glassPanel.setVisible(false); //das Panel im Vordergrund wird unsichtbar gemacht

		m_isContentPaneInteract = true; //ab hier könne Objekte hinzugefügt werden, die Layoutbar sind
	}
	
	
    public void setLayout(final LayoutManager mgr) {
    	
        synchronized(this) {
            if (m_isContentPaneInteract)
            	contentPanel.setLayout(mgr);
            else
                super.setLayout(mgr);
        }
    }
    /**
     * The two panels overlap, so Swing must not assume the children can be painted without regard
     * to each other.
     */
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }
    protected void addImpl(Component c, Object constraints, int index) {
        synchronized(this) {
            if (m_isContentPaneInteract)
                contentPanel.add(c,constraints,index);
            else
                super.addImpl(c,constraints,index);
        }
    }
	public void setGlassPane(Component glass) {
        synchronized(this) {
            // A null argument is rejected before the flag or any child changes.
            if (glass==null)
                throw new NullPointerException("glassPane cannot be set to null.");

            // Cleared so that remove and add below act on this component and not on contentPanel.
            // It is set back at the end.
            m_isContentPaneInteract =false;
            if (glassPanel != null)
                remove(glassPanel);
            
            glass.setVisible(true);
            // Index 0 keeps the new glass component in front of the content.
            add(glass,0);
            glassPanel = glass;
            m_isContentPaneInteract = true;
        }
    }
    public void remove(Component comp) {
        synchronized(this) {
            if (m_isContentPaneInteract)
                contentPanel.remove(comp);
            else
                super.remove(comp);
        }
    }
}
