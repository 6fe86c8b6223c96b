package de.zalderen.bapfinder.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Diese Klasse zeigt ein Bild als Komponente an. Die Komponente nimmt dabei die
 * Größe des Bildes an.
 * 
 * @see JWizardHeader
 */
public class JImage extends JComponent {

  private static final long serialVersionUID = 1L;
  
  /**
   * In dieser Variablen wird das angezeigte Bild gespeichert.
   */
  private Image image;
  
  /**
   * Diese Methode gibt das angezeigte Bild zurück.
   * 
   * @return Das Bild oder null, wenn keines gesetzt ist
   */
  public Image getImage() {
    return image;
  }
  
  /**
   * Mit dieser Methode wird das anzuzeigende Bild gesetzt. Die Komponente nimmt
   * die Größe des Bildes an (0*0 ohne Bild).
   * 
   * @param image Das anzuzeigende Bild
   */
  public void setImage(Image image) {
    this.image = image;
    Dimension size = (image == null) ? new Dimension(0, 0) : new Dimension(image.getWidth(null), image.getHeight(null));
    setPreferredSize(size);
    setSize(size);
    repaint();
  }
  
  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (image != null) {
      g.drawImage(image, 0, 0, this);
    }
  }
}
