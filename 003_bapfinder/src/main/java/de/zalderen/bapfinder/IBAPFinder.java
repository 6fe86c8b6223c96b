package de.zalderen.bapfinder;

import de.zalderen.bapfinder.plugins.Plugin;
import de.zalderen.bapfinder.plugins.PluginVersion;
import de.zalderen.bapfinder.tools.RandomArrayStream;

import java.awt.Component;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JMenuItem;

/**
 * Host API handed to each plugin in Plugin.initialize. The FEATURE_* values in IBAP are single
 * bits, so a features value OR-combines them; for example 128 | 256 = 384 means firmware update
 * plus protocol, and hasFeature tests one such bit.
 */
public interface IBAPFinder {
	/**
	 * Container to set BAP-settings. Here you find all possible settings of a BAP
	 */
	public interface IBAP extends Cloneable {
		/**
		 * 1 = High speed
		 */
		public final static long FEATURE_HIGHSPEED = 1;
		
		/**
		 * 2 = Standalone
		 */
		public final static long FEATURE_STANDALONE = 2;
		
		/**
		 * 4 = DHCP
		 */
		public final static long FEATURE_DHCP = 4;
		
		/**
		 * 8 = Hostname
		 */
		public final static long FEATURE_HOSTNAME = 8;

		/**
		 * 16 = Standalone extended
		 */
		public final static long FEATURE_STANDALONE_EXTENDED = 16;

		/**
		 * 32 = Timestamp
		 */
		public final static long FEATURE_TIMESTAMP = 32;
		
		/**
		 * 64 = ESP3
		 */
		public final static long FEATURE_ESP3 = 64;
		
		/**
		 * 128 = Firmware update via BAPFinder
		 */
		public final static long FEATURE_FIRMWARE = 128;
		
		/**
		 * 256 = BierProtocol
		 */
		public final static long FEATURE_PROTOCOL = 256;

		/**
		 * 512 = debug configuration
		 */
		public final static long FEATURE_DEBUG = 512;

		/**
		 * 1024 = Has hardware 2
		 */
		public final static long FEATURE_HW2 = 1024;

		/**
		 * 2048 = Unlimited
		 */
		public final static long FEATURE_UNLMTD = 2048;

		/**
		 * 4096 = Commands
		 */
		public final static long FEATURE_COMMANDS = 4096;

		/**
		 * 8192 = Buffer
		 */
		public final static long FEATURE_BUFFER = 8192;

		/**
		 * 16384 = BierConfig support
		 */
		public final static long FEATURE_BIER = 16384;

		/**
		 * 1 = Reset (Commands)
		 */
		public final static long COMMAND_RESET = 1;

		/**
		 * 2 = change ID (Commands)
		 */
		public final static long COMMAND_CHANGE_ID = 2;

		/**
		 * 3 = activate config mode (Commands)
		 */
		public final static long COMMAND_CONFIG_MODE = 3;

		/**
		 * 4 = Factory reset (Commands)
		 */
		public final static long COMMAND_RESET_FACTORY = 4;
		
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
		 * Get IP address of BAP device
		 * @return IP address
		 */
		public String getIp();
		
		/**
		 * Set IP address of BAP device
		 * @param ip IP address
		 */
		public void setIp(String ip);
		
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
		 * Clone settings into another BAP-object
		 * @return Clone of this BAP-object
		 */
		public IBAP clone();

		/**
		 * Is BAP online?
		 * @return true --> yes
		 * 		   false --> no (BAP is in list, but offline)
		 */
		public boolean isOnline();
	}
	
	/**
	 * Message exchanged with a BAP's config port. The sendToConfigPort methods return one as the
	 * answer, or null when sending failed.
	 */
	public interface IMessage {
		/**
		 * Values for messageType. Replies may carry any of these, so callers check the type before
		 * reading data.
		 */
		public final static int MESSAGE_ANSWER = 1;
		public final static int MESSAGE_OK = 2;
		public final static int MESSAGE_FAILED = 3;
		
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
	 * Register with addBAPListener and unregister with removeBAPListener. It is called once for
	 * each newly found BAP.
	 */
	public interface IBAPListener {
		/**
		 * Listener for BAPs
		 * Method is being called when a new BAP is found
		 * @param newBap new found BAP device
		 */
		public void bapReceived(IBAP newBap);
	}
	
	/**
	 * Get language
	 * @return language as locale
	 */
	public Locale getLanguage();
	
	/**
	 * Add another button to the header line
	 * @param b another button
	 */
	public void addButton(JButton b);
	
	/**
	 * Add an item to the context menu
	 * @param item an new menu item
	 */
	public void addToContextMenu(JMenuItem item);
	
	/**
	 * Add another component to the main window.
	 * @param comp another component
	 */
	public void addComponent(Component comp);
	
	/**
	 * Remove BAP from BAP list
	 * @param mac MAC address of BAP to be removed
	 */
	public void removeBAP(String mac);
	
	/**
	 * Adds a listener for new BAPs, which are received
	 * @param listener
	 */
	public void addBAPListener(IBAPListener listener);
	
	/**
	 * Removes a listener
	 * @param listener
	 */
	public void removeBAPListener(IBAPListener listener);
	
	/**
	 * Returns window
	 * @return main window
	 */
	public Window getWindow();
	
	/**
	 * Returns selected BAP or null if no BAP was selected
	 * @return selected BAP, null = no BAP
	 */
	public IBAP getSelectedBAP();
	
	/**
	 * Send message to BAP's config port and wait for an answer.
	 * @param bap BAP, which should get the message
	 * @param messageType Message type
	 * @param data Data
	 * @return Answer (null = failed)
	 */
	public IMessage sendToConfigPort(IBAP bap, int messageType, RandomArrayStream data);
	
	/**
	 * Send message to BAP's config port and wait for an answer.
	 * @param bap BAP, which should get the message
	 * @param messageType Message type
	 * @param data Data
	 * @param udp use UDP instead of TCP?
	 * @param port Port of BAP on which it listens
	 * @return Answer (null = failed)
	 */
	public IMessage sendToConfigPort(IBAP bap, int messageType, RandomArrayStream data, boolean udp, int port);

	/**
	 * Broadcast message to BAP's config port
	 * @param bap BAP, which should get the message
	 * @param messageType Message type
	 * @param data Data
	 * @return Answer
	 */
	public IMessage broadcastToConfigPort(IBAP bap, int messageType, RandomArrayStream data);


	/**
	 * Get version of API.
	 * @return API-version
	 */
	public PluginVersion getAPIVersion();


	/**
	 * Get plugin by name. You can use this to work with other plugins.
	 * If plugin is not found, then null is returned.
	 * @param name plugin name
	 * @param neededVersion version, that is needed
	 * @return plugin object or null
	 */
	public Plugin getPlugin(String name, PluginVersion neededVersion);

}
