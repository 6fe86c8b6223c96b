package de.zalderen.bapfinder.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Diese Klasse ist ein einfacher horizontaler Verlauf als Komponente.
 * 
 * @see JWizardHeader
 */
public class JGradient extends JComponent {

  private static final long serialVersionUID = 1L;
  
  /*
   * Diese Variable enthält die Farbe des Verlaufs von der gezeichnet wird.
   */
  private Color fromColor = new Color(216, 228, 248);
  /*
   * Diese Variable enthält die Farbe des Verlaufs zu der gezeichnet wird.
   */
  private Color toColor = Color.WHITE;
  
  /**
   * Dieser Konstruktor initialisiert den Verlauf mit einer Preferred-Size
   * von 100*10 Pixeln.
   */
  public JGradient() {
    this.setPreferredSize(new Dimension(100, 10));
    this.setEnabled(false);
  }
  
  /**
   * Diese Methode zeichnet den Verlauf in den aktuellen Zeichenbereich. Um den
   * Verlauf neu zu zeichnen sollte statdessen die Methode
   * {@link JGradient#repaint} benutzt werden. 
   */
  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D)g;
    // Intialisierung des Verlaufs
    GradientPaint gradient = new GradientPaint(0.0f, 0.0f, fromColor, this.getWidth(), 0.0f, toColor, false);
    // Zeichnen des Verlaufs
    g2.setPaint(gradient);
    // Fills only the clip area, so a partial repaint touches just the dirty region. The gradient
    // is anchored to component coordinates, so partial fills still line up.
    g2.fill(g.getClip());
  }
  
  /**
   * Diese Methode gibt diejenige Farbe zurück die als Quelle für den Verlauf dient.
   * 
   * @return Quellfarbe
   * @see JGradient#setFromColor
   */
  public Color getFromColor() {
    return fromColor;
  }
  
  /**
   * Mit dieser Methode kann diejenige Farbe gesetzt werden die als Quelle für
   * den Verlauf dient. Dabei wird der Verlauf automatisch neu gezeichnet.
   * 
   * @param fromColor Quellfarbe für den Verlauf
   * @see JGradient#getFromColor
   */
  public void setFromColor(Color fromColor) {
    this.fromColor = fromColor;
    // repaint() only schedules a repaint. The new colour appears on the next paint pass.
    repaint();
  }

  /**
   * Diese Methode gibt diejenige Farbe zurück die als Ziel für den hier erstellen
   * Verlauf dient.
   * 
   * @return Zielfarbe
   * @see JGradient#setToColor
   * @see JGradient#getFromColor
   */
  public Color getToColor() {
    return toColor;
  }

  /**
   * Mit dieser Methode kann diejenige Farbe gesetzt werden die als Ziel für den
   * erstellten Verlauf dient. Dabei wird der Verlauf automatisch neu gezeichnet.
   * 
   * @param toColor Zielfarbe
   * @see JGradient#getToColor
   * @see JGradient#setFromColor
   */
  public void setToColor(Color toColor) {
    this.toColor = toColor;
    repaint();
  }
  
}
