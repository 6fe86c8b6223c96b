package de.zalderen.bapfinder;

import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.tools.RandomArrayStream;

import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JMenuItem;

/**
 * Host API handed to each plugin in Plugin.initialize. The FEATURE_* values in IDevice are single
 * bits, so a features value OR-combines them; for example 128 | 256 = 384 means firmware update
 * plus protocol, and hasFeature tests one such bit.
 */
public interface IBAPFinder {

	/**
	 * Register with addBAPListener and unregister with removeBAPListener. It is called once for
	 * each newly found device.
	 */
	public interface IDeviceListener {
		/**
		 * Listener for devices
		 * Method is being called when a new device is found
		 * @param device new found device
		 */
		public void deviceReceived(IDevice device);
	}

	/**
	 * Get language
	 * @return language as locale
	 */
	public Locale getLanguage();

	/**
	 * Add another button to the header line
	 * @param button another button
	 */
	public void addButton(final JButton button);

	/**
	 * Add an item to the context menu
	 * @param menuItem an new menu item
	 */
	public void addToContextMenu(final JMenuItem menuItem);

	/**
	 * Add another component to the main window.
	 * @param component another component
	 */
	public void addComponent(final Component component);

	/**
	 * Remove device from device list
	 * @param mac MAC address of device to be removed
	 */
	public void removeDevice(final String mac);

	/**
	 * Adds a listener for new BAPs, which are received
	 * @param listener
	 */
	public void addBAPListener(final IDeviceListener listener);

	/**
	 * Removes a listener
	 * @param listener
	 */
	public void removeBAPListener(final IDeviceListener listener);

	/**
	 * Returns window
	 * @return main window
	 */
	public Window getWindow();

	/**
	 * Returns selected device or null if no device was selected
	 * @return selected device, null = no device
	 */
	public IDevice getSelectedDevice();

	/**
	 * Send message to BAP's config port and wait for an answer.
	 * @param device device, which should get the message
	 * @param dataType Message type
	 * @param data Data
	 * @return Answer (null = failed)
	 */
	public IMessage sendToConfigPort(IDevice device, int dataType,
			de.zalderen.bapfinder.tools.RandomArrayStream data);

	/**
	 * Send message to BAP's config port and, if asked, wait for an answer.
	 * @param device device, which should get the message
	 * @param dataType Message type
	 * @param data Data
	 * @param waitForAnswer wait for an answer?
	 * @param timeout time to wait for the answer
	 * @return Answer (null = failed)
	 */
	public IMessage sendToConfigPort(IDevice device, int dataType,
			de.zalderen.bapfinder.tools.RandomArrayStream data,
			boolean waitForAnswer, int timeout);

	/**
	 * Broadcast message to BAP's config port
	 * @param device device, which should get the message
	 * @param dataType Message type
	 * @param data Data
	 * @return Answer
	 */
	public IMessage broadcastToConfigPort(IDevice device, int dataType,
			de.zalderen.bapfinder.tools.RandomArrayStream data);

	/**
	 * Get version of API.
	 * @return API-version
	 */
	public PluginVersion getAPIVersion();

	/**
	 * Get plugin by name. You can use this to work with other plugins.
	 * If plugin is not found, then null is returned.
	 * @param name plugin name
	 * @param version version, that is needed
	 * @return plugin object or null
	 */
	public Plugin getPlugin(String name, PluginVersion version);

	/**
	 * Message exchanged with a BAP's config port. The sendToConfigPort methods return one as the
	 * answer, or null when sending failed.
	 */
	public interface IMessage {

		/**
		 * Values for messageType. Replies may carry any of these, so callers check the type before
		 * reading data.
		 * MESSAGE_ANSWER is the first int that the BAP and BoSeServer byte constructors require.
		 */
		public static final int MESSAGE_ANSWER = 1;
		public static final int MESSAGE_OK = 2;
		public static final int MESSAGE_FAILED = 3;

		public int getMessageType();

		public void setMessageType(int messageType);

		/**
		 * Data type is kept separate from the message type, so one message type can carry
		 * different payloads.
		 */
		public int getDataType();

		public void setDataType(int dataType);

		/**
		 * Payload of the message, as passed to or returned from sendToConfigPort and
		 * broadcastToConfigPort.
		 */
		public RandomArrayStream getData();

		public void setData(RandomArrayStream data);
	}

	/**
	 * Container to set BAP-settings. Here you find all possible settings of a BAP
	 */
	public interface IBAP extends IDevice {

		/**
		 * Is BAP in DHCP-Mode?
		 * @return true --> yes
		 * 		   false --> no
		 */
		public boolean isDhcp();

		/**
		 * Set DHCP-Mode
		 * @param dhcp DHCP-Mode
		 */
		public void setDhcp(boolean dhcp);

		/**
		 * Is BAP an IPv6-Device?
		 * @return true --> yes
		 * 		   false --> no
		 */
		public boolean isIpv6();

		/**
		 * Set device to IPv6
		 * @param ipv6 IPv6 or not?
		 */
		public void setIpv6(boolean ipv6);

		/**
		 * Get IP address of the server
		 * @return server's IP address
		 */
		public String getServerIP();

		/**
		 * Set IP address of the server
		 * @param serverIP server's IP address
		 */
		public void setServerIP(String serverIP);

		/**
		 * Clone settings into another BAP-object
		 * @return Clone of this BAP-object
		 */
		public IBAP clone();
	}

	/**
	 * Cloneable lets implementations offer clone; IBAP and IBoSeServer narrow its return type.
	 */
	public interface IDevice extends Cloneable {
		/**
		 * Each feature is a distinct bit from 0 to 17, so sets combine with | and are tested with
		 * hasFeature, which needs all bits of the mask.
		 * 1 = High speed
		 */
		public static final long FEATURE_HIGHSPEED = 1L << 0;
		/**
		 * 2 = Standalone
		 */
		public static final long FEATURE_STANDALONE = 1L << 1;
		/**
		 * 4 = DHCP
		 */
		public static final long FEATURE_DHCP = 1L << 2;
		/**
		 * 8 = Hostname
		 */
		public static final long FEATURE_HOSTNAME = 1L << 3;
		/**
		 * 16 = Standalone extended
		 */
		public static final long FEATURE_STANDALONE_EXTENDED = 1L << 4;
		/**
		 * 32 = Timestamp
		 */
		public static final long FEATURE_TIMESTAMP = 1L << 5;
		/**
		 * 64 = ESP3
		 */
		public static final long FEATURE_ESP3 = 1L << 6;
		/**
		 * 128 = Firmware update via BAPFinder
		 */
		public static final long FEATURE_FIRMWARE = 1L << 7;
		/**
		 * 256 = BierProtocol
		 */
		public static final long FEATURE_PROTOCOL = 1L << 8;
		/**
		 * 512 = debug configuration
		 */
		public static final long FEATURE_DEBUG = 1L << 9;
		/**
		 * 1024 = Has hardware 2
		 */
		public static final long FEATURE_HW2 = 1L << 10;
		/**
		 * 2048 = Unlimited
		 */
		public static final long FEATURE_UNLMTD = 1L << 11;
		/**
		 * 4096 = Commands
		 */
		public static final long FEATURE_COMMANDS = 1L << 12;
		/**
		 * 8192 = Buffer
		 */
		public static final long FEATURE_BUFFER = 1L << 13;
		/**
		 * 16384 = BierConfig support
		 */
		public static final long FEATURE_BIER = 1L << 14;
		public static final long FEATURE_NO_TCM = 1L << 15;
		public static final long FEATURE_HW3 = 1L << 16;
		public static final long FEATURE_REMOTE_VNC = 1L << 17;

		/**
		 * Each command is a bit of its own, as hasCommand tests the bits of the mask. 4L is bit 2.
		 * 1 = Reset (Commands)
		 */
		public long COMMAND_RESET = 1L << 0;
		/**
		 * 2 = change ID (Commands)
		 */
		public long COMMAND_CHANGE_ID = 1L << 1;
		/**
		 * 8 = activate config mode (Commands)
		 */
		public long COMMAND_CONFIG_MODE = 1L << 3;
		/**
		 * 4 = Factory reset (Commands)
		 */
		public long COMMAND_RESET_FACTORY = 4L;

		/**
		 * Get ID of BAP
		 * @return ID of BAP
		 */
		public long getId();

		/**
		 * Set ID of BAP
		 * @param id ID
		 */
		public void setId(long id);

		/**
		 * Get MAC address of BAP
		 * @return MAC address
		 */
		public String getMac();

		/**
		 * Set MAC address of BAP
		 * @param mac MAC address
		 */
		public void setMac(String mac);

		/**
		 * BAP sends UDP packets (instead of TCP)
		 * @return true --> UDP
		 * 		   false --> TCP
		 */
		public boolean isUdp();

		/**
		 * BAP sends UDP packets (instead of TCP)
		 * @param udp true --> UDP
		 * 		   	  false --> TCP
		 */
		public void setUdp(boolean udp);

		/**
		 * Get IP address of BAP device
		 * @return IP address
		 */
		public String getIp();

		/**
		 * Set IP address of BAP device
		 * @param ip IP address
		 */
		public void setIp(String ip);

		public int getPort();

		public void setPort(int port);

		/**
		 * Get subnet mask of BAP device
		 * @return subnet mask
		 */
		public String getSubnetmask();

		/**
		 * Set subnet mask for BAP device
		 * @param subnetmask subnet mask
		 */
		public void setSubnetmask(String subnetmask);

		/**
		 * Get gateway of BAP device
		 * @return Gateway
		 */
		public String getGateway();

		/**
		 * Set gateway for BAP device
		 * @param gateway Gateway
		 */
		public void setGateway(String gateway);

		/**
		 * Get host name of device
		 * @return Name of device
		 */
		public String getHostname();

		/**
		 * Set host name of device
		 * @param hostname Name of device
		 */
		public void setHostname(String hostname);

		/**
		 * Get version of BAP's firmware
		 * @return firmware version
		 */
		public long getVersion();

		/**
		 * Set version of BAP's firmware
		 * @param version firmware version
		 */
		public void setVersion(long version);

		/**
		 * Get features of BAP (see IBAP.FEATURE_*)
		 * @return features
		 */
		public long getFeatures();

		/**
		 * Set features of BAP
		 * @param features features, binary-OR-linked
		 */
		public void setFeatures(long features);

		/**
		 * Get commands of BAP
		 * @return commands
		 */
		public long getCommands();

		/**
		 * Set commands of BAP
		 * @param commands commands, binary-OR-linked
		 */
		public void setCommands(long commands);

		/**
		 * Has BAP a certain feature?
		 * @param feature see IBAP.FEATURE_*
		 * @return true --> yes
		 * 		   false --> no
		 */
		public boolean hasFeature(long feature);

		/**
		 * Has BAP a certain command?
		 * @param command see IBAP.COMMAND_*
		 * @return true --> yes
		 * 		   false --> no
		 */
		public boolean hasCommand(long command);

		/**
		 * Is BAP online?
		 * @return true --> yes
		 * 		   false --> no (BAP is in list, but offline)
		 */
		public boolean isOnline();

		public void setOnline(boolean online);

		public long getLastMessageTime();

		public void setLastMessageTime(long lastMessageTime);

		public void addPropertyChangeListener(PropertyChangeListener listener);

		public void removePropertyChangeListener(PropertyChangeListener listener);

		/**
		 * Copies all properties from the given device onto this one and fires a change event for
		 * each value that differs.
		 */
		public void update(IDevice device);
	}

	public interface IBoSeServer extends IDevice {

		public String getVersionString();

		public IBoSeServer clone();
	}
}
