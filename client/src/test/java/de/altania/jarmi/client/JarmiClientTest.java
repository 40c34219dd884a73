/*
 * Tests client failures and framing edge cases against bare loopback sockets instead of a jarmi
 * server. One test points socket, HTTP and async clients at a port with no listener. One
 * hand-writes a response whose length prefix arrives split. One checks that ConnectionManager
 * tracks its connection and drops it when its host changes.
 */
package de.altania.jarmi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.altania.jarmi.common.JarmiException;
import de.altania.jarmi.common.JarmiUtil;
import de.altania.jarmi.common.JavaSerializer;
import de.altania.jarmi.common.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JarmiClientTest {
	public interface Echo {
		String echo(String text);
	}

	public interface AsyncEcho {
		void echo(String text, AsyncCallback<String> callback);
	}

	/**
	 * Binds an ephemeral loopback port and closes it at once, so the returned number names a port
	 * with no listener unless something else takes it meanwhile.
	 */
	private static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0,
				InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void clientsWithoutServerFailWithJarmiException() throws Exception {
		int port = closedPort();
		JarmiClientFactory factory = new JarmiClientFactory();
		Echo overSocket = factory.createSocketClient(Echo.class, null,
				new JavaSerializer(), "localhost", port);
		Echo overHttp = factory.createHttpClient(Echo.class, null,
				new JavaSerializer(), "localhost", port, "/jarmi");

		assertThrows(JarmiException.class, () -> overSocket.echo("hi"));
		assertThrows(JarmiException.class, () -> overHttp.echo("hi"));

		// The async client reports through the callback instead of throwing. The latch only counts
		// down for a JarmiException, so any other failure makes the await time out after five
		// seconds.
		final CountDownLatch failed = new CountDownLatch(1);
		factory.createAsyncSocketClient(AsyncEcho.class, Echo.class, null,
				new JavaSerializer(), "localhost", port).echo("hi",
				new AsyncCallback<String>() {
					public void onSuccess(String result) {
					}

					public void onFailure(Throwable caught) {
						if (caught instanceof JarmiException) {
							failed.countDown();
						}
					}
				});
		assertTrue("callback not told", failed.await(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 10000)
	public void responseSizeArrivingInPiecesIsReadWhole() throws Exception {
		JavaSerializer serializer = new JavaSerializer();
		byte[] data = serializer.serialize(new Response("hi"));
		byte[] size = JarmiUtil.intToByteArray(data.length);
		try (ServerSocket server = new ServerSocket(0, 50,
				InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					OutputStream out = socket.getOutputStream();
					// Only two of the four length bytes go out before a 200 ms pause, so a client
					// that reads the prefix with one short read would get an incomplete size.
					out.write(size, 0, 2);
					out.flush();
					Thread.sleep(200);
					out.write(size, 2, 2);
					out.write(data);
					out.flush();
					// take the request and wait for the client to close
					while (socket.getInputStream().read() != -1) {
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			Echo echo = new JarmiClientFactory().createSocketClient(Echo.class,
					null, serializer, "localhost", server.getLocalPort());

			assertEquals("hi", echo.echo("hi"));
		}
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
			// Polls every 50 ms until the manager's thread has connected; the ten second test
			// timeout ends the loop if it never does.
			while (!manager.isConnected()) {
				Thread.sleep(50);
			}

			// isConnected is checked right away, so setHost itself has to clear the connected
			// state.
			manager.setHost("localhost", closedPort());
			assertFalse(manager.isConnected());
		}
	}
}
