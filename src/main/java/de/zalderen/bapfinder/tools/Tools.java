package de.zalderen.bapfinder.tools;

import de.zalderen.bapfinder.BAPFinder;
import de.zalderen.bapfinder.IBAPFinder.IDevice;
import de.zalderen.bapfinder.IBAPFinder.IMessage;
import de.zalderen.bapfinder.tools.classloader.JarClassLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Tools {
	private static final int MAGIC_REQUEST	= 0x02030405;
	private static final int MAGIC_BAP		= 0x06070809;
	private static final int MAGIC_BOSE		= 0x10111213;
	/**
	 * Time in ms the forms without a timeout wait for the answer
	 */
	private static final int TIMEOUT		= 5000;
	
	/**
	 * Get the classes of a package and its subpackages from the class path (folders and jars).
	 * The classes are not initialized.
	 */
	public static List<Class<?>> getClasses(String packageName) throws IOException, ClassNotFoundException {
		List<String> names = new ArrayList<>();
		String path = packageName.replace('.', '/');
		ClassLoader loader = Tools.class.getClassLoader();
		Enumeration<URL> urls = loader.getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if (url.getProtocol().equals("jar")) {
				Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.startsWith(path + "/") && name.endsWith(".class")) {
						names.add(name.substring(0, name.length() - 6).replace('/', '.'));
					}
				}
			} else {
				try {
					Path folder = Paths.get(url.toURI());
					try (Stream<Path> files = Files.walk(folder)) {
						files.filter(file -> file.toString().endsWith(".class")).forEach(file -> {
							String name = folder.relativize(file).toString().replace(File.separatorChar, '.');
							names.add(packageName + "." + name.substring(0, name.length() - 6));
						});
					}
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names) {
			classes.add(Class.forName(name, false, loader));
		}
		return classes;
	}
	
	/**
	 * Get the classes of a package and its subpackages from each jar in a folder.
	 */
	public static List<Class<?>> getClassesFolder(String folder, String packageName) throws ClassNotFoundException {
		List<Class<?>> classes = new ArrayList<>();
		File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".jar"));
		if (files == null) {
			return classes;
		}
		for (File file : files) {
			JarClassLoader loader = new JarClassLoader(file.getPath());
			for (String name : loader.getClassNames(packageName)) {
				classes.add(loader.loadClass(name));
			}
		}
		return classes;
	}
	
	/**
	 * Sends a message to the config port of the device and waits a few seconds for the answer.
	 * 
	 * @return the answer or null, if no valid answer came in time
	 */
	public static IMessage sendToConfigPort(IDevice device, int messageType, RandomArrayStream data) {
		return sendToConfigPort(device, messageType, data, true, TIMEOUT);
	}
	
	/**
	 * Sends a message to the config port of the device.
	 * 
	 * @param waitForAnswer wait for the answer
	 * @param timeout time in ms to wait for the answer
	 * @return the answer or null, if no valid answer came in time
	 */
	public static IMessage sendToConfigPort(IDevice device, int messageType, RandomArrayStream data, boolean waitForAnswer, int timeout) {
		try {
			return send(InetAddress.getByName(device.getIp()), device, messageType, data, waitForAnswer, timeout);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Sends a message to the config port of every device (broadcast address from the setting
	 * bapfinder.broadcast); only the device with the id of the given device takes it.
	 * 
	 * @return the answer or null, if no valid answer came in time
	 */
	public static IMessage broadcastToConfigPort(IDevice device, int messageType, RandomArrayStream data) {
		try {
			return send(InetAddress.getByName(System.getProperty("bapfinder.broadcast", "255.255.255.255")), device, messageType, data, true, TIMEOUT);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Request: int magic, long device id, int message type, int length, payload (the whole stream).
	 * Answer: int magic, int data type, int length, payload (int message type, data).
	 */
	private static IMessage send(InetAddress address, IDevice device, int messageType, RandomArrayStream data, boolean waitForAnswer, int timeout) throws IOException {
		byte[] payload = new byte[0];
		if (data != null) {
			data.seek(0);
			payload = new byte[data.available()];
			data.read(payload);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(MAGIC_REQUEST);
		out.writeLong(device.getId());
		out.writeInt(messageType);
		out.writeInt(payload.length);
		out.write(payload);
		
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), address, device.getPort()));
			if (!waitForAnswer) {
				return null;
			}
			long end = System.currentTimeMillis() + timeout;
			byte[] buffer = new byte[65536];
			while (true) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (packet.getLength() < 16) { continue; }
				
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
				int magic = in.readInt();
				if ((magic != MAGIC_BAP) && (magic != MAGIC_BOSE)) { continue; }
				int dataType = in.readInt();
				int length = in.readInt();
				if ((length < 4) || (length > in.available())) { continue; }
				int answerType = in.readInt();
				byte[] rest = new byte[length - 4];
				in.readFully(rest);
				
				RandomArrayStream answer = new RandomArrayStream();
				answer.write(rest);
				answer.seek(0);
				return new Message(answerType, dataType, answer);
			}
		}
	}
	
	/**
	 * Reads a string: int length, then that many chars.
	 */
	public static String readString(DataInputStream in) throws IOException {
		return BAPFinder.recodeString(in, in.readInt());
	}
	
	public static String toHexString(byte[] bytes) {
		return BAPFinder.getHexString(bytes);
	}
	
	/**
	 * @return the 8 hex digits of the value
	 */
	public static String toHexString(int value) {
		return toHexString(ByteBuffer.allocate(4).putInt(value).array());
	}
	
	/**
	 * @param leadingZeros keep leading zero bytes (all 8 bytes)
	 * @param separator text between the bytes, e.g. ":" for 00:11:22:33:44:55:66:77
	 */
	public static String toHexString(long value, boolean leadingZeros, String separator) {
		String hex = toHexString(ByteBuffer.allocate(8).putLong(value).array());
		while (!leadingZeros && hex.length() > 2 && hex.startsWith("00")) {
			hex = hex.substring(2);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}
	
	/**
	 * @return true, if all bits of the flag are set
	 */
	public static boolean isFlagSet(long flags, long flag) {
		return (flags & flag) == flag;
	}
	
	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
	
	/**
	 * @return the window the component is in
	 */
	public static Window findWindow(Component component) {
		return SwingUtilities.getWindowAncestor(component);
	}
	
	/**
	 * Lets the background of the component flash in the colour (without blocking).
	 */
	public static void flash(final Component component, final Color color, final int times) {
		final Color background = component.getBackground();
		Timer timer = new Timer(200, new ActionListener() {
			private int count = 0;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				count++;
				component.setBackground((count % 2 == 1) ? color : background);
				if (count >= times * 2) {
					((Timer) e.getSource()).stop();
				}
			}
		});
		timer.start();
	}
	
	/**
	 * CRC8 of the ESP3 protocol (polynomial 0x07, start value 0)
	 */
	public static byte calculateCRC8(byte[] data) {
		return calculateCRC8(data, 0, data.length);
	}
	
	public static byte calculateCRC8(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return (byte) crc;
	}
}
