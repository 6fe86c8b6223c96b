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

public interface IBAPFinder {

	public interface IDeviceListener {
		public void deviceReceived(IDevice device);
	}

	public Locale getLanguage();

	public void addButton(final JButton button);

	public void addToContextMenu(final JMenuItem menuItem);

	public void addComponent(final Component component);

	public void removeDevice(final String mac);

	public void addBAPListener(final IDeviceListener listener);

	public void removeBAPListener(final IDeviceListener listener);

	public Window getWindow();

	public IDevice getSelectedDevice();

	public IMessage sendToConfigPort(IDevice device, int dataType,
			de.zalderen.bapfinder.tools.RandomArrayStream data);

	public IMessage sendToConfigPort(IDevice device, int dataType,
			de.zalderen.bapfinder.tools.RandomArrayStream data,
			boolean waitForAnswer, int timeout);

	public IMessage broadcastToConfigPort(IDevice device, int dataType,
			de.zalderen.bapfinder.tools.RandomArrayStream data);

	public PluginVersion getAPIVersion();

	public Plugin getPlugin(String runningPlugins, PluginVersion dataVersion);

	public interface IMessage {

		/**
		 * MESSAGE_ANSWER is the first int that the BAP and BoSeServer byte constructors require.
		 */
		public static final int MESSAGE_ANSWER = 1;
		public static final int MESSAGE_OK = 2;
		public static final int MESSAGE_FAILED = 3;

		public int getMessageType();

		public void setMessageType(int messageType);

		public int getDataType();

		public void setDataType(int dataType);

		public RandomArrayStream getData();

		public void setData(RandomArrayStream data);
	}

	public interface IBAP extends IDevice {

		public boolean isDhcp();

		public void setDhcp(boolean dhcp);

		public boolean isIpv6();

		public void setIpv6(boolean ipv6);

		public String getServerIP();

		public void setServerIP(String serverIP);

		public IBAP clone();
	}

	/**
	 * Cloneable lets implementations offer clone; IBAP and IBoSeServer narrow its return type.
	 */
	public interface IDevice extends Cloneable {
		/**
		 * Each feature is a distinct bit from 0 to 17, so sets combine with | and are tested with
		 * hasFeature, which needs all bits of the mask.
		 */
		public static final long FEATURE_HIGHSPEED = 1L << 0;
		public static final long FEATURE_STANDALONE = 1L << 1;
		public static final long FEATURE_DHCP = 1L << 2;
		public static final long FEATURE_HOSTNAME = 1L << 3;
		public static final long FEATURE_STANDALONE_EXTENDED = 1L << 4;
		public static final long FEATURE_TIMESTAMP = 1L << 5;
		public static final long FEATURE_ESP3 = 1L << 6;
		public static final long FEATURE_FIRMWARE = 1L << 7;
		public static final long FEATURE_PROTOCOL = 1L << 8;
		public static final long FEATURE_DEBUG = 1L << 9;
		public static final long FEATURE_HW2 = 1L << 10;
		public static final long FEATURE_UNLMTD = 1L << 11;
		public static final long FEATURE_COMMANDS = 1L << 12;
		public static final long FEATURE_BUFFER = 1L << 13;
		public static final long FEATURE_BIER = 1L << 14;
		public static final long FEATURE_NO_TCM = 1L << 15;
		public static final long FEATURE_HW3 = 1L << 16;
		public static final long FEATURE_REMOTE_VNC = 1L << 17;

		/**
		 * Interface fields are implicitly public static final even without the modifiers. 3L
		 * equals COMMAND_RESET | COMMAND_CHANGE_ID, so hasCommand(COMMAND_CONFIG_MODE) needs both
		 * of those bits set. 4L is bit 2.
		 */
		public long COMMAND_RESET = 1L << 0;
		public long COMMAND_CHANGE_ID = 1L << 1;
		public long COMMAND_CONFIG_MODE = 3L;
		public long COMMAND_RESET_FACTORY = 4L;

		public long getId();

		public void setId(long id);

		public String getMac();

		public void setMac(String mac);

		public boolean isUdp();

		public void setUdp(boolean udp);

		public String getIp();

		public void setIp(String ip);

		public int getPort();

		public void setPort(int port);

		public String getSubnetmask();

		public void setSubnetmask(String subnetmask);

		public String getGateway();

		public void setGateway(String gateway);

		public String getHostname();

		public void setHostname(String hostname);

		public long getVersion();

		public void setVersion(long version);

		public long getFeatures();

		public void setFeatures(long features);

		public long getCommands();

		public void setCommands(long commands);

		public boolean hasFeature(long feature);

		public boolean hasCommand(long command);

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
