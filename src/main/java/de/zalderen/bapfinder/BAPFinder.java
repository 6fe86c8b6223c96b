/*
 * Runs the main window of a desktop tool that finds devices on the local network, lists them and
 * hosts plugins. The constructor loads images, builds the Swing layout through a chain of lazy
 * getters, loads and initializes plugins, and then starts three background threads. One thread
 * broadcasts request datagrams every 10 seconds, and a UDP and a TCP listener turn replies into
 * IDevice objects. Replies are merged into the shared list model on the event thread by MAC, then
 * handed to registered IDeviceListeners. The volatile f_terminate flag, set by terminate(), ends
 * all three loops.
 */
package de.zalderen.bapfinder;

import de.zalderen.bapfinder.components.JWizardHeader;
import de.zalderen.bapfinder.localization.Messages;
import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.tools.Message;
import de.zalderen.bapfinder.tools.RandomArrayStream;
import de.zalderen.bapfinder.tools.Tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serves plugins through the IBAPFinder callbacks and is also its own listener for the file menu,
 * list selection and the enabled state of plugin tabs.
 */
public class BAPFinder extends JFrame implements IBAPFinder, ActionListener, ListSelectionListener, ChangeListener, PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only datagrams whose second int equals this value are accepted by the UDP listener; all
	 * others are dropped.
	 */
	static final int MESSAGE_REQUEST_ANSWER = 5;
	static final int REQUEST_CONFIGURATION		= 1;
	/**
	 * loadPlugins skips any plugin whose needed API version, compared without build part, is
	 * higher than this value; getAPIVersion returns it as is.
	 */
	private static final PluginVersion apiVersion = new PluginVersion(1,2,0,0);
	/**
	 * Shared by the static CellRenderer, so they are filled in the constructor before the list can
	 * paint.
	 */
	private static BufferedImage imageBAP;
	private static BufferedImage imageBoSe;
	/**
	 * Set in the constructor and prepended by loadImage, so it must be assigned before the first
	 * image load.
	 */
	private static String imagePath;
	/**
	 * Filled from finder.ini in main; only the "language" key is read.
	 */
	private static Properties props;
	/**
	 * Volatile because terminate() may run on the event thread or a worker thread while three
	 * other threads poll it.
	 */
	private volatile boolean f_terminate;
	private JList listSelect;
	private Thread thread;
	private Thread serverThreadUDP;
	
	private Thread serverThreadTCP;
	private IDevice selectedDevice;
	/**
	 * Called on the UDP or TCP listener thread, not on the event thread.
	 */
	private List<IDeviceListener> listeners;	// Listeners to device events
	/**
	 * Kept in load order with at most one entry per name, as addPlugin enforces.
	 */
	private List<Plugin> plugins;					// Available plugins

	private JWizardHeader wizardHeader;
	
	private JScrollPane paneSelect;
	private JPanel jContentPane;
	
	private JPanel buttonPanel;
	private DefaultListModel listModel;
	private JSplitPane jSplitPane;
	private JMenuBar menuBar = null;
	private JMenu menuFile;
	private JTabbedPane tabbedPane;
	
	/**
	 * Order matters: imagePath before loadImage, and initialize() before the threads, because it
	 * creates listModel, which addDevice locks on. Plugins are initialized after the UI exists so
	 * their addButton and addComponent calls find buttonPanel and tabbedPane.
	 */
	public BAPFinder() {
		imagePath = getClass().getPackage().getName().replace('.', File.separatorChar) + File.separator + "images" + File.separatorChar;
		imageBAP = loadImage("bapkl.png");
		imageBoSe = loadImage("serverkl.png");
		
		listeners = new ArrayList<>();
		plugins = new ArrayList<>();
		
		initialize();
		loadPlugins();
		initPlugins();
		
		f_terminate = false;
		
		thread = new Thread(getBroadcastThread()); thread.start();
		serverThreadUDP = new Thread(getServerThreadUDP()); serverThreadUDP.start();
		serverThreadTCP = new Thread(getServerThreadTCP()); serverThreadTCP.start();
	}

	/**
	 * Each plugin receives this window as its IBAPFinder; an exception from one is printed and the
	 * others still initialize.
	 */
	private void initPlugins() {
		for (Plugin plugin : plugins) {
			try {
				plugin.initialize(this);
				System.out.println("Plugin \"" + plugin.getName() + "\" initialized. "
						+ "Plugin version: " + plugin.getVersion());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gathers candidate classes from the plugin package on the class path and from a "plugins"
	 * folder. Classes that are not Plugin subclasses or lack a public no-argument constructor
	 * throw in asSubclass, getConstructor or newInstance and are skipped by the empty catch.
	 */
	private void loadPlugins() {
		List<Class<?>> classList = new ArrayList<>();
		try {
			classList.addAll(Tools.getClasses("de.zalderen.bapfinder.plugins"));
			classList.addAll(Tools.getClassesFolder("plugins", "de.zalderen.bapfinder.plugins"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		for (Class<?> cls : classList) {
			try {
				Class<? extends Plugin> classPlugin = cls.asSubclass(Plugin.class);
				Constructor<? extends Plugin> constructor = classPlugin.getConstructor();
				Plugin plugin = constructor.newInstance();
				
				// Both sides use getVersionWithoutBuild, so a plugin is skipped only when that
				// value is greater than the application's.
				long neededAPIVersion = plugin.neededAPIVersion().getVersionWithoutBuild();
				if (neededAPIVersion > apiVersion.getVersionWithoutBuild()) {
					continue;
				}
				addPlugin(plugin);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Deduplicates by plugin name; only the first entry with the same name is checked. A newer
	 * version replaces the stored one at the same index, keeping load order. An equal or older
	 * version is discarded.
	 */
	private void addPlugin(Plugin plugin) {
		boolean exists = false;
		for (int idxPlugin = 0; idxPlugin < plugins.size(); idxPlugin++) {
			Plugin storedPlugin = plugins.get(idxPlugin);
			if (storedPlugin.getName().equals(plugin.getName())) {
				exists = true;
				long versionStoredPlugin = storedPlugin.getVersion().getVersionWithoutBuild();
				long versionGivenPlugin = plugin.getVersion().getVersionWithoutBuild();
				// With differing versions this conflict line is printed and then a replace or
				// discard line follows. For example, stored 1.0 and given 1.1 prints both lines
				// and replaces the entry.
				if (versionStoredPlugin != versionGivenPlugin) {
					System.err.println("Plugin \"" + plugin.getName() + "\" has a version conflict! "
							+ "Version stored: " + versionStoredPlugin + ", "
							+ "version new: " + versionGivenPlugin);
				} else {
					System.err.println("Plugin \"" + plugin.getName() + "\" already added. "
							+ "The given plugin will be discarded.");
				}
				if (versionStoredPlugin < versionGivenPlugin) {
					System.err.println("Stored plugin \"" + plugin.getName() + "\" is older "
							+ "and will be replaced with the new version.");
					plugins.remove(idxPlugin);
					plugins.add(idxPlugin, plugin);
				} else if (versionStoredPlugin > versionGivenPlugin) {
					System.err.println("Stored plugin \"" + plugin.getName() + "\" is newer. "
							+ "The given plugin will be discarded.");
				}
				break;
			}
		}
		if (!exists) {
			plugins.add(plugin);
		}
	}
	
	/**
	 * The window listener runs before the frame applies EXIT_ON_CLOSE. terminate() sets the flag,
	 * and the 1000 ms sleep gives the listener threads, whose sockets time out every 500 ms, time
	 * to see it and close their sockets.
	 */
	private void initialize() {
		this.setContentPane(getJContentPane());
		this.setTitle(Messages.getString("BAPFinder.16") + " (Version: " + getVersionStringBuild() + ")");
		this.setIconImage(loadImage("bapkl.png"));
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setSize(640, 480);
		// The initial 640x480 becomes the lower bound for resizing.
		this.setMinimumSize(this.getSize());
		this.setLocationRelativeTo(null);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				terminate();
				try {
					Thread.sleep(1000);
				} catch (Exception e1) { }
				super.windowClosing(e);
			}
		});
	}
	
	/**
	 * The target address comes from the system property bapfinder.broadcast and defaults to the
	 * limited broadcast address. Interfaces are enumerated again on each cycle, so adapters that
	 * come up later are used. Any exception outside the per-address try, such as an unresolvable
	 * property value, ends this thread and calls terminate(), which also stops both listeners.
	 */
	private Runnable getBroadcastThread() {
		return new Runnable() {
			@Override
			public void run() {
				try {
					InetAddress inetAddr = InetAddress.getByName(System.getProperty("bapfinder.broadcast", "255.255.255.255"));
					
					byte[] requestBytes = "BAPREQUEST".getBytes();
					DatagramPacket requestPkt = new DatagramPacket(requestBytes, requestBytes.length);
					
					// The second payload is a fixed 24-byte array; positions not set keep the zero
					// they get when the array is created.
					byte[] bytes = new byte[24];
					bytes[0] = (byte)0x02;bytes[1] = (byte)0x03;bytes[2] = (byte)0x04;bytes[3] = (byte)0x05;
					bytes[15] = (byte)0x03;
					bytes[19] = (byte)0x04;
					bytes[23] = (byte)0x01;
					requestBytes = bytes;
					
					DatagramPacket requestPkt2 = new DatagramPacket(requestBytes, requestBytes.length);
					
					while (!f_terminate){
						List<NetworkInterface> listInterfaces = new ArrayList<>();
						
						try {
							Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
							while (nets.hasMoreElements()) {
								NetworkInterface networkInterface = nets.nextElement();
								// Loopback, down and point-to-point adapters are left out.
								if (networkInterface.isLoopback()) {continue;}
								if (!networkInterface.isUp()) {continue;}
								if (networkInterface.isPointToPoint()) {continue;}
								listInterfaces.add(networkInterface);
							}
						} catch (Exception e) {
							// Error while getting interface list!
						}
						
						// Without a usable adapter the loop retries after 500 ms instead of the 10
						// s cycle.
						if (listInterfaces.size() == 0) {
							Thread.sleep(500);
							continue;		// No adapter found
						}
						
						for (NetworkInterface networkInterface : listInterfaces) {
							Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
							
							if (networkInterface.isLoopback()) {continue;}
							if (networkInterface.isPointToPoint()) {continue;}
							
							while (addrs.hasMoreElements()) {
								InetAddress adapterAddress = addrs.nextElement();
								
								// Only IPv4 addresses are used, since the broadcast target is
								// IPv4.
								if (adapterAddress instanceof Inet6Address) {
									continue;
								}
								
								// A connected DatagramSocket rejects a packet whose port differs
								// from the connected one. The ports are therefore reset here after
								// the previous address switched them to portServer.
								requestPkt.setPort(portBAP);
								requestPkt2.setPort(portBAP);
								
								DatagramSocket socket = null;
								// A failure on one address is reported and the search goes on with the others.
								try {
									// Binding to the adapter's own address with port 0, meaning
									// any free port, makes the datagram leave through that
									// adapter.
									socket = new DatagramSocket(new InetSocketAddress(adapterAddress, 0));
									socket.connect(inetAddr, portBAP);
									
									socket.send(requestPkt);
									socket.send(requestPkt2);
									
									// The first socket is closed before the variable is reused;
									// the finally block closes the second one, or the first if a
									// send failed.
									socket.close();
									
									requestPkt.setPort(portServer);
									requestPkt2.setPort(portServer);
									
									socket = new DatagramSocket(new InetSocketAddress(adapterAddress, 0));
									socket.connect(inetAddr, portServer);
									
									socket.send(requestPkt);
									socket.send(requestPkt2);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									if (socket != null) { socket.close(); }
								}
							}
						}
						// One full round covers every address on both ports, then waits 10 s.
						Thread.sleep(10000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					terminate();
				}
			}
		};
	}
	
	/**
	 * Only sets the flag; each thread notices it after its current socket timeout or sleep.
	 */
	private void terminate() {
		f_terminate = true;
	}

	/**
	 * Runs on the event thread through invokeAndWait. The MAC string is the identity. A known
	 * device is updated in place and set back at the same index so the JList repaints that row; an
	 * unknown one is appended.
	 */
	private void addDevice(IDevice device) {
		synchronized(listModel) {
			for (int idxDevice = 0; idxDevice < listModel.size(); idxDevice++) {
				IDevice tmpDevice = (IDevice) listModel.get(idxDevice);
				
				if (tmpDevice.getMac().equals(device.getMac())) {
					tmpDevice.update(device);
					listModel.set(idxDevice, tmpDevice);
					return;
				}
			}
			listModel.addElement(device);
		}
	}
	
	/**
	 * Binding portBAP failing ends the whole process with status 1. The 500 ms receive timeout
	 * lets the loop check f_terminate about twice per second; each timeout lands in the outer
	 * catch, which sleeps 100 ms.
	 */
	private Runnable getServerThreadUDP() {
		return new Runnable() {
			@Override
			public void run() {
				DatagramSocket dsock = null;
				byte[] buffer = new byte[1024];
				
				try {
					dsock = new DatagramSocket(portBAP);
					dsock.setSoTimeout(500);
				} catch (SocketException ex1) {
					ex1.printStackTrace();
					System.exit(1);
				}
				
				while(true) {
					if (f_terminate) {
						try {
							dsock.close();
						} catch (Exception e) { }
						return;
					}
					try {
						DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);

						dsock.receive(pkt);
						
						IDevice device = null;
						// The buffer is reused for every packet, so only the received length is
						// copied out.
						byte[] data = new byte[pkt.getLength()];
						
						System.arraycopy(pkt.getData(), 0, data, 0, pkt.getLength());
						
						if (pkt.getAddress().toString().equals("/10.0.0.134")) {
							System.out.println(pkt.getAddress());
							System.out.println(Tools.toHexString(data));
						}
						
						// Wire format: three big-endian ints (config type, message type, payload
						// length), then the payload. For example, a datagram of 12 header bytes
						// plus 40 payload bytes declaring length 40 is accepted, while declaring
						// 41 is rejected.
						ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
						DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
						
						int configType;
						int length;
						try {
							configType = dataInputStream.readInt();
							if ((configType != 0x06070809) && (configType != 0x10111213)) { throw new Exception("No Device Message"); }
							
							int messageType = dataInputStream.readInt();
							if (messageType != MESSAGE_REQUEST_ANSWER) { throw new Exception("Only configurations are allowed"); }
							
							length = dataInputStream.readInt();
							if ((length < 0) || (length > dataInputStream.available())) { throw new Exception("Invalid configuration length"); }
							data = new byte[length];
							// Reads the whole payload in one call, since the length check
							// guarantees that many bytes remain in the array stream.
							dataInputStream.read(data);
							
							try { dataInputStream.close(); } catch(Exception e) { }
							try { byteArrayInputStream.close(); } catch(Exception e) { }
							
							// The config type chooses the device class, and each device is given
							// the port it was reached on.
							if (configType == 0x06070809) {				// BAP
								device = new BAP(data, portBAP);
							} else if (configType == 0x10111213) {	// BoSe Server
								device = new BoSeServer(data, portServer);
							} else {
								device = null;
								throw new Exception("No Device Message");
							}
							
							try {
								final IDevice device1 = device;
								// invokeAndWait confines list model changes to the event thread
								// and ensures the device is listed before listeners hear of it. If
								// that fails, the error is printed and listeners are still
								// notified.
								EventQueue.invokeAndWait(new Runnable() {
									@Override
									public void run() {
										addDevice(device1);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							fireDeviceReceived(device);
						} catch (Exception e) {
							// Message is not a device message
						} finally {
							try { dataInputStream.close(); } catch(Exception e) { }
							try { byteArrayInputStream.close(); } catch(Exception e) { }
						}
					} catch (Exception e) {
						try {
							Thread.sleep(100);
						} catch (Exception e1) { }
					}
				}
			}
		};
	}
	
	/**
	 * Listens on the same number as the UDP listener; TCP and UDP ports are separate, so both
	 * binds can succeed. If the bind fails, terminate() stops all threads and this loop never
	 * runs. Accept times out every 500 ms so the flag is polled.
	 */
	private Runnable getServerThreadTCP() {
		return new Runnable() {
			@Override
			public void run() {
				ServerSocket ssock = null;
				try {
					ssock = new ServerSocket(portBAP, 1000);
					ssock.setSoTimeout(500);
				} catch (IOException e1) {
					e1.printStackTrace();
					terminate();
				}
				
				Socket sock = null;
				InputStream is = null;
				OutputStream os = null;
				while(!f_terminate) {
					try {
						sock = ssock.accept();
						is = sock.getInputStream();
						os = sock.getOutputStream();
						
						int c;
						StringBuffer sb = new StringBuffer();
						
						// Reads until the peer closes its side, so a device must end its stream
						// before anything is parsed. Each byte becomes one char.
						while((c = is.read()) != -1) {
							sb.append((char) c);
						}
						
						if (sb.indexOf("BAPANSWER") == -1) {
							System.err.println("Received wrong answer. "
									+ "Received String: " + sb);
							throw new Exception();
						}
						
						// Drops everything up to and including the first '#'; for "BAPANSWER#abc"
						// this leaves "abc". Without a '#', indexOf gives -1 and nothing is
						// removed.
						sb.delete(0, sb.indexOf("#")+1);
						
						BAP bap = new BAP(sb.toString(), sock.getInetAddress().getHostAddress());
						
						try {
							EventQueue.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									addDevice(bap);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
						fireDeviceReceived(bap);
						
						// "OK" is written only after the device is listed and listeners have
						// returned.
						os.write("OK".getBytes());
						os.flush();
						
						os.close();
						is.close();
						sock.close();
					} catch (Exception e) {
						try {
							sock.close();
						} catch (Exception e1) { }
						try {
							is.close();
						} catch (Exception e1) { }
						try {
							os.close();
						} catch (Exception e1) { }
							try { Thread.sleep(100); } catch (Exception e1) { }
					}
				}
				try {
					ssock.close();
				} catch (Exception e) { }
			}
		};
	}

	/**
	 * Runs on whichever listener thread received the device, in registration order.
	 */
	private void fireDeviceReceived(IDevice device) {
		for (IDeviceListener listener : listeners) {
			listener.deviceReceived(device);
		}
	}
	
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			buttonPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		}
		
		return buttonPanel;
	}
	
	/**
	 * Shifts every existing button one column right and removes its weight, then puts the new
	 * button at column 0 with weightx 1, anchored east. The buttons therefore stay right-aligned
	 * with the newest leftmost: add A, then B, and A sits at column 1 and B at column 0. Every
	 * component in the panel must be a JButton, and buttonPanel must already exist. pack() resizes
	 * the window to fit.
	 */
	@Override
	public void addButton(JButton button) {
		Component[] components = buttonPanel.getComponents();
		for (int idxComponents = 0; idxComponents < components.length; idxComponents++) {
			JButton tmpButton = (JButton) components[idxComponents];
			GridBagLayout layout = (GridBagLayout) buttonPanel.getLayout();
			GridBagConstraints constraints = layout.getConstraints(tmpButton);
			constraints.gridx++;
			constraints.weightx = 0.0;
			constraints.insets = new Insets(5, 0, 5, 5);
			layout.setConstraints(tmpButton, constraints);
		}
		GridBagConstraints constraintsButton = new GridBagConstraints();
		constraintsButton.gridx = 0;
		constraintsButton.insets = new Insets(5, 5, 5, 5);
		constraintsButton.weightx = 1.0;
		constraintsButton.anchor = GridBagConstraints.EAST;
		constraintsButton.gridy = 0;
		buttonPanel.add(button, constraintsButton);
		this.pack();
	}

	private JSplitPane getJSplitPane() {
		if (jSplitPane == null) {
			jSplitPane = new JSplitPane();
			jSplitPane.setDividerLocation(215);
			jSplitPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			jSplitPane.setLeftComponent(getPaneSelect());
			jSplitPane.setRightComponent(getTabbedPane());
		}
		return jSplitPane;
	}

	private JMenuBar getMenu() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			menuBar.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			menuBar.add(getFileMenu());
		}
		return menuBar;
	}

	/**
	 * The labels are literal rather than taken from Messages; the "language" command is routed to
	 * actionPerformed.
	 */
	private JMenu getFileMenu() {
		if (menuFile == null) {
			menuFile = new JMenu("Datei");
			
			JMenuItem language = new JMenuItem("Sprache");
			language.setActionCommand("language");
			language.addActionListener(this);
			
			menuFile.add(language);
		}
		return menuFile;
	}

	/**
	 * finder.ini is read from the working directory; a missing file leaves props empty. The
	 * "language" value is split on "_": "de" gives language only, "de_at" gives language and
	 * country "AT", and a third part becomes the variant. "default" or no value keeps the JVM
	 * locale.
	 */
	public static void main(String[] args) throws Throwable {
		BAPFinder.props = new Properties();
		FileInputStream is = null;
		try {
			is = new FileInputStream("./finder.ini");
			props.load(is);
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) { }
		}
		String language = props.getProperty("language");
		if (language != null) {
			if (!language.equals("default")) {
				String tmpLang[] = language.split("_");
				Locale locale = null;
				if (tmpLang.length == 1) {
					locale = new Locale(tmpLang[0]);
				}
				if (tmpLang.length == 2) {
					locale = new Locale(tmpLang[0], tmpLang[1].toUpperCase());
				} else if (tmpLang.length > 2) {
					locale = new Locale(tmpLang[0], tmpLang[1].toUpperCase(), tmpLang[2]);
				}
				if (locale != null) {
					Locale.setDefault(locale);
					JComponent.setDefaultLocale(locale);
				}
			}
		}
		// Only replaces Swing's default Metal look and feel with the system one; a failure keeps
		// Metal.
		if (UIManager.getLookAndFeel().getName().equals("Metal")) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) { }
		}
		// The window is built and shown on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				BAPFinder bapFinder = new BAPFinder();
				bapFinder.setVisible(true);
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command == null) {
			return;
		}
		if (command.equals("language")) {
			new LanguageSelection(this).setVisible(true);
			return;
		}
	}
	
	/**
	 * Reads length UTF-16 chars of two bytes each, so length 3 consumes 6 bytes. Length 0 gives
	 * null rather than "", a negative length gives "", and any read error gives null.
	 */
	public static String recodeString(DataInputStream dis, int length) {
		if (length == 0) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			try {
				sb.append(dis.readChar());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return sb.toString();
	}

	/**
	 * Every selection event, including index -1 for no selection, is passed to each plugin in list
	 * order.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (listSelect.getSelectedIndex() == -1) {
			selectedDevice = null;
		} else {
			selectedDevice = (IDevice) listSelect.getSelectedValue();
		}
		for (Plugin plugin : plugins) {
			plugin.selectedDeviceChanged(selectedDevice);
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
	}

	private JWizardHeader getWizardHeader() {
		if (wizardHeader == null) {
			wizardHeader = new JWizardHeader();
			wizardHeader.setTextHeader1(Messages.getString("BAPFinder.68")); // $NON-NLS-1$
			wizardHeader.setTextHeader2(Messages.getString("BAPFinder.69")); // $NON-NLS-1$
			wizardHeader.setImage(loadImage("bap.png"));
		}
		return wizardHeader;
	}
	
	/**
	 * listModel is created here, so the list must be built before addDevice or removeDevice can
	 * run. Single selection makes getSelectedValue the one chosen device.
	 */
	private JList getListSelect() {
		if (listSelect == null) {
			listModel = new DefaultListModel<IDevice>();
			
			listSelect = new JList<>();
			listSelect.setFont(new Font("Tahoma", Font.PLAIN, 11));
			listSelect.setCellRenderer(new CellRenderer());
			listSelect.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			listSelect.setModel(listModel);
			listSelect.addListSelectionListener(this);
		}
		return listSelect;
	}
	
	private JScrollPane getPaneSelect() {
		if (paneSelect == null) {
			paneSelect = new JScrollPane();
			paneSelect.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("BAPFinder.72"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), new Color(51, 51, 51))); //$NON-NLS-1$
			paneSelect.setBackground(this.getBackground());
			paneSelect.setViewportView(getListSelect());
		}
		return paneSelect;
	}
	
	/**
	 * Rows, top to bottom: 0 the wizard header, 1 the menu bar (placed in the content pane rather
	 * than set on the frame), 2 the split pane, which alone takes extra space, and 3 the button
	 * panel.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints constraintsMenu = new GridBagConstraints();
			constraintsMenu.gridx = 0;
			constraintsMenu.gridy = 1;
			constraintsMenu.fill = GridBagConstraints.HORIZONTAL;
			GridBagConstraints constraintsJSplitPane = new GridBagConstraints();
			constraintsJSplitPane.fill = GridBagConstraints.BOTH;
			constraintsJSplitPane.gridy = 2;
			constraintsJSplitPane.weightx = 1.0;
			constraintsJSplitPane.weighty = 1.0;
			constraintsJSplitPane.gridx = 0;
			GridBagConstraints constraintsButtonPanel = new GridBagConstraints();
			constraintsButtonPanel.gridx = 0;
			constraintsButtonPanel.fill = GridBagConstraints.HORIZONTAL;
			constraintsButtonPanel.gridy = 3;
			GridBagConstraints constraintsWizardHeader = new GridBagConstraints();
			constraintsWizardHeader.gridx = 0;
			constraintsWizardHeader.gridy = 0;
			constraintsWizardHeader.fill = GridBagConstraints.HORIZONTAL;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getWizardHeader(), constraintsWizardHeader);
			jContentPane.add(getMenu(), constraintsMenu);
			jContentPane.add(getJSplitPane(), constraintsJSplitPane);
			jContentPane.add(getButtonPanel(), constraintsButtonPanel);
		}
		return jContentPane;
	}
	
	/**
	 * ORing with 0x100 forces three hex digits, and substring(1) drops the leading 1, giving two
	 * lowercase digits per byte. For example, byte -1 becomes 0x1ff and then "ff", and byte 5
	 * becomes 0x105 and then "05". An empty array gives "".
	 */
	public static String getHexString(byte[] bytes) {
		StringBuffer hexString = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			String hexNumber = Integer.toHexString(0xFF & bytes[i]|0x100).substring(1);
			hexString.append((hexNumber.length()<2 ? "0" : "") + hexNumber);
		}
		return hexString.toString();
	}
	
	@Override
	public IMessage sendToConfigPort(IDevice device, int messageType, RandomArrayStream stream) {
		return Tools.sendToConfigPort(device, messageType, stream);
	}

	@Override
	public IMessage sendToConfigPort(IDevice device, int messageType, RandomArrayStream stream, boolean needAnswer, int timeout) {
		return Tools.sendToConfigPort(device, messageType, stream, needAnswer, timeout);
	}
	
	@Override
	public Locale getLanguage() {
		// Returns a new Locale for language code "de" on every call.
		return new Locale("de");
	}

	/**
	 * For "bapkl.png" it first tries the class path resource
	 * "/de/zalderen/bapfinder/images/bapkl.png". A missing resource makes ImageIO.read fail, and
	 * then the same relative path is tried as a file from the working directory. If both fail, the
	 * first error is printed and null is returned.
	 */
	public static BufferedImage loadImage(String path) {
		path = imagePath + path;
		
		BufferedImage image = null;
		
		try {
			image = ImageIO.read(BAPFinder.class.getResourceAsStream("/" + path.replace(File.separatorChar, '/')));
		} catch (Exception e) {
			try {
				image = ImageIO.read(new File(path));
			} catch (Exception e1) {
				System.err.println("BAPFinder.loadImage() --> Error while loading image: " + e.getMessage());
				return null;
			}
		}
		return image;
	}
	
	/**
	 * Takes a snapshot under the list lock, searches outside it and removes under the lock again;
	 * only the first MAC match is removed. selectedDevice is cleared whenever a device is removed,
	 * without calling the plugins directly.
	 */
	@Override
	public void removeDevice(String mac) {
		Object[] arr;
		
		synchronized(listModel) {
			arr = listModel.toArray();
		}
		
		IDevice foundDevice = null;
		for (Object object : arr) {
			IDevice device = (IDevice) object;
			if (device.getMac().equals(mac)) {
				foundDevice = device;
				break;
			}
		}
		
		if (foundDevice != null) {
			synchronized(listModel) {
				listModel.removeElement(foundDevice);
			}
			selectedDevice = null;
		}
	}
	
	@Override
	public void addBAPListener(IDeviceListener listener) {
		// A listener already present by equals is not added twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeBAPListener(IDeviceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Frame getWindow() {
		return this;
	}

	@Override
	public IDevice getSelectedDevice() {
		return selectedDevice;
	}

	@Override
	public void addToContextMenu(JMenuItem menuItem) {
		// The popup menu is created with the first item; later items are appended in call order.
		if (listSelect.getComponentPopupMenu() == null) {
			listSelect.setComponentPopupMenu(new JPopupMenu());
		}
		listSelect.getComponentPopupMenu().add(menuItem);
	}
	
	@Override
	public PluginVersion getAPIVersion() {
		return apiVersion;
	}

	/**
	 * Builds an HTML label per device; devices that are not UDP are struck through. For a BAP with
	 * version 12 and the high-speed and buffer features, the last line reads "12 - HS, B" in their
	 * colors. cnt decides whether a comma precedes each tag, and version 0 shows a Messages text
	 * instead.
	 */
	private static class CellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			BufferedImage image = null;
			
			if (value instanceof IBAP) {
				image = BAPFinder.imageBAP;
				IBAP bap = (IBAP) value;
				
				String tmpVersion = bap.getVersion() == 0 ? Messages.getString("BAPFinder.25") : String.valueOf(bap.getVersion());
				tmpVersion += " - ";
				int cnt = 0;
				if (bap.hasFeature(IDevice.FEATURE_HIGHSPEED)) {
					tmpVersion += "<font color=\"#FF0000\">HS</font>";
					cnt++;
				}
				if (bap.hasFeature(IDevice.FEATURE_STANDALONE)) {
					if (cnt > 0){tmpVersion += ", ";}
					// SA-E replaces SA only when the standalone feature is also set.
					if (bap.hasFeature(IDevice.FEATURE_STANDALONE_EXTENDED)) {
						tmpVersion += "<font color=\"#00A000\">SA-E</font>";
					} else {
						tmpVersion += "<font color=\"#00A000\">SA</font>";
					}
					cnt++;
				}
				if (bap.hasFeature(IDevice.FEATURE_ESP3)) {
					if (cnt > 0){tmpVersion += ", ";}
					tmpVersion += "<font color=\"#0000A0\">E3</font>";
					cnt++;
				}
				if (bap.hasFeature(IDevice.FEATURE_DEBUG)) {
					if (cnt > 0){tmpVersion += ", ";}
					tmpVersion += "<font color=\"#FF8A00\">D</font>";
					cnt++;
				}
				if (bap.hasFeature(IDevice.FEATURE_COMMANDS)) {
					if (cnt > 0){tmpVersion += ", ";}
					tmpVersion += "<font color=\"#3A35A2\">C</font>";
					cnt++;
				}
				if (bap.hasFeature(IDevice.FEATURE_BUFFER)) {
					if (cnt > 0){tmpVersion += ", ";}
					tmpVersion += "<font color=\"#EC13C1\">B</font>";
					cnt++;
				}
				// This feature only chooses the Messages key used for the first line.
				if (bap.hasFeature(IDevice.FEATURE_BIER)) {
					value = "<html>" + (bap.isUdp() ? "" : "<STRIKE>") + Messages.getString("BAPFinder.0") + " " + bap.getId() + "<br>" + Messages.getString("BAPFinder.122") + " " + bap.getMac() + "<br>" + Messages.getString("BAPFinder.125") + " " + tmpVersion + (bap.isUdp() ? "" : "</STRIKE>") + "</html>";
				} else {
					value = "<html>" + (bap.isUdp() ? "" : "<STRIKE>") + Messages.getString("BAPFinder.129") + " " + bap.getId() + "<br>" + Messages.getString("BAPFinder.122") + " " + bap.getMac() + "<br>" + Messages.getString("BAPFinder.125") + " " + tmpVersion + (bap.isUdp() ? "" : "</STRIKE>") + "</html>";
				}
			} else if (value instanceof IBoSeServer) {
				image = BAPFinder.imageBoSe;
				IBoSeServer bapServer = (IBoSeServer) value;
				
				String tmpVersion = bapServer.getVersion() == 0 ? Messages.getString("BAPFinder.25") : bapServer.getVersionString();
				tmpVersion += " - ";
				int cnt = 0;
				if (bapServer.hasFeature(IDevice.FEATURE_COMMANDS)) {
					if (cnt > 0){tmpVersion += ", ";}
					tmpVersion += "<font color=\"#3A35A2\">C</font>";
					cnt++;
				}
				
				// The MAC text without colons is parsed as hex, which throws if it is not hex or
				// does not fit a signed long. If it equals the id, the id is shown as
				// colon-separated hex trimmed to the MAC string's length; otherwise the id is
				// shown in decimal.
				String tmpIMEI = bapServer.getMac();
				long tmpMAC = Long.parseLong(tmpIMEI.replace(":", ""), 16);
				long tmpID = bapServer.getId();
				String mac;
				if (tmpMAC == tmpID) {
					mac = Tools.toHexString(tmpID, true, ":");
					int macLength = tmpIMEI.length();
					mac = mac.substring(mac.length() - macLength);
				} else {
					mac = String.valueOf(tmpID);
				}
				
				value = "<html>" + (bapServer.isUdp() ? "" : "<STRIKE>") + "IMEI " + mac + "<br>" + Messages.getString("BAPFinder.122") + " " + bapServer.getMac() + "<br>" + Messages.getString("BAPFinder.125") + " " + tmpVersion + (bapServer.isUdp() ? "" : "</STRIKE>") + "</html>";
			}
			// The superclass renders the HTML string built above as the label text; the icon and
			// border are added afterwards.
			Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (component instanceof JLabel) {
				((JLabel)component).setIcon(new ImageIcon(image));
				((JLabel)component).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			}
			return component;
		}
	}
	
	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
			tabbedPane.setFont(new Font("Tahoma", Font.PLAIN, 11));
			tabbedPane.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), Messages.getString("BAPFinder.92"), TitledBorder.LEADING, TitledBorder.TOP, new Font("Tahoma", Font.PLAIN, 11), null));
		}
		return tabbedPane;
	}
	
	/**
	 * The tab is titled with the component's name and follows its "enabled" property through
	 * propertyChange. An enabled component becomes the selected tab; a null component is ignored.
	 * tabbedPane must already exist.
	 */
	@Override
	public void addComponent(Component component) {
		if (component != null) {
			component.addPropertyChangeListener(this);
			tabbedPane.addTab(component.getName(), component);
			if (component.isEnabled()) {
				tabbedPane.setSelectedComponent(component);
			}
			int index = tabbedPane.indexOfComponent(component);
			if (index != -1) {
				tabbedPane.setEnabledAt(index, component.isEnabled());
			}
		}
	}
	
	@Override
	public IMessage broadcastToConfigPort(IDevice device, int messageType, RandomArrayStream stream) {
		// A device that is not UDP gets an immediate MESSAGE_FAILED result and nothing is sent.
		if (device.isUdp()) {
			return Tools.broadcastToConfigPort(device, messageType, stream);
		} else {
			return new Message(IMessage.MESSAGE_FAILED, 0, null);
		}
	}

	/**
	 * Returns the plugin with this name if its full version, build included, is at least the
	 * requested one, otherwise null. Names are unique in the list, so at most one can match.
	 */
	@Override
	public Plugin getPlugin(String name, PluginVersion version) {
		for (Plugin plugin : plugins) {
			if (plugin.getName().equals(name)) {
				if (plugin.getVersion().getVersion() >= version.getVersion()) {
					return plugin;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reacts only to "enabled" changes from components that are tabs here. Disabling the selected
	 * tab leaves no tab selected; re-enabling does not select it again.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object source = evt.getSource();
		if (!(source instanceof Component)) {
			return;
		}
		String propertyName = evt.getPropertyName();
		if (propertyName.equals("enabled")) {
			Component component = (Component) source;
			int index = tabbedPane.indexOfComponent(component);
			if (index == -1) {
				return;
			}
			Object newValue = evt.getNewValue();
			if (!(newValue instanceof Boolean)) {
				return;
			}
			Boolean newState = (Boolean) newValue;
			tabbedPane.setEnabledAt(index, newState);
			if (!newState.booleanValue()) {
				if (tabbedPane.getSelectedIndex() == index) {
					tabbedPane.setSelectedIndex(-1);
				}
			}
		}
	}
	
	/**
	 * portBAP is both listened on and broadcast to; portServer is only a broadcast target and is
	 * given to BoSeServer objects.
	 */
	private final static int portBAP														= 2006;
	private final static int portServer													= 32006;
	
	/**
	 * Read once from ReleaseInfo when the class is initialized.
	 */
	private final static int major				= ReleaseInfo.getMajor();
	private final static int minor				= ReleaseInfo.getMinor();
	private final static int patch				= ReleaseInfo.getPatch();
	private final static int build				= ReleaseInfo.getBuildNumber();
	
	private final static Date buildDate = ReleaseInfo.getBuildDate();
	
	/**
	 * For major 1, minor 2 and patch 3 this gives "1.2.3".
	 */
	public static String getVersionString() {
		return String.format("%d.%d.%d", major, minor, patch);
	}
	
	/**
	 * The build number is zero-padded to four digits, so build 7 gives "1.2.3 Build 0007"; used in
	 * the window title.
	 */
	public static String getVersionStringBuild() {
		return String.format("%d.%d.%d Build %04d", major, minor, patch, build);
	}
}
