/*
 * Shows a modal dialog that checks a firmware image file against the device selected in the API
 * and then flashes it to that device. Choosing a file reads its header and hardware flags, rejects
 * images whose flags do not match the device, shows the new version and features, and enables the
 * commit button. Commit starts a SwingWorker that sends an init message, then each length-prefixed
 * block followed by a write request, then a complete message and a reboot command. The worker then
 * removes the device and polls the volatile bap field until deviceReceived sets it to the same MAC
 * coming back online. Afterwards, work on the Swing thread refreshes the fields, offers to restore
 * saved settings through the Network plugin using the clone taken at open, or maps the
 * PluginException code to an error message.
 */
package de.zalderen.bapfinder.plugins.firmware;

import de.zalderen.bapfinder.IBAPFinder;
import de.zalderen.bapfinder.IBAPFinder.IBAP;
import de.zalderen.bapfinder.IBAPFinder.IDevice;
import de.zalderen.bapfinder.IBAPFinder.IDeviceListener;
import de.zalderen.bapfinder.IBAPFinder.IMessage;
import de.zalderen.bapfinder.components.JWizardHeader;
import de.zalderen.bapfinder.components.ProgressDialog;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginException;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.plugins.firmware.localization.Messages;
import de.zalderen.bapfinder.tools.RandomArrayStream;
import de.zalderen.bapfinder.tools.Tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FirmwareDialog extends JDialog implements ActionListener, IDeviceListener {

   private static final long serialVersionUID = 7994091209853624124L;

   /**
    * Integer payload of a MESSAGE_COMMAND message, sent after a successful flash so the device
    * restarts on the new image.
    */
   private static final int COMMAND_REBOOT = 4;

   /**
    * Data types passed to sendToConfigPort. Replies are expected to carry MESSAGE_FIRMWARE_STATE
    * as their data type, and any other type is reported as ERROR_ALREADY_INITIALIZED.
    */
   private static final int MESSAGE_COMMAND = 1;

   private static final int MESSAGE_FIRMWARE_INIT = 6;
   private static final int MESSAGE_FIRMWARE_DATA = 7;
   private static final int MESSAGE_FIRMWARE_STATE = 8;
   private static final int MESSAGE_FIRMWARE_WRITE = 9;
   private static final int MESSAGE_FIRMWARE_COMPLETE = 10;

   /**
    * Codes given to PluginException in the worker and mapped back to messages in processError.
    * Code 6 is also thrown and handled there, for a device that does not reappear after the
    * reboot.
    */
   private static final int ERROR_INIT_FAILED = 1;
   private static final int ERROR_RECEIVE_FAILED = 2;
   private static final int ERROR_WRITE_FAILED = 3;
   private static final int ERROR_ALREADY_INITIALIZED = 4;
   private static final int ERROR_NOT_INITIALIZED = 5;

   /**
    * Expected first int of a state reply. Init replies must hold STATE_INIT_OK, while data, write
    * and complete replies are compared with STATE_TYPE_STATE, which has the same value 1.
    */
   private static final int STATE_INIT_OK = 1;
   private static final int STATE_RECEIVE_OK = 2;
   private static final int STATE_WRITE_OK = 3;
   private static final int STATE_COMPLETE = 4;

   private static final int STATE_TYPE_STATE = 1;
   private static final int STATE_TYPE_ERROR = 2;

   /**
    * Static, so every dialog opened in this JVM starts its file chooser in the folder used last.
    */
   private static File lastDirectory = new File(".");

   private JPanel jContentPane = null;

   /**
    * Read by the worker thread in its wait loop and set by deviceReceived. Volatile makes the new
    * value visible to the polling thread. It is null only between the post-flash removal and the
    * device's return.
    */
   private volatile IBAP bap;
   /**
    * Snapshot of the device taken before anything is flashed. It is handed to the Network plugin's
    * saveConfig together with the rebooted device.
    */
   private IBAP bapBackup;
   /**
    * Kept apart from bap so that the device can still be recognised by MAC while bap is null
    * during the reboot.
    */
   private String mac;

   private Window owner;

   /**
    * Image loaded by the file action, left positioned at 0x100 where the blocks start. The commit
    * worker consumes it, then closes and clears it on success.
    */
   private RandomArrayStream firmware;

   private IBAPFinder api;

   private Firmware plugin;

   private JWizardHeader wizardHeader = null;
   private JPanel panelSettings = null;
   private JPanel panelButtons = null;
   private JButton buttonCommit = null;
   private JButton buttonClose = null;
   private JPanel panelFirmwareCurrent = null;
   private JPanel panelVersionCurrent = null;
   private JTextField textFieldVersionCurrent = null;
   private JPanel panelFeaturesCurrent = null;
   private JTextField textFieldFeaturesCurrent = null;
   private JPanel panelFirmwareNew = null;
   private JPanel panelVersionNew = null;
   private JTextField textFieldVersionNew = null;
   private JPanel panelFeaturesNew = null;
   private JTextField textFieldFeaturesNew = null;
   private JPanel panelFirmwareNewButtons = null;
   private JButton buttonInternet = null;
   private JButton buttonFile = null;
   private JLabel labelFirmwareNew = null;

   /**
    * Creates the firmware dialog for the device currently selected in the plugin's API.
    */
   public FirmwareDialog(Firmware plugin) {
      // The owner window comes from the plugin's API, so the dialog centres on and stays above the
      // main window.
      super(plugin.api.getWindow());
      this.plugin = plugin;

      api = plugin.api;
      owner = api.getWindow();
      // The selected device must be an IBAP, or the cast throws. A null selection fails at the
      // clone below.
      bap = (IBAP) api.getSelectedDevice();
      bapBackup = bap.clone();
      mac = bap.getMac();

      // The components must exist before updateTextFields writes into the current-firmware fields.
      initialize();
      setLocationRelativeTo(owner);
      setModal(true);
      updateTextFields();
   }

   /**
    * This method initializes this
    */
   private void initialize() {
      this.setSize(444, 353);
      this.setContentPane(getJContentPane());
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      // pack replaces the size just set with the layout's preferred size, and that packed size
      // then becomes the minimum.
      this.pack();
      this.setMinimumSize(getSize());
      setResizable(false);
      // Registering here makes deviceReceived fire while the dialog lives. The matching removal
      // happens in windowClosed, which runs after dispose, so a closed dialog stops getting device
      // events.
      api.addBAPListener(this);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosed(WindowEvent event) {
            api.removeBAPListener(FirmwareDialog.this);
         }
      });
   }

   /**
    * Returns null only when the user cancels. Otherwise the selected file's folder (or the file
    * itself if it is a directory) is remembered in lastDirectory for the next chooser.
    */
   private File getFile(String argTitle) {

      JFileChooser chooser = new JFileChooser();
      chooser.setCurrentDirectory(lastDirectory);
      chooser.setDialogTitle(argTitle);
      // Adds a .bin filter to the chooser's list but does not make it the only choice, so other
      // files can still be picked and are then judged by their header.
      FileNameExtensionFilter filter = new FileNameExtensionFilter("*.bin", "bin");
      chooser.addChoosableFileFilter(filter);
      chooser.setMultiSelectionEnabled(false);

      int state = chooser.showOpenDialog(FirmwareDialog.this);

      if (state == JFileChooser.CANCEL_OPTION) {
         return null;
      }

      File file = chooser.getSelectedFile();

      if (file.isDirectory()) {
         lastDirectory = file;
      }
      else {
         lastDirectory = file.getParentFile();
      }

      return file;
   }

   /**
    * Shows the image's version as a plain decimal number, the same format updateTextFields uses
    * for the device's current version.
    */
   private void setNewVersion(long argVersion) {
      String text = String.format("%d", argVersion);
      textFieldVersionNew.setText(text);
   }

   private void setNewCommands(long argCommands) {
   }

   /**
    * Builds the same comma-separated feature abbreviation as updateTextFields, but from the raw
    * flag word of the image file. The count only decides whether a separator is needed. For
    * example, HIGHSPEED, STANDALONE, STANDALONE_EXTENDED and DEBUG give "HS, SA-E, D". With no
    * known flags the field is cleared to an empty string.
    */
   private void setNewFeatures(long argFeatures) {

      String text = "";
      int count = 0;

      if (Tools.isFlagSet(argFeatures, IDevice.FEATURE_HIGHSPEED)) {
         text += "HS";
         count++;
      }

      if (Tools.isFlagSet(argFeatures, IDevice.FEATURE_STANDALONE)) {

         if (count > 0) {
            text += ", ";
         }

         // The extended flag only changes the text when the standalone flag is also set. Alone, it
         // adds nothing.
         if (Tools.isFlagSet(argFeatures, IDevice.FEATURE_STANDALONE_EXTENDED)) {
            text += "SA-E";
         }
         else {
            text += "SA";
         }

         count++;

      }

      if (Tools.isFlagSet(argFeatures, IDevice.FEATURE_ESP3)) {

         if (count > 0) {
            text += ", ";
         }

         text += "E3";
         count++;
      }

      if (Tools.isFlagSet(argFeatures, IDevice.FEATURE_DEBUG)) {

         if (count > 0) {
            text += ", ";
         }

         text += "D";
         count++;
      }

      if (Tools.isFlagSet(argFeatures, IDevice.FEATURE_COMMANDS)) {

         if (count > 0) {
            text += ", ";
         }

         text += "C";
         count++;
      }

      if (Tools.isFlagSet(argFeatures, IDevice.FEATURE_BUFFER)) {

         if (count > 0) {
            text += ", ";
         }

         text += "B";
         count++;
      }

      textFieldFeaturesNew.setText(text);
   }

   @Override
   public void deviceReceived(IDevice argDevice) {

      if ((argDevice instanceof IBAP) == false) {
         return;
      }

      IBAP bap = (IBAP) argDevice;

      if ((this.bap == null) && bap.getMac().equals(mac)) {
         if (bap.isOnline()) {
            // Setting the volatile field ends the worker's wait loop on its next 10 ms check.
            this.bap = bap;
            updateTextFields();
         }
      }

   }

   /**
    * Fills the current-firmware fields from the device in bap, so bap must not be null here.
    * Callers are the constructor, deviceReceived after assignment, and processSuccess after the
    * wait loop found the device again. Feature order and separators match setNewFeatures.
    */
   private void updateTextFields() {

      String text = "";
      int count = 0;

      if (bap.hasFeature(IDevice.FEATURE_HIGHSPEED)) {
         text += "HS";
         count++;
      }

      if (bap.hasFeature(IDevice.FEATURE_STANDALONE)) {

         if (count > 0) {
            text += ", ";
         }

         if (bap.hasFeature(IDevice.FEATURE_STANDALONE_EXTENDED)) {
            text += "SA-E";
         }
         else {
            text += "SA";
         }

         count++;

      }

      if (bap.hasFeature(IDevice.FEATURE_ESP3)) {

         if (count > 0) {
            text += ", ";
         }

         text += "E3";
         count++;
      }

      if (bap.hasFeature(IDevice.FEATURE_DEBUG)) {

         if (count > 0) {
            text += ", ";
         }

         text += "D";
         count++;
      }

      if (bap.hasFeature(IDevice.FEATURE_COMMANDS)) {

         if (count > 0) {
            text += ", ";
         }

         text += "C";
         count++;
      }

      if (bap.hasFeature(IDevice.FEATURE_BUFFER)) {

         if (count > 0) {
            text += ", ";
         }

         text += "B";
         count++;
      }

      textFieldFeaturesCurrent.setText(text);

      text = String.format("%d", bap.getVersion());
      textFieldVersionCurrent.setText(text);
   }

   /**
    * This method initializes jContentPane
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getJContentPane() {
      // Stacks three rows in one column: header at row 0, settings at row 1, buttons at row 2.
      // Only the settings row has weights, so it takes all extra space when the dialog grows.
      if (jContentPane == null) {
         GridBagConstraints constraintsPanelButtons = new GridBagConstraints();
         constraintsPanelButtons.gridx = 0;
         constraintsPanelButtons.fill = GridBagConstraints.HORIZONTAL;
         constraintsPanelButtons.gridy = 2;
         GridBagConstraints constraintsPanelSettings = new GridBagConstraints();
         constraintsPanelSettings.gridx = 0;
         constraintsPanelSettings.fill = GridBagConstraints.BOTH;
         constraintsPanelSettings.weightx = 1.0D;
         constraintsPanelSettings.weighty = 1.0D;
         constraintsPanelSettings.gridy = 1;
         GridBagConstraints constraintsWizardHeader = new GridBagConstraints();
         constraintsWizardHeader.gridx = 0;
         constraintsWizardHeader.fill = GridBagConstraints.HORIZONTAL;
         constraintsWizardHeader.gridy = 0;
         jContentPane = new JPanel();
         jContentPane.setLayout(new GridBagLayout());
         jContentPane.add(getWizardHeader(), constraintsWizardHeader);
         jContentPane.add(getPanelSettings(), constraintsPanelSettings);
         jContentPane.add(getPanelButtons(), constraintsPanelButtons);
      }
      return jContentPane;
   }

   /**
    * This method initializes wizardHeader
    * 
    * @return de.zalderen.bapfinder.components.JWizardHeader
    */
   private JWizardHeader getWizardHeader() {
      if (wizardHeader == null) {
         wizardHeader = new JWizardHeader();
         wizardHeader.setImage(plugin.loadImage("memory.png"));
         wizardHeader.setTextHeader1(Messages.getString("FirmwareDialog.84")); //$NON-NLS-1$
         wizardHeader.setTextHeader2(Messages.getString("FirmwareDialog.34")); //$NON-NLS-1$
      }
      return wizardHeader;
   }

   /**
    * This method initializes panelSettings
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelSettings() {
      // The current-firmware box sits above the new-firmware box. Both fill the width.
      if (panelSettings == null) {
         GridBagConstraints constraintsPanelFirmwareNew = new GridBagConstraints();
         constraintsPanelFirmwareNew.gridx = 0;
         constraintsPanelFirmwareNew.fill = GridBagConstraints.HORIZONTAL;
         constraintsPanelFirmwareNew.anchor = GridBagConstraints.CENTER;
         constraintsPanelFirmwareNew.weighty = 0.0D;
         constraintsPanelFirmwareNew.gridy = 1;
         GridBagConstraints constraintsPanelFirmwareCurrent = new GridBagConstraints();
         constraintsPanelFirmwareCurrent.gridx = 0;
         constraintsPanelFirmwareCurrent.fill = GridBagConstraints.HORIZONTAL;
         constraintsPanelFirmwareCurrent.weightx = 1.0D;
         constraintsPanelFirmwareCurrent.gridy = 0;
         panelSettings = new JPanel();
         panelSettings.setLayout(new GridBagLayout());
         panelSettings.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
         panelSettings.add(getPanelFirmwareCurrent(), constraintsPanelFirmwareCurrent);
         panelSettings.add(getPanelFirmwareNew(), constraintsPanelFirmwareNew);
      }
      return panelSettings;
   }

   /**
    * This method initializes panelButtons
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelButtons() {
      // The commit button's weight of 1.0 and EAST anchor push it and the close button to the
      // right edge, with the close button following at column 1.
      if (panelButtons == null) {
         GridBagConstraints constraintsButtonClose = new GridBagConstraints();
         constraintsButtonClose.insets = new Insets(5, 0, 5, 5);
         GridBagConstraints constraintsButtonCommit = new GridBagConstraints();
         constraintsButtonCommit.insets = new Insets(5, 5, 5, 5);
         constraintsButtonCommit.weightx = 1.0D;
         constraintsButtonCommit.weighty = 0.0D;
         constraintsButtonCommit.anchor = GridBagConstraints.EAST;
         panelButtons = new JPanel();
         panelButtons.setLayout(new GridBagLayout());
         panelButtons.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
         panelButtons.add(getButtonCommit(), constraintsButtonCommit);
         panelButtons.add(getButtonClose(), constraintsButtonClose);
      }
      return panelButtons;
   }

   /**
    * This method initializes buttonCommit
    * 
    * @return javax.swing.JButton
    */
   private JButton getButtonCommit() {
      // Starts disabled. Only a file that passes the header and hardware checks enables it, and
      // processSuccess or a failed load disables it again.
      if (buttonCommit == null) {
         buttonCommit = new JButton();
         buttonCommit.setFont(new Font("Tahoma", Font.PLAIN, 11));
         buttonCommit.setText(Messages.getString("FirmwareDialog.36")); //$NON-NLS-1$
         buttonCommit.setPreferredSize(new Dimension(100, 25));
         buttonCommit.setEnabled(false);
         buttonCommit.setMaximumSize(new Dimension(100, 24));
         buttonCommit.setMinimumSize(new Dimension(100, 24));
         buttonCommit.setActionCommand("commit");
         buttonCommit.addActionListener(this);
      }
      return buttonCommit;
   }

   /**
    * This method initializes buttonClose
    * 
    * @return javax.swing.JButton
    */
   private JButton getButtonClose() {
      // Its "close" command hides and disposes the dialog, which also triggers windowClosed and
      // unregisters the device listener.
      if (buttonClose == null) {
         buttonClose = new JButton();
         buttonClose.setFont(new Font("Tahoma", Font.PLAIN, 11));
         buttonClose.setText(Messages.getString("FirmwareDialog.1")); //$NON-NLS-1$
         buttonClose.setPreferredSize(new Dimension(100, 25));
         buttonClose.setMaximumSize(new Dimension(100, 24));
         buttonClose.setMinimumSize(new Dimension(100, 24));
         buttonClose.setActionCommand("close");
         buttonClose.addActionListener(this);
      }
      return buttonClose;
   }

   /**
    * This method initializes panelFirmwareCurrent
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelFirmwareCurrent() {
      // Version at column 0 and features at column 1, both weighted 1.0, so the two boxes split
      // the row.
      if (panelFirmwareCurrent == null) {
         GridBagConstraints constraintsPanelFeaturesCurrent = new GridBagConstraints();
         constraintsPanelFeaturesCurrent.gridx = 1;
         constraintsPanelFeaturesCurrent.fill = GridBagConstraints.HORIZONTAL;
         constraintsPanelFeaturesCurrent.weightx = 1.0D;
         constraintsPanelFeaturesCurrent.gridy = 0;
         GridBagConstraints constraintsPanelVersionCurrent = new GridBagConstraints();
         constraintsPanelVersionCurrent.gridx = 0;
         constraintsPanelVersionCurrent.fill = GridBagConstraints.HORIZONTAL;
         constraintsPanelVersionCurrent.weightx = 1.0D;
         constraintsPanelVersionCurrent.gridy = 0;
         panelFirmwareCurrent = new JPanel();
         panelFirmwareCurrent.setLayout(new GridBagLayout());
         panelFirmwareCurrent.setBorder(BorderFactory.createTitledBorder(
                  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("FirmwareDialog.41"),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font(
                           "Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
         panelFirmwareCurrent.add(getPanelVersionCurrent(), constraintsPanelVersionCurrent);
         panelFirmwareCurrent.add(getPanelFeaturesCurrent(), constraintsPanelFeaturesCurrent);
      }
      return panelFirmwareCurrent;
   }

   /**
    * This method initializes panelVersionCurrent
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelVersionCurrent() {
      if (panelVersionCurrent == null) {
         GridBagConstraints constraintsTextFieldVersionCurrent = new GridBagConstraints();
         constraintsTextFieldVersionCurrent.fill = GridBagConstraints.HORIZONTAL;
         constraintsTextFieldVersionCurrent.gridy = 0;
         constraintsTextFieldVersionCurrent.weightx = 1.0D;
         constraintsTextFieldVersionCurrent.gridx = 0;
         GridBagConstraints constraintsVersionCurrentSpare = new GridBagConstraints();
         constraintsVersionCurrentSpare.fill = GridBagConstraints.VERTICAL;
         constraintsVersionCurrentSpare.gridy = 0;
         constraintsVersionCurrentSpare.weightx = 1.0D;
         constraintsVersionCurrentSpare.gridx = 0;
         panelVersionCurrent = new JPanel();
         panelVersionCurrent.setLayout(new GridBagLayout());
         panelVersionCurrent.setBorder(BorderFactory.createTitledBorder(
                  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("FirmwareDialog.43"),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font(
                           "Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
         // The preferred width of 10 keeps this box from asking for room, so its share of the row
         // comes from its weight. The height of 54 fixes the titled box's height.
         panelVersionCurrent.setPreferredSize(new Dimension(10, 54));
         panelVersionCurrent.add(getTextFieldVersionCurrent(), constraintsTextFieldVersionCurrent);
      }
      return panelVersionCurrent;
   }

   /**
    * This method initializes textFieldVersionCurrent
    * 
    * @return javax.swing.JTextField
    */
   private JTextField getTextFieldVersionCurrent() {
      if (textFieldVersionCurrent == null) {
         textFieldVersionCurrent = new JTextField();
         textFieldVersionCurrent.setFont(new Font("Tahoma", Font.PLAIN, 11));
         textFieldVersionCurrent.setEditable(false);
      }
      return textFieldVersionCurrent;
   }

   /**
    * This method initializes panelFeaturesCurrent
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelFeaturesCurrent() {
      if (panelFeaturesCurrent == null) {
         GridBagConstraints constraintsTextFieldFeaturesCurrent = new GridBagConstraints();
         constraintsTextFieldFeaturesCurrent.fill = GridBagConstraints.HORIZONTAL;
         constraintsTextFieldFeaturesCurrent.gridy = 0;
         constraintsTextFieldFeaturesCurrent.weightx = 1.0D;
         constraintsTextFieldFeaturesCurrent.gridx = 0;
         panelFeaturesCurrent = new JPanel();
         panelFeaturesCurrent.setLayout(new GridBagLayout());
         panelFeaturesCurrent.setBorder(BorderFactory.createTitledBorder(
                  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("FirmwareDialog.46"), TitledBorder.DEFAULT_JUSTIFICATION,
                  TitledBorder.TOP, new Font("Tahoma", Font.PLAIN, 11), new Color(
                           59, 59, 59))); //$NON-NLS-1$
         panelFeaturesCurrent.setPreferredSize(new Dimension(10, 54));
         panelFeaturesCurrent.add(getTextFieldFeaturesCurrent(), constraintsTextFieldFeaturesCurrent);
      }
      return panelFeaturesCurrent;
   }

   /**
    * This method initializes textFieldFeaturesCurrent
    * 
    * @return javax.swing.JTextField
    */
   private JTextField getTextFieldFeaturesCurrent() {
      if (textFieldFeaturesCurrent == null) {
         textFieldFeaturesCurrent = new JTextField();
         textFieldFeaturesCurrent.setEditable(false);
         textFieldFeaturesCurrent.setFont(new Font("Tahoma", Font.PLAIN, 11));
      }
      return textFieldFeaturesCurrent;
   }

   /**
    * This method initializes panelFirmwareNew
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelFirmwareNew() {
      // The version and features boxes share row 0. The button strip spans both columns in row 1.
      if (panelFirmwareNew == null) {
         GridBagConstraints constraintsPanelFirmwareNewButtons = new GridBagConstraints();
         constraintsPanelFirmwareNewButtons.gridx = 0;
         constraintsPanelFirmwareNewButtons.gridwidth = 2;
         constraintsPanelFirmwareNewButtons.fill = GridBagConstraints.HORIZONTAL;
         constraintsPanelFirmwareNewButtons.insets = new Insets(0, 2, 0, 2);
         constraintsPanelFirmwareNewButtons.gridy = 1;
         GridBagConstraints constraintsFeaturesNew = new GridBagConstraints();
         constraintsFeaturesNew.gridx = 1;
         constraintsFeaturesNew.fill = GridBagConstraints.HORIZONTAL;
         constraintsFeaturesNew.weightx = 1.0D;
         constraintsFeaturesNew.gridy = 0;
         GridBagConstraints constraintsPanelVersionNew = new GridBagConstraints();
         constraintsPanelVersionNew.gridx = 0;
         constraintsPanelVersionNew.fill = GridBagConstraints.HORIZONTAL;
         constraintsPanelVersionNew.weightx = 1.0D;
         constraintsPanelVersionNew.gridy = 0;
         panelFirmwareNew = new JPanel();
         panelFirmwareNew.setLayout(new GridBagLayout());
         panelFirmwareNew.setBorder(BorderFactory.createTitledBorder(
                  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("FirmwareDialog.49"),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font(
                           "Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
         panelFirmwareNew.add(getPanelVersionNew(), constraintsPanelVersionNew);
         panelFirmwareNew.add(getPanelFeaturesNew(), constraintsFeaturesNew);
         panelFirmwareNew.add(getPanelFirmwareNewButtons(), constraintsPanelFirmwareNewButtons);
      }
      return panelFirmwareNew;
   }

   /**
    * This method initializes panelVersionNew
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelVersionNew() {
      if (panelVersionNew == null) {
         GridBagConstraints constraintsTextFieldVersionNew = new GridBagConstraints();
         constraintsTextFieldVersionNew.fill = GridBagConstraints.HORIZONTAL;
         constraintsTextFieldVersionNew.gridy = 0;
         constraintsTextFieldVersionNew.weightx = 1.0D;
         constraintsTextFieldVersionNew.gridx = 0;
         panelVersionNew = new JPanel();
         panelVersionNew.setLayout(new GridBagLayout());
         panelVersionNew.setBorder(BorderFactory.createTitledBorder(
                  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("FirmwareDialog.43"),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font(
                           "Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
         panelVersionNew.setPreferredSize(new Dimension(10, 54));
         panelVersionNew.add(getTextFieldVersionNew(), constraintsTextFieldVersionNew);
      }
      return panelVersionNew;
   }

   /**
    * This method initializes textFieldVersionNew
    * 
    * @return javax.swing.JTextField
    */
   private JTextField getTextFieldVersionNew() {
      if (textFieldVersionNew == null) {
         textFieldVersionNew = new JTextField();
         textFieldVersionNew.setEditable(false);
         textFieldVersionNew.setFont(new Font("Tahoma", Font.PLAIN, 11));
      }
      return textFieldVersionNew;
   }

   /**
    * This method initializes panelFeaturesNew
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelFeaturesNew() {
      if (panelFeaturesNew == null) {
         GridBagConstraints constraintsTextFieldFeaturesNew = new GridBagConstraints();
         constraintsTextFieldFeaturesNew.fill = GridBagConstraints.HORIZONTAL;
         constraintsTextFieldFeaturesNew.gridy = 0;
         constraintsTextFieldFeaturesNew.weightx = 1.0D;
         constraintsTextFieldFeaturesNew.gridx = 0;
         panelFeaturesNew = new JPanel();
         panelFeaturesNew.setLayout(new GridBagLayout());
         panelFeaturesNew.setBorder(BorderFactory.createTitledBorder(
                  BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("FirmwareDialog.46"),
                  TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP, new Font(
                           "Tahoma", Font.PLAIN, 11), new Color(59, 59, 59))); //$NON-NLS-1$
         panelFeaturesNew.setPreferredSize(new Dimension(10, 54));
         panelFeaturesNew.add(getTextFieldFeaturesNew(), constraintsTextFieldFeaturesNew);
      }
      return panelFeaturesNew;
   }

   /**
    * This method initializes textFieldFeaturesNew
    * 
    * @return javax.swing.JTextField
    */
   private JTextField getTextFieldFeaturesNew() {
      if (textFieldFeaturesNew == null) {
         textFieldFeaturesNew = new JTextField();
         textFieldFeaturesNew.setEditable(false);
         textFieldFeaturesNew.setFont(new Font("Tahoma", Font.PLAIN, 11));
      }
      return textFieldFeaturesNew;
   }

   /**
    * This method initializes panelFirmwareNewButtons
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelFirmwareNewButtons() {
      // The label at column 0 has the only weight in the strip, so it takes the slack and keeps
      // the two buttons at columns 1 and 2 on the right. Grid positions, not the order of add
      // calls, set the left-to-right order.
      if (panelFirmwareNewButtons == null) {
         GridBagConstraints constraintsLabelFirmwareNew = new GridBagConstraints();
         constraintsLabelFirmwareNew.gridx = 0;
         constraintsLabelFirmwareNew.insets = new Insets(0, 5, 0, 0);
         constraintsLabelFirmwareNew.weightx = 1.0D;
         constraintsLabelFirmwareNew.anchor = GridBagConstraints.WEST;
         constraintsLabelFirmwareNew.gridy = 0;
         labelFirmwareNew = new JLabel();
         labelFirmwareNew.setText(Messages.getString("FirmwareDialog.57")); //$NON-NLS-1$
         labelFirmwareNew.setMinimumSize(new Dimension(200, 14));
         labelFirmwareNew.setMaximumSize(new Dimension(200, 14));
         labelFirmwareNew.setPreferredSize(new Dimension(200, 14));
         labelFirmwareNew.setFont(new Font("Tahoma", Font.PLAIN, 11));
         GridBagConstraints constraintsButtonFile = new GridBagConstraints();
         constraintsButtonFile.gridx = 2;
         constraintsButtonFile.insets = new Insets(5, 0, 5, 2);
         constraintsButtonFile.anchor = GridBagConstraints.EAST;
         constraintsButtonFile.weightx = 0.0D;
         constraintsButtonFile.gridy = 0;
         GridBagConstraints constraintsButtonInternet = new GridBagConstraints();
         constraintsButtonInternet.gridx = 1;
         constraintsButtonInternet.insets = new Insets(5, 5, 5, 2);
         constraintsButtonInternet.anchor = GridBagConstraints.EAST;
         constraintsButtonInternet.fill = GridBagConstraints.NONE;
         constraintsButtonInternet.weightx = 0.0D;
         constraintsButtonInternet.gridy = 0;
         panelFirmwareNewButtons = new JPanel();
         panelFirmwareNewButtons.setLayout(new GridBagLayout());
         panelFirmwareNewButtons.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
         panelFirmwareNewButtons.add(getButtonInternet(), constraintsButtonInternet);
         panelFirmwareNewButtons.add(getButtonFile(), constraintsButtonFile);
         panelFirmwareNewButtons.add(labelFirmwareNew, constraintsLabelFirmwareNew);
      }
      return panelFirmwareNewButtons;
   }

   /**
    * This method initializes buttonInternet
    * 
    * @return javax.swing.JButton
    */
   private JButton getButtonInternet() {
      // Its "network" command only shows an information message and loads nothing.
      if (buttonInternet == null) {
         buttonInternet = new JButton();
         buttonInternet.setPreferredSize(new Dimension(100, 24));
         buttonInternet.setFont(new Font("Tahoma", Font.PLAIN, 11));
         buttonInternet.setMinimumSize(new Dimension(100, 26));
         buttonInternet.setMaximumSize(new Dimension(100, 26));
         buttonInternet.setText(Messages.getString("FirmwareDialog.60")); //$NON-NLS-1$
         buttonInternet.setActionCommand("network");
         buttonInternet.addActionListener(this);
      }
      return buttonInternet;
   }

   /**
    * This method initializes buttonFile
    * 
    * @return javax.swing.JButton
    */
   private JButton getButtonFile() {
      // Its "file" command runs the load and check path in actionPerformed.
      if (buttonFile == null) {
         buttonFile = new JButton();
         buttonFile.setPreferredSize(new Dimension(100, 24));
         buttonFile.setFont(new Font("Tahoma", Font.PLAIN, 11));
         buttonFile.setMinimumSize(new Dimension(100, 26));
         buttonFile.setMaximumSize(new Dimension(100, 26));
         buttonFile.setText(Messages.getString("FirmwareDialog.63")); //$NON-NLS-1$
         buttonFile.setActionCommand("file");
         buttonFile.addActionListener(this);
      }
      return buttonFile;
   }

   @Override
   public void actionPerformed(ActionEvent e) {

      final String command = e.getActionCommand();

      if (command == null) {
         return;
      }

      if (command.equals("close")) {
         setVisible(false);
         dispose();
      }
      else if (command.equals("commit")) {

         // Runs the whole flash off the Swing thread. The named property changes let listeners of
         // the task, such as the progress dialog it is handed to, follow progress. Any exception
         // aborts the remaining steps, and processError reports it.
         SwingWorker<Void, Integer> task = new SwingWorker<Void, Integer>() {
            @Override
            protected Void doInBackground() {

               RandomArrayStream stream = new RandomArrayStream();
               int zaehler;

               try {

                  try {

                     // Reads the image's metadata. The features long is at 0x10, the long at 0x18
                     // is skipped, and the int type is at 0x20.
                     firmware.seek(0x10);
                     long features = firmware.readLong();
                     firmware.readLong();
                     int type = firmware.readInt();

                     // Block data starts at 0x100, so the remaining byte count sent in the init
                     // message covers all blocks together with their 4-byte length prefixes.
                     firmware.seek(0x100);
                     stream.writeInt(firmware.available());
                     stream.writeLong(features);

                     // The type int is appended to the init payload only for devices with the HW3
                     // flag. Other devices receive just the count and the features.
                     if (bap.hasFeature(IDevice.FEATURE_HW3)) {
                        stream.writeInt(type);
                     }

                  }
                  catch (IOException e) {
                     throw new PluginException(e);
                  }

                  // every block counts once for the transfer and once for the write
                  firePropertyChange("progressMax", null, firmware.available() * 2);

                  firePropertyChange("progressInfo", null, Messages.getString("FirmwareDialog.69"));

                  // The init reply is checked in three steps. A reply that is not an answer, that
                  // has the wrong data type, or whose first int is not STATE_INIT_OK each raises
                  // its own error code.
                  IMessage message = api.sendToConfigPort(bap, MESSAGE_FIRMWARE_INIT, stream, true,
                           60000);

                  if (message.getMessageType() != IMessage.MESSAGE_ANSWER) {
                     throw new PluginException(ERROR_RECEIVE_FAILED);
                  }

                  if (message.getDataType() != MESSAGE_FIRMWARE_STATE) {
                     throw new PluginException(ERROR_ALREADY_INITIALIZED);
                  }

                  if (message.getData().readInt() != STATE_INIT_OK) {
                     // This reads the next int of the reply data after the one just compared and
                     // prints it.
                     System.out.println(message.getData().readInt());
                     throw new PluginException(ERROR_NOT_INITIALIZED);
                  }

                  zaehler = 0;
                  // Each block in the image is an int length followed by that many bytes. The loop
                  // runs until the stream has no bytes left, so a length larger than what remains
                  // depends on how RandomArrayStream.read handles a short read.
                  while (firmware.available() > 0) {

                     int length;
                     byte[] data;

                     try {

                        length = firmware.readInt();
                        data = new byte[length];

                        firmware.read(data);

                     }
                     catch (IOException e) {
                        throw new PluginException(e);
                     }

                     firePropertyChange("progressInfo", null, Messages.getString("FirmwareDialog.71"));

                     // The same buffer stream is reused. Seeking to 0 and trimming empties it
                     // before the block is written, so no bytes from the init payload or the
                     // previous block are sent.
                     stream.seek(0);
                     stream.trim();
                     stream.writeInt(length);
                     stream.write(data);

                     // A block is first transferred with MESSAGE_FIRMWARE_DATA, then committed
                     // with a payload-less MESSAGE_FIRMWARE_WRITE. Each step needs its own
                     // accepted state reply before the next one is sent.
                     message = api.sendToConfigPort(bap, MESSAGE_FIRMWARE_DATA, stream, true, 60000);

                     if (message.getMessageType() != IMessage.MESSAGE_ANSWER) {
                        throw new PluginException(ERROR_RECEIVE_FAILED);
                     }

                     if (message.getDataType() != MESSAGE_FIRMWARE_STATE) {
                        throw new PluginException(ERROR_ALREADY_INITIALIZED);
                     }

                     if (message.getData().readInt() != STATE_TYPE_STATE) {
                        throw new PluginException(ERROR_WRITE_FAILED);
                     }

                     zaehler += length;
                     firePropertyChange("progress", null, zaehler);

                     firePropertyChange("progressInfo", null, Messages.getString("FirmwareDialog.74"));

                     message = api.sendToConfigPort(bap, MESSAGE_FIRMWARE_WRITE, null, true, 60000);

                     if (message.getMessageType() != IMessage.MESSAGE_ANSWER) {
                        throw new PluginException(ERROR_RECEIVE_FAILED);
                     }

                     if (message.getDataType() != MESSAGE_FIRMWARE_STATE) {
                        throw new PluginException(ERROR_ALREADY_INITIALIZED);
                     }

                     if (message.getData().readInt() != STATE_TYPE_STATE) {
                        throw new PluginException(ERROR_WRITE_FAILED);
                     }

                     zaehler += length;
                     firePropertyChange("progress", null, zaehler);

                  }

                  firePropertyChange("progressInfo", null, Messages.getString("FirmwareDialog.77"));
                  firePropertyChange("indeterminate", null, true);

                  // The complete step passes 240000 as its last argument, where the init, data and
                  // write steps pass 60000. Its progress is shown as indeterminate.
                  message = api.sendToConfigPort(bap, MESSAGE_FIRMWARE_COMPLETE, null, true, 240000);

                  if (message.getMessageType() != IMessage.MESSAGE_ANSWER) {
                     throw new PluginException(ERROR_RECEIVE_FAILED);
                  }

                  if (message.getDataType() != MESSAGE_FIRMWARE_STATE) {
                     throw new PluginException(ERROR_ALREADY_INITIALIZED);
                  }

                  if (message.getData().readInt() != STATE_TYPE_STATE) {
                     throw new PluginException(ERROR_WRITE_FAILED);
                  }

                  {

                     // The reboot command goes through the shorter sendToConfigPort overload, and
                     // no reply is read or checked.
                     stream.seek(0);
                     stream.trim();
                     stream.writeInt(COMMAND_REBOOT);
                     api.sendToConfigPort(bap, MESSAGE_COMMAND, stream);

                  }

                  firePropertyChange("progressInfo", null, Messages.getString("FirmwareDialog.80"));
                  firePropertyChange("indeterminate", null, true);

                  // Removing the device and clearing bap together arm deviceReceived. It accepts
                  // the next online report for the same MAC and stores it back into bap.
                  api.removeDevice(bap.getMac());
                  bap = null;

                  {

                     // wait until the rebooted device is reported again by deviceReceived
                     long starttime = System.currentTimeMillis();

                     // Polls every 10 ms for up to 120000 ms. If the device does not come back in
                     // that time, error code 6 is raised, which processError maps to its own
                     // message.
                     while ((bap == null) && ((starttime + 120000L) > System.currentTimeMillis())) {
                        Thread.sleep(10);
                     }

                     if (bap == null) {
                        throw new PluginException(6);
                     }

                  }

                  // Runs only after the device came back. Clearing the field means the next commit
                  // needs a newly loaded file.
                  firmware.close();
                  firmware = null;

               }
               catch (Exception exception) {
                  // The DONE state is fired by hand before the result is reported, on both the
                  // error path and the success path below.
                  firePropertyChange("state", null, SwingWorker.StateValue.DONE);
                  processError(exception);
                  return null;
               }
               finally {
                  // Closes only the message buffer. On failure the firmware stream stays open and
                  // keeps its current read position.
                  stream.close();
               }

               firePropertyChange("state", null, SwingWorker.StateValue.DONE);
               processSuccess();

               return null;

            }

         };

         // The progress dialog is built and given the task before execute is called.
         ProgressDialog<Void, Integer> progressDialog = new ProgressDialog<Void, Integer>(
                  FirmwareDialog.this, Messages.getString("FirmwareDialog.84"), task, false);

         progressDialog.setImage(plugin.loadImage("memory.png"));
         task.execute();

      }
      else if (command.equals("file")) {

         File file = getFile(Messages.getString("FirmwareDialog.87"));

         if (file == null) {
            return;
         }

         RandomArrayStream stream = new RandomArrayStream();

         long header = 0;
         long version = 0;
         long features = 0;
         long commands = 0;

         try {

            // Expected file layout: a long magic value, then version, features and commands as
            // longs. Anything failing to read, or a wrong magic value, ends in the catch below.
            stream.load(file);
            header = stream.readLong();

            if (header != 424150L) {
               throw new IOException("1");
            }

            version = stream.readLong();
            features = stream.readLong();
            commands = stream.readLong();

            // Each of the HW2, HW3 and BIER flags must be set in both the image and the device, or
            // in neither. For example, an image with HW3 for a device without HW3 throws "2".
            if (Tools.isFlagSet(features, IDevice.FEATURE_HW2) != Tools.isFlagSet(bap.getFeatures(),
                     IDevice.FEATURE_HW2)) {
               throw new IOException("2");
            }

            if (Tools.isFlagSet(features, IDevice.FEATURE_HW3) != Tools.isFlagSet(bap.getFeatures(),
                     IDevice.FEATURE_HW3)) {
               throw new IOException("2");
            }

            if (Tools.isFlagSet(features, IDevice.FEATURE_BIER) != Tools.isFlagSet(bap.getFeatures(),
                     IDevice.FEATURE_BIER)) {
               throw new IOException("2");
            }

            // Leaves the stream at the start of the blocks. The commit worker seeks back to read
            // the metadata anyway.
            stream.seek(0x100);

            // Assigned only after every check passes, so a failed load leaves any earlier firmware
            // field unchanged while the commit button is disabled.
            firmware = stream;

         }
         catch (IOException exception) {

            String message = exception.getMessage();

            // The exception message works as a code: "1" is a bad header and "2" a feature
            // mismatch. Any other message, or a null one, gets the generic read-error dialog.
            if ("1".equals(message) || "2".equals(message)) {

               if (message.equals("1")) {
                  JOptionPane.showMessageDialog(this, Messages
                           .getString("FirmwareDialog.91"), Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$ //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }
               else if (message.equals("2")) {
                  JOptionPane.showMessageDialog(this, Messages.getString(
                           "FirmwareDialog.94"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }

            }
            else {
               JOptionPane.showMessageDialog(this, Messages.getString(
                        "FirmwareDialog.96"), //$NON-NLS-1$
                        Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE);
            }

            exception.printStackTrace();

            // A rejected file clears the new-firmware fields and disables commit, whatever was
            // loaded before.
            buttonCommit.setEnabled(false);
            textFieldFeaturesNew.setText("");
            textFieldVersionNew.setText("");

            return;

         }

         // The commands value is passed on to setNewCommands, whose body is empty, so only version
         // and features are shown.
         setNewVersion(version);
         setNewFeatures(features);
         setNewCommands(commands);

         buttonCommit.setEnabled(true);

      }
      else if (command.equals("network")) {
         JOptionPane.showMessageDialog(this, Messages.getString(
                  "FirmwareDialog.101"), //$NON-NLS-1$
                  Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                  JOptionPane.INFORMATION_MESSAGE);
      }

   }

   private void processSuccess() {
      SwingUtilities.invokeLater(new Runnable() {

         @Override
         public void run() {

            updateTextFields();
            buttonCommit.setEnabled(false);
            textFieldFeaturesNew.setText("");
            textFieldVersionNew.setText("");

            Plugin pluginNetwork = api.getPlugin("Network", new PluginVersion(1, 0, 0, 0));

            boolean result = (pluginNetwork != null)
                     && pluginNetwork.hasMethod("saveConfig", Boolean.TYPE, bap, bapBackup);

            if (result && (bap != null)) {

               result = JOptionPane.showConfirmDialog(
                        FirmwareDialog.this, Messages.getString("FirmwareDialog.122"), Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$ //$NON-NLS-2$
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;

               if (result) {

                  try {
                     // saveConfig gets the rebooted device and the backup taken when the dialog
                     // opened. Its boolean decides between the success and the failure message,
                     // and a PluginException counts as false.
                     result = pluginNetwork.call("saveConfig", Boolean.TYPE, bap,
                              bapBackup).booleanValue();
                  }
                  catch (PluginException e) {
                     e.printStackTrace();
                     result = false;
                  }

                  if (result) {

                     // After a successful restore the device is removed from the API's list, so it
                     // has to be reported again.
                     api.removeDevice(bap.getMac());

                     JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                              .getString("FirmwareDialog.123"), //$NON-NLS-1$
                              Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                              JOptionPane.INFORMATION_MESSAGE);

                  } else {

                     JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                              .getString("FirmwareDialog.124"), //$NON-NLS-1$
                              Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                              JOptionPane.ERROR_MESSAGE);

                  }

               }

            } else {
               JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                        .getString("FirmwareDialog.105"), //$NON-NLS-1$
                        Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                        JOptionPane.INFORMATION_MESSAGE);
            }

         }

      });
   }

   /**
    * Prints the stack trace on the calling worker thread, then shows the message on the Swing
    * thread. PluginExceptions choose their message by error code, and codes without a branch fall
    * to a generic one. Other exceptions show their full stack trace text inside the dialog.
    */
   private void processError(final Exception e) {

      e.printStackTrace();

      SwingUtilities.invokeLater(new Runnable() {

         @Override
         public void run() {

            if (e instanceof PluginException) {

               PluginException pluginException = (PluginException) e;
               int errorcode = pluginException.getErrorcode();

               if (errorcode == ERROR_INIT_FAILED) {
                  JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                           .getString("FirmwareDialog.107"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }
               else if (errorcode == ERROR_RECEIVE_FAILED) {
                  JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                           .getString("FirmwareDialog.109"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }
               else if (errorcode == ERROR_WRITE_FAILED) {
                  JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                           .getString("FirmwareDialog.111"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }
               else if (errorcode == ERROR_ALREADY_INITIALIZED) {
                  JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                           .getString("FirmwareDialog.113"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }
               else if (errorcode == ERROR_NOT_INITIALIZED) {
                  JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                           .getString("FirmwareDialog.115"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }
               else if (errorcode == 6) {
                  JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                           .getString("FirmwareDialog.117"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }
               else {
                  JOptionPane.showMessageDialog(FirmwareDialog.this, Messages
                           .getString("FirmwareDialog.119"), //$NON-NLS-1$
                           Messages.getString("FirmwareDialog.106"), //$NON-NLS-1$
                           JOptionPane.ERROR_MESSAGE);
               }

            }
            else {
               JOptionPane
                        .showMessageDialog(
                                 FirmwareDialog.this,
                                 Messages.getString("FirmwareDialog.121") + Tools.getStackTrace(e), Messages.getString("FirmwareDialog.106"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
            }

         }
      });

   }

}
