package de.zalderen.bapfinder.components;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Dieser Dialog zeigt den Fortschritt einer Aufgabe an. Er folgt den Eigenschaften
 * "progressMax", "progress", "progressInfo", "indeterminate" und "state" der Aufgabe
 * und schließt sich, sobald "state" DONE ist. Er wird angezeigt, ohne den Aufrufer
 * zu blockieren, so dass die Aufgabe danach gestartet werden kann.
 */
public class ProgressDialog<T, V> extends JDialog implements PropertyChangeListener {

  private static final long serialVersionUID = 1L;
  
  private JImage image = new JImage();
  private JLabel labelInfo = new JLabel(" ");
  private JProgressBar progressBar = new JProgressBar();
  
  /**
   * @param owner Fenster, über dem der Dialog erscheint
   * @param title Titel des Dialogs
   * @param task Aufgabe, deren Fortschritt angezeigt wird
   * @param modal True, wenn der Dialog modal sein soll
   */
  public ProgressDialog(Window owner, String title, SwingWorker<T, V> task, boolean modal) {
    super(owner, title);
    setModal(modal);
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    
    labelInfo.setFont(new Font("Tahoma", Font.PLAIN, 11));
    GridBagConstraints constraintsImage = new GridBagConstraints();
    constraintsImage.gridx = 0;
    constraintsImage.gridy = 0;
    constraintsImage.gridheight = 2;
    constraintsImage.insets = new Insets(5, 5, 5, 5);
    GridBagConstraints constraintsInfo = new GridBagConstraints();
    constraintsInfo.gridx = 1;
    constraintsInfo.gridy = 0;
    constraintsInfo.weightx = 1.0;
    constraintsInfo.fill = GridBagConstraints.HORIZONTAL;
    constraintsInfo.insets = new Insets(5, 5, 5, 5);
    GridBagConstraints constraintsProgressBar = new GridBagConstraints();
    constraintsProgressBar.gridx = 1;
    constraintsProgressBar.gridy = 1;
    constraintsProgressBar.fill = GridBagConstraints.HORIZONTAL;
    constraintsProgressBar.insets = new Insets(0, 5, 5, 5);
    JPanel contentPane = new JPanel(new GridBagLayout());
    contentPane.add(image, constraintsImage);
    contentPane.add(labelInfo, constraintsInfo);
    contentPane.add(progressBar, constraintsProgressBar);
    setContentPane(contentPane);
    setSize(350, 100);
    setLocationRelativeTo(owner);
    
    task.addPropertyChangeListener(this);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        setVisible(true);
      }
    });
  }
  
  /**
   * Mit dieser Methode wird das Bild links neben dem Fortschritt gesetzt.
   * 
   * @param image Das anzuzeigende Bild
   */
  public void setImage(Image image) {
    this.image.setImage(image);
    validate();
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String name = evt.getPropertyName();
    Object value = evt.getNewValue();
    if (name.equals("progressMax")) {
      progressBar.setMaximum((Integer) value);
    } else if (name.equals("progress")) {
      progressBar.setValue((Integer) value);
    } else if (name.equals("progressInfo")) {
      labelInfo.setText((String) value);
    } else if (name.equals("indeterminate")) {
      progressBar.setIndeterminate((Boolean) value);
    } else if (name.equals("state") && value == SwingWorker.StateValue.DONE) {
      dispose();
    }
  }
}
