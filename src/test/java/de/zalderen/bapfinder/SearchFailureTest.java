package de.zalderen.bapfinder;

import static de.zalderen.bapfinder.components.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * A search round whose sends fail on the adapter addresses (here an IPv6 target, which no IPv4
 * adapter address reaches) leaves the finder listening: an old BAP's TCP answer still comes in.
 */
class SearchFailureTest {

	@Test
	void failedRoundKeepsTheListeners() throws Exception {
		System.setProperty("bapfinder.broadcast", "::1");
		BAPFinder finder = finder();
		Thread.sleep(2000);
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 2006)) {
			s.getOutputStream().write("BAPANSWER#42#02:00:00:00:00:2a#20080702".getBytes());
			s.shutdownOutput();
			assertEquals("OK", new String(s.getInputStream().readAllBytes()));
		}
		assertEquals(42, select(finder, "02:00:00:00:00:2a").getId());
	}
}
