package de.zalderen.bapfinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the device stand-in (stubs/standin/DeviceStandIn) in the network namespace bf-dev
 * (stubs/netns.sh) and keeps the lines it prints, so that a test can wait for one.
 */
public class Devices implements AutoCloseable {
	private final Process process;
	private final List<String> lines = new ArrayList<>();

	public Devices(String... devices) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "bf-dev",
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "standin.DeviceStandIn"));
		command.addAll(Arrays.asList(devices));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					System.out.println("device: " + line);
					synchronized (lines) { lines.add(line); lines.notifyAll(); }
				}
			} catch (Exception e) { }
		});
		reader.setDaemon(true);
		reader.start();
		await("ready", 10000);
	}

	/** Waits for a printed line that contains the text; returns it, or null after the timeout. */
	public String await(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lines) {
			while (true) {
				for (String line : lines) {
					if (line.contains(text)) { return line; }
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) { return null; }
				lines.wait(left);
			}
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
