/*
 * A modal dialog that lets the user choose the program language and stores the choice as a
 * "language=<code>" line in finder.ini in the working directory. The constructor reads the current
 * setting, then builds a list of entries: the "Standard" system default, plus one entry for each
 * ISO language that has a message bundle. The lazy getters build the layout: a header on top, the
 * combo box in the middle and the buttons at the bottom. actionPerformed rewrites the ini on save
 * and closes the dialog on save or cancel.
 */
package de.zalderen.bapfinder;

import de.zalderen.bapfinder.components.JWizardHeader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class LanguageSelection extends JDialog implements ActionListener {

  private static final long serialVersionUID = 1L;
  
  /**
   * Combo items are LanguageLabel components themselves, so this returns the item's own label. It
   * copies the default renderer's foreground and background onto it so the selection highlight
   * still shows. Any other value uses the default component.
   */
  private static class CellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;
    
    @Override
    public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus) {
      Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if(value instanceof LanguageLabel) {
        JLabel label = (JLabel)value;
        // A JLabel paints no background unless it is opaque, so without this the copied selection
        // background would be invisible.
        label.setOpaque(true);
        label.setForeground(component.getForeground());
        label.setBackground(component.getBackground());
        return label;
      }
      
      return component;
    }
  }
  
  /**
   * The label text is the name shown to the user. The path is the value written to finder.ini:
   * "default" for the system entry, otherwise an ISO language code.
   */
  private class LanguageLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public LanguageLabel(String label) {
      super(label);
    }
    
    private String path = null;

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }
  }
  
  private JPanel jContentPane = null;
  private JButton buttonSave = null;
  private JButton buttonCancel = null;
  private JWizardHeader wizardHeader = null;
  private JPanel panelSettings = null;
  private JComboBox comboBoxLanguages = null;
  /**
   * The list order is the combo box order. The constructor fills it before initialize, because the
   * combo box reads it only once.
   */
  private List<LanguageLabel> languages = new ArrayList<LanguageLabel>();
  private JPanel panelButtons = null;
  private JPanel panelLanguages = null;
  /**
   * The language setting of ./finder.ini, "default" when there is none.
   */
  private String language = "default";

  public LanguageSelection(Window owner) {
    super(owner);
    // A missing or unreadable finder.ini is silently ignored, and language keeps "default".
    try(FileInputStream in = new FileInputStream("finder.ini")) {
      Properties props = new Properties();
      props.load(in);
      language = props.getProperty("language", language);
    }
    catch(IOException e) {
    }
    // The system default, then each language a message bundle ships; the base bundle is German.
    addLanguage("Standard", "default");
    // A code such as "fr" is listed only if localization/messages_fr.properties resolves relative
    // to this class's package. German is always listed because the base bundle is German. Each
    // name is shown in its own language.
    for(String code : Locale.getISOLanguages()) {
      if(code.equals("de") || getClass().getResource("localization/messages_" + code + ".properties") != null) {
        addLanguage(new Locale(code).getDisplayLanguage(new Locale(code)), code);
      }
    }
    setSize(340, 170);
    // This must follow the addLanguage calls, since the combo box is built here from the languages
    // list.
    initialize();
    // This runs after pack so the dialog is centred using its final size.
    setLocationRelativeTo(owner);
  }

  private void addLanguage(String label, String path) {
    LanguageLabel languageLabel = new LanguageLabel(label);
    languageLabel.setPath(path);
    languages.add(languageLabel);
  }

  private void initialize() {
    setContentPane(getJContentPane());
    setTitle("Sprachauswahl");
    setMinimumSize(new Dimension(433, 0));
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // Because the dialog is modal, a caller's setVisible(true) blocks until save or cancel
    // disposes it.
    setModal(true);
    pack();
    setResizable(false);
  }

  private JPanel getJContentPane() {
    if(jContentPane == null) {
      // The three rows are the header (gridy 0), the settings (gridy 1) and the buttons (gridy 2).
      // Only the settings row has weighty, so it takes any extra height.
      GridBagConstraints buttonsConstraints = new GridBagConstraints();
      buttonsConstraints.gridx = 0;
      buttonsConstraints.fill = GridBagConstraints.HORIZONTAL;
      buttonsConstraints.gridy = 2;
      GridBagConstraints settingsConstraints = new GridBagConstraints();
      settingsConstraints.gridx = 0;
      settingsConstraints.fill = GridBagConstraints.BOTH;
      settingsConstraints.weightx = 1.0D;
      settingsConstraints.weighty = 1.0D;
      settingsConstraints.gridy = 1;
      GridBagConstraints headerConstraints = new GridBagConstraints();
      headerConstraints.gridx = 0;
      headerConstraints.fill = GridBagConstraints.HORIZONTAL;
      headerConstraints.weightx = 1.0D;
      headerConstraints.gridy = 0;
      jContentPane = new JPanel();
      jContentPane.setLayout(new GridBagLayout());
      jContentPane.add(getWizardHeader(), headerConstraints);
      jContentPane.add(getPanelSettings(), settingsConstraints);
      jContentPane.add(getPanelButtons(), buttonsConstraints);
    }
    return jContentPane;
  }

  private JWizardHeader getWizardHeader() {
    if(wizardHeader == null) {
      wizardHeader = new JWizardHeader();
      wizardHeader.setTextHeader1("Sprachauswahl");
      wizardHeader.setTextHeader2("W\u00e4hlen Sie hier die Programmsprache aus");
      wizardHeader.setImage(BAPFinder.loadImage("flag.png"));
    }
    return wizardHeader;
  }

  private JPanel getPanelSettings() {
    if(panelSettings == null) {
      GridBagConstraints languagesConstraints = new GridBagConstraints();
      languagesConstraints.gridx = 0;
      languagesConstraints.fill = GridBagConstraints.HORIZONTAL;
      languagesConstraints.weightx = 1.0D;
      languagesConstraints.gridy = 0;
      GridBagConstraints panelConstraints = new GridBagConstraints();
      panelConstraints.fill = GridBagConstraints.HORIZONTAL;
      panelConstraints.gridy = 0;
      panelConstraints.weightx = 1.0D;
      panelConstraints.gridx = 0;
      panelSettings = new JPanel();
      panelSettings.setLayout(new GridBagLayout());
      panelSettings.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
      panelSettings.add(getPanelLanguages(), languagesConstraints);
    }
    return panelSettings;
  }

  private JComboBox getComboBoxLanguages() {
    if(comboBoxLanguages == null) {
      comboBoxLanguages = new JComboBox();
      comboBoxLanguages.setRenderer(new CellRenderer());
      for(int i = 0; i < languages.size(); i++) {
        comboBoxLanguages.addItem(languages.get(i));
        // This preselects the entry whose path equals the stored setting. If the ini names a code
        // with no entry, the combo box keeps its first added item, "Standard", as the selection.
        // Paths are never null, because addLanguage always sets one.
        if(languages.get(i).getPath().equals(language)) {
          comboBoxLanguages.setSelectedIndex(i);
        }
      }
      // The "select" command reaches actionPerformed but does nothing there, so the choice is
      // stored only by Save.
      comboBoxLanguages.setActionCommand("select");
      comboBoxLanguages.addActionListener(this);
    }
    return comboBoxLanguages;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if(e.getActionCommand().equals("speichern")) {
      // Replaces the language line of ./finder.ini and keeps the others.
      try {
        Path ini = Paths.get("finder.ini");
        // With no ini present, the file is created holding only the language line.
        List<String> lines = Files.exists(ini) ? Files.readAllLines(ini) : new ArrayList<String>();
        // The pattern matches lines whose key is exactly "language" followed by whitespace, "=" or
        // ":", such as "  language = en" or "language:de", but not "languages=x". Every such line
        // is removed, so duplicates collapse into the single line appended next.
        lines.removeIf(line -> line.matches("\\s*language[\\s=:].*"));
        // The new line always goes at the end of the file, e.g. "language=default" for the
        // Standard entry.
        lines.add("language=" + ((LanguageLabel)getComboBoxLanguages().getSelectedItem()).getPath());
        Files.write(ini, lines);
      }
      catch(IOException ex) {
        // When writing fails, only a stack trace is printed and the dialog still closes, so the
        // user sees no error.
        ex.printStackTrace();
      }
      dispose();
    }
    else if(e.getActionCommand().equals("select")) {
      
    }
    else if(e.getActionCommand().equals("abbruch")) {
      dispose();
    }
  }

  private JPanel getPanelButtons() {
    if(panelButtons == null) {
      GridBagConstraints cancelConstraints = new GridBagConstraints();
      cancelConstraints.insets = new Insets(5, 0, 5, 5);
      GridBagConstraints saveConstraints = new GridBagConstraints();
      saveConstraints.insets = new Insets(5, 0, 5, 5);
      // Save takes all spare width and anchors east, which pushes it and the Cancel button after
      // it to the right edge.
      saveConstraints.weightx = 1.0D;
      saveConstraints.anchor = GridBagConstraints.EAST;
      panelButtons = new JPanel();
      panelButtons.setLayout(new GridBagLayout());
      panelButtons.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
      panelButtons.add(getButtonSave(), saveConstraints);
      panelButtons.add(getButtonCancel(), cancelConstraints);
    }
    return panelButtons;
  }

  private JButton getButtonSave() {
    if(buttonSave == null) {
      buttonSave = new JButton("Speichern");
      buttonSave.setPreferredSize(new Dimension(100, 24));
      buttonSave.setActionCommand("speichern");
      buttonSave.addActionListener(this);
    }
    return buttonSave;
  }

  private JButton getButtonCancel() {
    if(buttonCancel == null) {
      buttonCancel = new JButton("Abbruch");
      buttonCancel.setPreferredSize(new Dimension(100, 24));
      buttonCancel.setActionCommand("abbruch");
      buttonCancel.addActionListener(this);
    }
    return buttonCancel;
  }

  private JPanel getPanelLanguages() {
    if(panelLanguages == null) {
      GridBagConstraints comboConstraints = new GridBagConstraints();
      comboConstraints.fill = GridBagConstraints.HORIZONTAL;
      comboConstraints.gridy = 0;
      comboConstraints.weightx = 1.0D;
      comboConstraints.gridx = 0;
      panelLanguages = new JPanel();
      panelLanguages.setLayout(new GridBagLayout());
      // The titled border uses a fixed 11pt Tahoma font and a dark grey title colour, matching the
      // header label fonts.
      panelLanguages.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), "Verfügbare Sprachen", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.TOP, new Font("Tahoma", Font.PLAIN, 11), new Color(59, 59, 59)));
      panelLanguages.add(getComboBoxLanguages(), comboConstraints);
    }
    return panelLanguages;
  }
  
}
