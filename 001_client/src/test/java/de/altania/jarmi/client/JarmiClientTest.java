package de.altania.jarmi.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import de.altania.jarmi.common.JarmiException;
import de.altania.jarmi.common.JavaSerializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class JarmiClientTest {
	public interface Echo {
		String echo(String text);
	}

	private static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0,
				InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void clientsWithoutServerThrowJarmiException() throws Exception {
		int port = closedPort();
		JarmiClientFactory factory = new JarmiClientFactory();
		Echo overSocket = factory.createSocketClient(Echo.class, null,
				new JavaSerializer(), "localhost", port);
		Echo overHttp = factory.createHttpClient(Echo.class, null,
				new JavaSerializer(), "localhost", port, "/jarmi");

		assertThrows(JarmiException.class, () -> overSocket.echo("hi"));
		assertThrows(JarmiException.class, () -> overHttp.echo("hi"));
	}

	@Test(timeout = 10000)
	public void connectionManagerReportsConnectionAndSetHost()
			throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50,
				InetAddress.getLoopbackAddress())) {
			ConnectionManager manager = new ConnectionManager("localhost",
					server.getLocalPort());
			manager.setDaemon(true);
			manager.start();
			while (!manager.isConnected()) {
				Thread.sleep(50);
			}

			manager.setHost("localhost", closedPort());
			assertFalse(manager.isConnected());
		}
	}
}
