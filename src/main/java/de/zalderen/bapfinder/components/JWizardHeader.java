package de.zalderen.bapfinder.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * Diese Klasse ist ein Header der wie in vielen Vista-Dialogen als Kopf der
 * Dialoge benutzt wird.
 * 
 * @see JGradient
 * @see JImage
 */
public class JWizardHeader extends JComponent {

  private static final long serialVersionUID = 1L;
  
  /**
   * In dieser Variablen wird das demonstrative Icon des Headers gespeichert.
   * 
   * @see JImage
   */
  private JImage wizardImage = new JImage();
  /**
   * Dieses Label enthält den ersten Headertext.
   */
  private JLabel wizardLabel1 = new JLabel();
  /**
   * Dieses Label enthält den zweiten Headertext.
   */
  private JLabel wizardLabel2 = new JLabel();
  /**
   * Dieser Verlauf wird am unteren Rand des Headers gezeichnet um den Übergang
   * zur darauffolgenden und sich vom Header unterscheidenden Komponente anzuzeigen.
   * 
   * @see JGradient
   */
  private JGradient wizardGradient = new JGradient();
  /**
   * Dieses Panel stellt den Header dar in dem sich auch das Icon, die Labels und
   * der Verlauf befinden.
   */
  private JPanel wizardPanel = new JPanel();
  
  /**
   * In dieser Variablen wird gespeichert ob die Textlabels im Header linksbündig
   * oder zentriert angezeigt werden sollen.
   * 
   * @see JWizardHeader#isCenter()
   * @see JWizardHeader#setCenter(boolean)
   */
  private boolean center = false;
  
  /**
   * wizardPanel uses absolute positioning, so every child needs explicit bounds. Label positions
   * and gradient size are set by setWizardLabelBounds and the setBounds/setSize overrides once a
   * width is known.
   */
  public JWizardHeader() {
    // Only the location is set here. The image size comes from JImage.
    wizardImage.setLocation(10, 7);
    wizardLabel1.setBounds(new Rectangle(59, 5, 36, 18));
    wizardLabel1.setHorizontalTextPosition(SwingConstants.TRAILING);
    wizardLabel1.setHorizontalAlignment(SwingConstants.LEFT);
    wizardLabel1.setFont(new Font("Tahoma", Font.BOLD, 11));
    wizardLabel1.setText("JWizardHeader");
    wizardLabel2.setBounds(new Rectangle(84, 25, 11, 14));
    wizardLabel2.setFont(new Font("Tahoma", Font.PLAIN, 11));
    wizardLabel2.setText("JWizardText");
    // The gradient's size is set in setBounds/setSize: 10 pixels high, its top 12 pixels above the
    // bottom edge, and 2 pixels in from each side.
    wizardGradient.setLocation(2, 44);
    wizardPanel.setLayout(null);
    wizardPanel.setBackground(Color.WHITE);
    // Preferred, minimum and maximum heights are all 54, which fixes the height for layout
    // managers that honour them.
    wizardPanel.setPreferredSize(new Dimension(160, 54));
    wizardPanel.setMinimumSize(new Dimension(0, 54));
    wizardPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
    wizardPanel.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
    // Hinzufügen der Komponenten zum Headerpanel
    wizardPanel.add(wizardImage);
    wizardPanel.add(wizardLabel1);
    wizardPanel.add(wizardLabel2);
    wizardPanel.add(wizardGradient);
    setPreferredSize(new Dimension(160, 54));
    setMinimumSize(new Dimension(0, 54));
    setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
    add(wizardPanel);
    validate();
    repaint();
  }
  
  /**
   * Mit dieser Methode kann überprüft werden ob sich die Textlabels mittig im Header
   * befinden.
   * 
   * @return True wenn sie mittig liegen und sonst false.
   * @see JWizardHeader#setCenter
   * @see JWizardHeader#getTextHeader1
   * @see JWizardHeader#getTextHeader2
   */
  public boolean isCenter() {
    return center;
  }

  /**
   * Mit dieser Methode kann gesetzt werden ob sich die Textlabels mittig im Header
   * befinden. Die Einstellung wird bei der nächsten Neubestimmung der Grenzen der
   * Headertexte berücksichtigt.
   * 
   * @param center True wenn sie mittig liegen sollen und sonst false.
   * @see JWizardHeader#isCenter
   * @see JWizardHeader#setTextHeader1
   * @see JWizardHeader#setTextHeader2
   */
  public void setCenter(boolean center) {
    this.center = center;
  }
  
  /**
   * Mit dieser Methode kann die Farbe des Verlaufs am unteren Rand des Headers zur
   * Hintergrundfarbe des Headers zurückgegeben werden. Dabei wird immer die Quellfarbe
   * zurückgegeben.
   * 
   * @return Quellfarbe des Verlaufs
   * @see JWizardHeader#setFromColor
   * @see JGradient#getFromColor
   */
  public Color getFromColor() {
    return wizardGradient.getFromColor();
  }
  
  /**
   * Mit dieser Methode lässt sich die Quellfarbe des Verlaufs setzen der am unteren Rand
   * einen Übergang zur Hintergrundfarbe des Headers darstellt. Um den Verlauf neu zu
   * erstellen wird er neu gezeichnet.
   * 
   * @param fromColor Quellfarbe des Verlaufs
   * @see JWizardHeader#getFromColor
   * @see JGradient#setFromColor
   */
  public void setFromColor(Color fromColor) {
    wizardGradient.setFromColor(fromColor);
  }

  /**
   * Mit dieser Methode kann die Farbe des Verlaufs am unteren Rand des Headers zur
   * Hintergrundfarbe des Headers zurückgegeben werden. Dabei wird immer die Zielfarbe
   * zurückgegeben.
   * 
   * @return Zielfarbe des Verlaufs
   * @see JWizardHeader#setToColor
   * @see JGradient#getToColor
   */
  public Color getToColor() {
    return wizardGradient.getToColor();
  }

  /**
   * Mit dieser Methode lässt sich die Zielfarbe des Verlaufs setzen der am unteren Rand
   * einen Übergang zur Hintergrundfarbe des Headers darstellt. Um den Verlauf neu zu
   * erstellen wird er neu gezeichnet.
   * 
   * @param toColor Zielfarbe des Verlaufs
   * @see JWizardHeader#getToColor
   * @see JGradient#setToColor
   */
  public void setToColor(Color toColor) {
    wizardGradient.setToColor(toColor);
  }
  
  /**
   * Mit Hilfe dieser Methode kann das demonstrative Icon des Headers hinzugefügt werden
   * oder durch eines ersetzt werden.
   * 
   * @param image Das anzuzeigende Bild
   * @see JWizardHeader#getImage
   * @see JImage#setImage
   */
  public void setImage(Image image) {
    wizardImage.setImage(image);
    setWizardLabelBounds();
  }
  
  /**
   * Mit Hilfe dieser Methode kann das demonstrative Icon des Headers zurückgegeben
   * werden. Das Icon wird innerhalb einer {@link JImage} gespeichert.
   * 
   * @return Das Icon des Headers
   * @see JWizardHeader#setImage
   * @see JImage#getImage
   */
  public Image getImage() {
    return wizardImage.getImage();
  }
  
  /**
   * Mit Hilfe dieser Methode wird der erste Headertext zurückgegeben.
   * 
   * @return Erster Headertext
   * @see JWizardHeader#setTextHeader1
   * @see JLabel#getText
   */
  public String getTextHeader1() {
    return wizardLabel1.getText();
  }
  
  /**
   * Mit Hilfe dieser Methode werden die Grenzen der Headertexte gesetzt.
   * 
   * @see JWizardHeader#setTextHeader1
   * @see JWizardHeader#setTextHeader2
   * @see JWizardHeader#setBounds
   */
  private void setWizardLabelBounds() {
  	// Places both labels from their preferred text widths and the current component width. Worked
  	// example, left aligned with an image: width W = 400, w1 = 100, w2 = 200. That gives width =
  	// 200 and x1 = 200 - 100 - 25 = 75, and label 2 lands at 75 + 30 = 105. Preferred width
  	// becomes 75 + 35 + 200 = 310. In centred mode each label is centred on its own width.
  	int width1 = wizardLabel1.getPreferredSize().width;
  	int width2 = wizardLabel2.getPreferredSize().width;
  	
  	int width = center ? width1 : Math.max(width1, width2);
  	// The 25 pixel left shift applies only in left-aligned mode and only when the second text is
  	// non-empty.
  	int text1LabelX = (getWidth() / 2) - (width / 2) - (((width2 != 0) && (!center)) ? 25 : 0);
  	// Neither x drops below 5, or below 59 while an image is set, so text never starts under the
  	// icon area at x = 10. Before the header has been sized, getWidth() is 0 and both x values sit
  	// at this minimum.
  	text1LabelX = (wizardImage.getImage() == null) ? (text1LabelX < 5 ? 5 : text1LabelX) : (text1LabelX < 59 ? 59 : text1LabelX);
  	int text2LabelX = (getWidth() / 2) - (center ? (width2 / 2) : (width / 2)) - (center ? 0 : 25);
  	text2LabelX = (wizardImage.getImage() == null) ? (text2LabelX < 5 ? 5 : text2LabelX) : (text2LabelX < 59 ? 59 : text2LabelX);
  	
  	int w = ((width1 >= width2) ? text1LabelX + width1 : text1LabelX + 35 + width2);
  
  	// The label bounds are as wide as the component minus 64 (or minus 89 for label 2), not as
  	// wide as the text.
  	wizardLabel1.setBounds(text1LabelX, 5, getWidth() - 64, 18);
  	wizardLabel2.setBounds(center ? text2LabelX : wizardLabel1.getX() + 30, 25, getWidth() - 89, 14);
  	
  	// Only the preferred width changes; the height stays at its current preferred value.
  	setPreferredSize(new Dimension(w, getPreferredSize().height));
  }
  
  /**
   * Mit Hilfe dieser Methode kann der erste Headertext gesetzt werden. Dieser
   * Text befindet sich etwas oberhalb des zweiten Headertextes.
   * 
   * @param text Text des erste Headertextes
   * @see JWizardHeader#getTextHeader1
   * @see JLabel#setText
   */
  public void setTextHeader1(String text) {
    wizardLabel1.setText(text);
    setWizardLabelBounds();
  }
  
  /**
   * Mit Hilfe dieser Methode wird der zweite Headertext zurückgegeben.
   * 
   * @return Zweiter Headertext
   * @see JWizardHeader#setTextHeader2
   * @see JLabel#getText
   */
  public String getTextHeader2() {
    return wizardLabel2.getText();
  }
  
  /**
   * Mit Hilfe dieser Methode kann der zweite Headertext gesetzt werden.
   * Dieser Text befindet sich etwas unterhalb des ersten Headertextes.
   * 
   * @param text Text des zweiten Headertextes
   * @see JWizardHeader#getTextHeader2
   * @see JLabel#setText
   */
  public void setTextHeader2(String text) {
    wizardLabel2.setText(text);
    setWizardLabelBounds();
  }
  
  @Override
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // Must run after super.setBounds, because the label positions read the new getWidth().
    setWizardLabelBounds();
    wizardGradient.setBounds(2, getHeight() - 12, width - 4, 10);
    wizardPanel.setBounds(0, 0, width, height);
  }
  
  @Override
  public void setBounds(Rectangle r) {
    int x = (int)r.getX();
    int y = (int)r.getY();
    int width = (int)r.getWidth();
    int height = (int)r.getHeight();
    // The header's own height is always 54 here. wizardPanel still receives the height that was
    // passed in.
    super.setBounds(x, y, width, 54);
    setWizardLabelBounds();
    wizardGradient.setBounds(2, getHeight() - 12, width - 4, 10);
    wizardPanel.setBounds(0, 0, width, height);
  }
  
  @Override
  public void setSize(Dimension d) {
    int width = (int)d.getWidth();
    int height = (int)d.getHeight();
    // As with setBounds(Rectangle), the header's own height is forced to 54 while wizardPanel gets
    // the given height.
    super.setSize(width, 54);
    setWizardLabelBounds();
    wizardGradient.setBounds(2, getHeight() - 12, width - 4, 10);
    wizardPanel.setSize(width, height);
  }
  
  @Override
  public void setSize(int width, int height) {
    super.setSize(width, height);
    setWizardLabelBounds();
    wizardGradient.setBounds(2, getHeight() - 12, width - 4, 10);
    wizardPanel.setSize(width, height);
  }
  
  /**
   * The colour lives only on wizardPanel, the visible surface. getBackground reads it back from
   * there.
   */
  @Override
  public void setBackground(Color bg) {
    wizardPanel.setBackground(bg);
  }
  
  @Override
  public Color getBackground() {
    return wizardPanel.getBackground();
  }
  
  public boolean isBorderRaised() {
    // Expects the panel border to be an EtchedBorder, as set by the constructor and
    // setBorderRaised.
    EtchedBorder border = (EtchedBorder)wizardPanel.getBorder();
    if(border.getEtchType() == javax.swing.border.EtchedBorder.RAISED) {
      return true;
    }
    return false;
  }
  
  public void setBorderRaised(boolean borderRaised) {
    if(borderRaised) {
      // Replaces the whole border with a new etched border rather than changing the existing one.
      wizardPanel.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED));
    }
    else {
      wizardPanel.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
    }
  }
  
}
