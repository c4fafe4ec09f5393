/*
 * Launches a .java file from stubs/ in a child JVM found under java.home and blocks until its
 * first output line; freePort supplies a port for the child to bind.
 */
package net.obbebex.gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a stand-in from stubs/ and waits for the line that says it listens.
 */
public final class StandIn {

	private StandIn() {
	}

	public static Process start(final String... args) throws IOException {
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		command.addAll(List.of(args));

		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

		// Standard error is merged in, so a launch error also counts as a first line; null comes
		// only when the output closes with no line written.
		if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
			throw new IOException("Stand-in did not start: " + command);
		}

		return process;
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system choose; the socket closes on return, so the child can bind that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

}
