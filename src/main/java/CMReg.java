/*
 * Registers license files with a local CodeMeter service and shows a small window while it works.
 * It reads a firm code, a product code and a list of license file paths from a config file. It
 * then looks for an existing license for that firm and product code. If one exists it warns and
 * exits. Otherwise it opens a register access with any firm code and feeds each listed file to the
 * license control call. It collects an error text per failed file and ends with either a silent
 * exit or one error dialog. Every outcome ends in System.exit.
 */
import com.wibu.cm.CodeMeter;
import com.wibu.cm.CodeMeterAct;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class CMReg extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared access handle; 0 means none is open. Either access method sets it, the license
	 * control call uses it, and releaseCm clears it.
	 */
	private static long	hcmse			= 0;
	/**
	 * Defaults only; getINIData replaces both with the first two config lines.
	 */
	private static long	firmCode		= 5000012;
	private static int	productCode		= 1;

	/**
	 * Set in initialize so the static methods can hide the window before they show a dialog.
	 */
	private static CMReg cmr			= null;

	/**
	 * Starts true and is only ever set false, so one failed file marks the whole run failed.
	 */
	private static boolean registerOK	= true;

	private static Vector<File> fileVector		= new Vector<File>();
	/**
	 * Filled in step with fileVector, one entry per file processed, with null for a success.
	 */
	private static Vector<String> messageVector	= new Vector<String>();

	/**
	 * When set, the final dialog shows only the virtual machine note instead of the collected
	 * error texts.
	 */
	private static boolean foundVM		= false;

	public CMReg() {

        super("");
        try {
            // False only when the config file cannot be opened or read. A bad firm or product code
            // line shows its own dialog and exits inside getINIData.
            if (!getINIData()){
				JOptionPane.showMessageDialog(
					null, "Error reading config file!\nAborting...",
					"Configuration ERROR", JOptionPane.ERROR_MESSAGE);
				System.exit(0);
            }
            initialize();
            pack();
            setMinimumSize(getSize());
        } catch (Exception ex) {
            System.exit(0);
        }    
	}

	private void initialize() {
        try {
            cmr = this;
            setIconImage(ImageLoader.loadImageResource("CmReg.png"));
            this.setTitle("CmReg");
            setLocationRelativeTo(null);
            // Together with the empty windowClosing handler, the close button does nothing; only
            // System.exit ends the program.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setResizable(false);
            add((
			    new JLabel("<HTML><PRE><I><BR><BR>" +
			    "        ... registering license ..." +
                "        <BR><BR></PRE></I></HTML>")
            ));
            setVisible(true);
            this.addWindowListener(new WindowAdapter(){
                @Override
                public void windowClosing(WindowEvent event){}
            });
        } catch (java.lang.Exception ex) {
            System.exit(0);
        }
	}
	
	public static void main(String[] args)
			throws Throwable {

		try {
			new CMReg();
			// A false result here also covers non-retry access errors, so those fall through to
			// the register path.
			if (CMReg.accessCmActForCheck(firmCode, productCode)) {
				//License found!
				CMReg.releaseCm();
				cmr.setVisible(false);
				JOptionPane.showMessageDialog(
					null, "Existing License found!\nRegistration aborted.",
					"WARNING", JOptionPane.WARNING_MESSAGE);
				System.exit(0);
			}
			else {
				//No License found! --> register
				if (CMReg.accessCmActForRegister()) {
					CodeMeterAct 		cmAct 		= new CodeMeterAct();
					//register license(s)
					if (fileVector.size() == 0){
						// Reached when the config lists no paths or none of the listed paths
						// exist.
						JOptionPane.showMessageDialog(
				            null, "No License found!",
				            "License Error", JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}
					else {
						try {
							for (int i = 0; i < fileVector.size(); i++){
								File pFile = fileVector.get(i);
								// Each file is read whole into an array sized by its length.
								byte[] wibuCmRaUData
									= new byte[(int) pFile.length()];
								InputStream in = new FileInputStream(pFile);
								in.read(wibuCmRaUData);
								// 21 = license control mode for adding a license
								if (!cmAct.cmActLicenseControl(
										hcmse, 21L,
										wibuCmRaUData)) {
									// The loop still goes on to the remaining files; the error
									// text is kept for the final dialog.
									registerOK = false;
									//Fehler beim Registrieren
									//feststellen
									messageVector.add(
											new String("\n" + CodeMeter.cmGetLastErrorText()));
									if (CodeMeter.cmGetLastErrorCode() == 254){
										foundVM = true;
									}

								}
								else {
									messageVector.add(null);
								}
								in.close();
								// Pauses three seconds after every file, so three files add nine
								// seconds.
								Thread.sleep(3000);
							}
						} catch (Exception ex1) {
							System.exit(0);
						}
					}
					CMReg.releaseCm();
					if (registerOK){
						System.exit(0);
					}
					else {
						cmr.setVisible(false);
						String message = "License registration failed!";
						// The per-file texts start with a newline, so each appears on its own line
						// under the headline.
						if (!foundVM) {
							for (int i = 0; i < messageVector.size(); i++){
								String eMsg = messageVector.get(i);
								if (eMsg != null){
									message += eMsg;
								}
							}
						}
						else {
							message += "\nVirtual Machines not supported!";
						}
						JOptionPane.showMessageDialog(
								null, message,
						        "License Error", JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}
				}
				else {
					cmr.setVisible(false);
					JOptionPane.showMessageDialog(
						null,
						"Error accessing CodeMeter!\n"
						+ "Please check your CodeMeter installation.",
						"CodeMeter Error", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			}
        } catch (java.lang.Exception ex) {
            System.exit(0);
        }
	}

	private static boolean accessCmActForCheck(
			long firmCode, long productCode) {

		CodeMeter.CMACCESS cmacc = new CodeMeter.CMACCESS();
		// access flags (0x10100)
		cmacc.ctrl 			= 65792L;
		cmacc.firmCode 		= firmCode;
		cmacc.productCode	= productCode;

		try {
			// Makes up to four attempts, each after a five second wait. Even a success takes five
			// seconds, and giving up takes twenty.
			for (int i = 0; i < 4; i++){
				Thread.sleep(5000);
				hcmse = CodeMeter.cmAccess(0, cmacc);
				if (hcmse != 0) {
					return true;
				}
				else {
					// 126: retry, anything else is a real failure
					if (CodeMeter.cmGetLastErrorCode() != 126) {
						return false;
					}
				}
			}
		} catch (Exception ex) {
			return false;
		}
		// Reached only when all four attempts ended with error 126.
		cmr.setVisible(false);
		String message = "CodeMeter Service not found!\nPlease install CodeMeter.";
		JOptionPane.showMessageDialog(
			null, message,
	        "Service Error", JOptionPane.ERROR_MESSAGE);
		System.exit(0);
		return false;	
	}

	private static void releaseCm() {
        //hcmse freigeben
        try {
            if (hcmse != 0) {
                CodeMeter.cmRelease(hcmse);
                // Resetting to 0 makes a repeated call do nothing.
                hcmse = 0;
            }
        } catch (Exception ex) {
            System.exit(0);
        }
	}

	public static boolean accessCmActForRegister() {
		try {
			CodeMeter.CMACCESS cmacc = new CodeMeter.CMACCESS();

			// access flags (0x80000), any firm code
			cmacc.ctrl 		= 524288L;
			cmacc.firmCode 	= 0L;

			hcmse 			= CodeMeter.cmAccess(0, cmacc);
			if (hcmse == 0)	return false;
			else			return true;	
		}
		catch (Exception ex){
			return false;		
		}
	}

	private static boolean getINIData(){
		try {
			String fileName = null;
			RandomAccessFile iniFile
					= new RandomAccessFile("config/CmReg.cfg","r");
			try {
				// Config format: the firm code on the first line, the product code on the second,
				// then one license file path per line up to the end.
				firmCode = Long.parseLong(iniFile.readLine());
				productCode = Integer.parseInt(iniFile.readLine());
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(
						null, "Error reading configuration ile!\nAborting...",
						"Configuration ERROR", JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			fileName = iniFile.readLine();
			while (fileName != null){
				File f = new File(fileName);
				// Paths that do not exist are skipped without a message.
				if (f != null && f.exists()){
					fileVector.add(f);
				}
				fileName = iniFile.readLine();
			}
			iniFile.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
}
