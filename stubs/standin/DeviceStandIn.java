/*
 * Stand-in for the real devices BAPFinder talks to: BAP gateways (UDP 2006), BoSe servers (UDP
 * 32006) and old BAPs that answer over TCP. Not part of the product; for tests and trying out only.
 * One process plays every device given as an argument, kind:key=value,... with kind bap, bose or
 * tcp and keys id, mac, features, commands, version, ip, subnet, gateway, hostname, server, dhcp, ipv6,
 * routing=demo (numbers decimal or 0x hex). It prints "ready" once bound and one line per thing it
 * does; every answer comes from the device's own state.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class DeviceStandIn {

	static final int REQUEST = 0x02030405, MAGIC_BAP = 0x06070809, MAGIC_BOSE = 0x10111213;
	static final int PORT_BAP = 2006, PORT_BOSE = 32006, FEATURE_COMMANDS = 4096;
	static final int ANSWER = 1, OK = 2, FAILED = 3;
	static final List<Dev> devices = new ArrayList<>();
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	static DatagramSocket bapSocket, boseSocket;

	/** One routing table entry of a BAP. */
	static class Route {
		long own, foreign, time;
		int type;
		String description;
		boolean highlight, locked;
		byte[] telegram;
	}

	/** One device: what it announces, what it was factory-set to, and its running state. */
	static class Dev {
		String kind, mac, ip, subnet, gateway, hostname, server;
		long id, pendingId, features, commands, version, quietUntil;
		boolean dhcp, ipv6;
		String[] factory;
		boolean factoryDhcp;
		InetAddress last;
		int fwSize = -1, fwDone;
		byte[] fwBlock;
		CRC32 fwCrc = new CRC32();
		List<Route> routes = new ArrayList<>();

		boolean bose() {
			return kind.equals("bose");
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: DeviceStandIn kind:key=value,... (kind bap|bose|tcp)");
			System.exit(2);
		}
		for (String arg : args) {
			devices.add(parse(arg));
		}
		bapSocket = new DatagramSocket(PORT_BAP);
		boseSocket = new DatagramSocket(PORT_BOSE);
		bapSocket.setBroadcast(true);
		boseSocket.setBroadcast(true);
		new Thread(() -> serve(bapSocket, false)).start();
		new Thread(() -> serve(boseSocket, true)).start();
		for (Dev d : devices) {
			say("device id=" + d.id + " kind=" + d.kind + " mac=" + d.mac + " ip=" + d.ip);
		}
		say("ready");
	}

	static Dev parse(String arg) throws IOException {
		int colon = arg.indexOf(':');
		Dev d = new Dev();
		d.kind = colon < 0 ? arg : arg.substring(0, colon);
		if (!List.of("bap", "bose", "tcp").contains(d.kind)) {
			throw new IllegalArgumentException("unknown kind: " + arg);
		}
		Map<String, String> kv = new HashMap<>();
		for (String pair : colon < 0 ? new String[0] : arg.substring(colon + 1).split(",")) {
			int eq = pair.indexOf('=');
			kv.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		d.id = num(kv.getOrDefault("id", "1"));
		d.pendingId = d.id;
		d.mac = kv.getOrDefault("mac", String.format("02:00:%02X:%02X:%02X:%02X", d.id >> 24 & 255,
				d.id >> 16 & 255, d.id >> 8 & 255, d.id & 255));
		d.features = num(kv.getOrDefault("features", "0"));
		d.commands = num(kv.getOrDefault("commands", "0"));
		if (kv.containsKey("commands")) {
			d.features |= FEATURE_COMMANDS;
		}
		d.version = num(kv.getOrDefault("version", "0"));
		String[] local = localAddress();
		d.factory = new String[] { kv.getOrDefault("ip", local[0]), kv.getOrDefault("subnet", local[1]),
				kv.getOrDefault("gateway", "0.0.0.0"), kv.getOrDefault("hostname", "standin"),
				kv.getOrDefault("server", "0.0.0.0") };
		d.factoryDhcp = List.of("1", "true").contains(kv.getOrDefault("dhcp", "0"));
		d.ipv6 = List.of("1", "true").contains(kv.getOrDefault("ipv6", "0"));
		factoryReset(d);
		if ("demo".equals(kv.get("routing"))) {
			long now = System.currentTimeMillis();
			d.routes.add(route(1, 0x0181A3F2L, 0xD5, "window contact", false, false, now - 3600000, esp3(0x0181A3F2L)));
			d.routes.add(route(2, 0x00852B17L, 0xA5, "temperature sensor", true, false, now - 600000, esp2(0x00852B17L)));
			d.routes.add(route(3, 0x0019E0C4L, 0xF6, "light switch", false, true, now - 60000, new byte[0]));
		}
		return d;
	}

	static long num(String s) {
		return s.toLowerCase().startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
	}

	/** The first IPv4 address of an interface that is up and not loopback, and its subnet mask. */
	static String[] localAddress() throws IOException {
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!n.isUp() || n.isLoopback()) {
				continue;
			}
			for (InterfaceAddress a : n.getInterfaceAddresses()) {
				if (a.getAddress() instanceof Inet4Address) {
					long mask = 0xFFFFFFFFL << (32 - a.getNetworkPrefixLength());
					return new String[] { a.getAddress().getHostAddress(), String.format("%d.%d.%d.%d",
							mask >> 24 & 255, mask >> 16 & 255, mask >> 8 & 255, mask & 255) };
				}
			}
		}
		return new String[] { "127.0.0.1", "255.0.0.0" };
	}

	static void factoryReset(Dev d) {
		d.ip = d.factory[0];
		d.subnet = d.factory[1];
		d.gateway = d.factory[2];
		d.hostname = d.factory[3];
		d.server = d.factory[4];
		d.dhcp = d.factoryDhcp;
	}

	static synchronized void say(String line) {
		System.out.println(line);
	}

	static void serve(DatagramSocket socket, boolean bose) {
		byte[] buffer = new byte[65535];
		while (true) {
			try {
				DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
				socket.receive(pkt);
				byte[] data = java.util.Arrays.copyOf(pkt.getData(), pkt.getLength());
				InetSocketAddress from = (InetSocketAddress) pkt.getSocketAddress();
				if (new String(data, StandardCharsets.ISO_8859_1).startsWith("BAPREQUEST")) {
					for (Dev d : devices) {
						if (!bose && d.kind.equals("tcp")) {
							new Thread(() -> tcpAnswer(d, from.getAddress())).start();
						}
					}
					continue;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				if (data.length < 20 || in.readInt() != REQUEST) {
					continue;
				}
				long id = in.readLong();
				int type = in.readInt();
				int length = in.readInt();
				if (length < 0 || length > in.available()) {
					continue;
				}
				byte[] payload = new byte[length];
				in.readFully(payload);
				synchronized (devices) {
					for (Dev d : devices) {
						if (d.bose() == bose && !d.kind.equals("tcp") && (id == 0 || id == d.id)) {
							handle(d, socket, from, type, payload);
						}
					}
				}
			} catch (IOException e) {
				say("error " + e);
			}
		}
	}

	static void handle(Dev d, DatagramSocket socket, InetSocketAddress from, int type, byte[] payload) throws IOException {
		if (System.currentTimeMillis() < d.quietUntil) {
			return;
		}
		d.last = from.getAddress();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		Out out = new Out();
		switch (type) {
		case 3:
			announce(d);
			return;
		case 2:
			boolean ipv6 = in.readBoolean(), dhcp = in.readBoolean();
			String server = str(in), ip = str(in), subnet = str(in), gateway = str(in), hostname = str(in);
			d.ipv6 = ipv6;
			d.dhcp = dhcp;
			d.server = server;
			d.ip = ip;
			d.subnet = subnet;
			d.gateway = gateway;
			d.hostname = hostname;
			say("config id=" + d.id + " ip=" + ip + " subnet=" + subnet + " gateway=" + gateway + " hostname="
					+ hostname + " dhcp=" + dhcp + " server=" + server);
			reply(d, socket, from, 2, OK, out);
			return;
		case 1:
			command(d, socket, from, in, out);
			return;
		case 6: case 7: case 9: case 10:
			firmware(d, socket, from, type, payload, in, out);
			return;
		case 11:
			out.writeInt(d.routes.size());
			for (Route r : d.routes) {
				out.writeLong(r.own);
				out.writeLong(r.foreign);
				out.writeInt(r.type);
				out.str(r.description);
				out.writeBoolean(r.highlight);
				out.writeLong(r.time);
				out.writeBoolean(r.locked);
				out.writeInt(r.telegram == null ? 0 : r.telegram.length);
				out.write(r.telegram == null ? new byte[0] : r.telegram);
			}
			say("routing read id=" + d.id + " " + d.routes.size() + " entries");
			reply(d, socket, from, 11, ANSWER, out);
			return;
		case 12:
			List<Route> routes = new ArrayList<>();
			try {
				for (int n = in.readInt(); n > 0; n--) {
					Route r = route(in.readLong(), in.readLong(), in.readInt(), str(in), in.readBoolean(), false,
							in.readLong(), null);
					r.locked = in.readBoolean();
					r.telegram = new byte[in.readInt()];
					in.readFully(r.telegram);
					routes.add(r);
				}
			} catch (IOException | NegativeArraySizeException e) {
				say("routing write id=" + d.id + " failed: " + e);
				reply(d, socket, from, 12, FAILED, out);
				return;
			}
			d.routes = routes;
			say("routing write " + routes.size() + " entries id=" + d.id);
			for (Route r : routes) {
				say(String.format("route id=%d own=0x%X foreign=0x%X type=%d highlight=%b locked=%b telegram=%d desc=%s",
						d.id, r.own, r.foreign, r.type, r.highlight, r.locked, r.telegram.length, r.description));
			}
			reply(d, socket, from, 12, OK, out);
			return;
		default:
			say("ignored id=" + d.id + " type=" + type);
		}
	}

	static void command(Dev d, DatagramSocket socket, InetSocketAddress from, DataInputStream in, Out out) throws IOException {
		int command = in.readInt();
		if (command == 2) {
			long id = in.readLong(), newId = in.readLong();
			boolean taken = false;
			for (Dev other : devices) {
				taken |= other != d && other.bose() == d.bose() && (other.id == newId || other.pendingId == newId);
			}
			int status = id == d.id && !taken ? 0 : 2;
			if (status == 0) {
				d.pendingId = newId;
				say("changeid " + id + " -> " + newId);
			} else {
				say("changeid refused id=" + d.id + " asked=" + id + " new=" + newId + " status=" + status);
			}
			out.writeInt(status);
			reply(d, socket, from, 6, ANSWER, out);
		} else if (command == 1 || command == 4) {
			say("command id=" + d.id + " " + command);
			reply(d, socket, from, 1, OK, out);
			d.quietUntil = System.currentTimeMillis() + 3000;
			timer.schedule(() -> restart(d, command == 4), 3, TimeUnit.SECONDS);
		} else {
			say("command id=" + d.id + " " + command + " unknown");
			reply(d, socket, from, 1, FAILED, out);
		}
	}

	/** After a reset the device takes a changed id; command 4 also restores the factory network settings. */
	static void restart(Dev d, boolean factory) {
		synchronized (devices) {
			d.id = d.pendingId;
			d.fwSize = -1;
			d.fwBlock = null;
			if (factory) {
				factoryReset(d);
			}
			d.quietUntil = 0;
			try {
				announce(d);
			} catch (IOException e) {
				say("error " + e);
			}
		}
	}

	static void firmware(Dev d, DatagramSocket socket, InetSocketAddress from, int type, byte[] payload,
			DataInputStream in, Out out) throws IOException {
		int error = 0, state = 0;
		if (type == 6) {
			d.fwSize = in.readInt();
			long features = in.readLong();
			d.fwDone = 0;
			d.fwBlock = null;
			d.fwCrc.reset();
			say(String.format("firmware init id=%d size=%d features=0x%X%s", d.id, d.fwSize, features,
					in.available() >= 4 ? " type=" + in.readInt() : ""));
			state = 1;
		} else if (d.fwSize < 0) {
			error = 5;
		} else if (type == 7) {
			int length = payload.length >= 4 ? in.readInt() : -1;
			// The device keeps the block as sent (int length and data), as the image holds it.
			if (length != payload.length - 4 || d.fwDone + payload.length > d.fwSize) {
				error = 2;
			} else {
				d.fwBlock = payload;
				say("firmware data id=" + d.id + " " + length);
				state = 2;
			}
		} else if (type == 9) {
			if (d.fwBlock == null) {
				error = 3;
			} else {
				d.fwCrc.update(d.fwBlock);
				d.fwDone += d.fwBlock.length;
				d.fwBlock = null;
				say("firmware write id=" + d.id + " " + d.fwDone + "/" + d.fwSize);
				state = 3;
			}
		} else if (d.fwDone != d.fwSize || d.fwBlock != null) {
			error = 3;
		} else {
			say(String.format("firmware complete id=%d bytes=%d crc32=%08X", d.id, d.fwDone, d.fwCrc.getValue()));
			d.fwSize = -1;
			state = 4;
		}
		if (error != 0) {
			say("firmware error id=" + d.id + " type=" + type + " code=" + error);
		}
		out.writeInt(error != 0 ? 2 : 1);
		out.writeInt(error != 0 ? error : state);
		reply(d, socket, from, 8, ANSWER, out);
	}

	/** Discovery answer (dataType 5) from the device's port to port 2006 of the last requester. */
	static void announce(Dev d) throws IOException {
		Out out = new Out();
		if (!d.bose()) {
			out.writeBoolean(d.ipv6);
			out.writeBoolean(d.dhcp);
			out.str(d.server);
		}
		for (String s : new String[] { d.ip, d.subnet, d.gateway, d.hostname, d.mac }) {
			out.str(s);
		}
		out.writeLong(d.id);
		out.writeLong(d.features);
		out.writeLong(d.version);
		if ((d.features & FEATURE_COMMANDS) != 0) {
			out.writeLong(d.commands);
		}
		say("announce id=" + d.id + " kind=" + d.kind + " ip=" + d.ip + " to=" + d.last.getHostAddress());
		reply(d, d.bose() ? boseSocket : bapSocket, new InetSocketAddress(d.last, PORT_BAP), 5, ANSWER, out);
	}

	/** Answer frame: magic, dataType, length, then the messageType and the body. */
	static void reply(Dev d, DatagramSocket socket, InetSocketAddress to, int dataType, int messageType, Out body)
			throws IOException {
		byte[] rest = body.bytes();
		Out out = new Out();
		out.writeInt(d.bose() ? MAGIC_BOSE : MAGIC_BAP);
		out.writeInt(dataType);
		out.writeInt(4 + rest.length);
		out.writeInt(messageType);
		out.write(rest);
		byte[] frame = out.bytes();
		socket.send(new DatagramPacket(frame, frame.length, to));
	}

	/** Old BAP: connects to the finder's TCP port 2006, sends its text answer and reads "OK". */
	static void tcpAnswer(Dev d, InetAddress to) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(to, PORT_BAP), 3000);
			s.setSoTimeout(5000);
			s.getOutputStream().write(("BAPANSWER#" + d.id + "#" + d.mac + "#" + d.version).getBytes(StandardCharsets.ISO_8859_1));
			s.shutdownOutput();
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			say("announce id=" + d.id + " kind=tcp to=" + to.getHostAddress() + " answer=" + answer);
		} catch (IOException e) {
			say("announce id=" + d.id + " kind=tcp failed: " + e);
		}
	}

	static String str(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int n = in.readInt(); n > 0; n--) {
			sb.append(in.readChar());
		}
		return sb.toString();
	}

	static Route route(long own, long foreign, int type, String description, boolean highlight, boolean locked,
			long time, byte[] telegram) {
		Route r = new Route();
		r.own = own;
		r.foreign = foreign;
		r.type = type;
		r.description = description;
		r.highlight = highlight;
		r.locked = locked;
		r.time = time;
		r.telegram = telegram;
		return r;
	}

	/** ESP3 radio packet of a 1BS contact's teach-in (data bit 3 clear) from the sender id. */
	static byte[] esp3(long sender) {
		byte[] data = { (byte) 0xD5, 0x00, (byte) (sender >> 24), (byte) (sender >> 16), (byte) (sender >> 8), (byte) sender, 0x00 };
		byte[] optional = { 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x2D, 0x00 };
		byte[] p = new byte[6 + data.length + optional.length + 1];
		p[0] = 0x55;
		p[2] = (byte) data.length;
		p[3] = (byte) optional.length;
		p[4] = 0x01;
		p[5] = crc8(p, 1, 4);
		System.arraycopy(data, 0, p, 6, data.length);
		System.arraycopy(optional, 0, p, 6 + data.length, optional.length);
		p[p.length - 1] = crc8(p, 6, data.length + optional.length);
		return p;
	}

	/** ESP2 received radio telegram (14 bytes) of a 4BS teach-in (DB0 bit 3 clear) from the sender id. */
	static byte[] esp2(long sender) {
		byte[] p = { (byte) 0xA5, 0x5A, 0x0B, 0x07, 0x08, 0x28, 0x46, (byte) 0x80, (byte) (sender >> 24),
				(byte) (sender >> 16), (byte) (sender >> 8), (byte) sender, 0x00, 0 };
		for (int i = 2; i < 13; i++) {
			p[13] += p[i];
		}
		return p;
	}

	/** CRC8 of ESP3, polynomial 0x07, initial value 0. */
	static byte crc8(byte[] b, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= b[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
			}
		}
		return (byte) crc;
	}

	/** Big-endian output with the project's string form: int length, then the chars. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		void str(String s) throws IOException {
			writeInt(s == null ? 0 : s.length());
			writeChars(s == null ? "" : s);
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
