/*
 * Tests full round trips from JarmiClientFactory proxies to a RequestHandler served over
 * JarmiSocketServer, JarmiHttpServer and a JarmiServlet in Jetty, in sync and async form, with and
 * without gzip. Some tests bypass the client and write framed requests by hand to check how the
 * server treats a wrong intro or a call outside the registered interface. Socket servers started
 * through startSocketServer are kept in a list and shut down after each test. A 30 second rule
 * timeout bounds every test.
 */
package de.altania.jarmi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.altania.jarmi.client.AsyncCallback;
import de.altania.jarmi.client.JarmiClientFactory;
import de.altania.jarmi.common.Compressor;
import de.altania.jarmi.common.GZIPCompressor;
import de.altania.jarmi.common.JarmiException;
import de.altania.jarmi.common.JarmiUtil;
import de.altania.jarmi.common.JavaSerializer;
import de.altania.jarmi.common.Request;
import de.altania.jarmi.common.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class RemoteCallTest {
	public interface Calculator {
		int add(int a, int b);

		int divide(int a, int b);
	}

	public interface AsyncCalculator {
		void add(int a, int b, AsyncCallback<Integer> callback);

		void divide(int a, int b, AsyncCallback<Integer> callback);
	}

	public static class CalculatorImpl implements Calculator {
		public int add(int a, int b) {
			return a + b;
		}

		public int divide(int a, int b) {
			return a / b;
		}
	}

	/**
	 * Collects one async result. The latch lets the test thread wait, and the fields are volatile
	 * so that thread sees values set by whichever thread ran the callback.
	 */
	private static class Result extends AsyncCallback<Integer> {
		private final CountDownLatch done = new CountDownLatch(1);
		private volatile Integer value;
		private volatile Throwable failure;

		public void onSuccess(Integer result) {
			value = result;
			done.countDown();
		}

		public void onFailure(Throwable caught) {
			failure = caught;
			done.countDown();
		}

		/**
		 * Fails the test if no callback came within five seconds, and returns this so the result
		 * can be read in one expression.
		 */
		Result await() throws InterruptedException {
			assertTrue("no callback", done.await(5, TimeUnit.SECONDS));
			return this;
		}
	}

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	private final JarmiClientFactory factory = new JarmiClientFactory();
	private final JavaSerializer serializer = new JavaSerializer();
	private final List<JarmiSocketServer> socketServers = new ArrayList<JarmiSocketServer>();

	@After
	public void shutdownSocketServers() {
		for (JarmiSocketServer server : socketServers) {
			server.shutdown();
		}
	}

	/**
	 * Each test registers CalculatorImpl under the Calculator interface and varies only the
	 * compressor, pairing it with a client built with the same one.
	 */
	private RequestHandler handler(Compressor compressor) {
		RequestHandler handler = new RequestHandler();
		handler.setSerializer(serializer);
		handler.setCompressor(compressor);
		handler.addService(Calculator.class, new CalculatorImpl());
		return handler;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 0,
				InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Builds the wire frame by hand: the intro as ASCII, the length of the serialized Request as
	 * four big-endian bytes, then the bytes themselves. For example, a 300-byte request gives
	 * "JARMI", {0, 0, 1, 44}, then the 300 bytes. No compression is applied, and the tests send
	 * these frames only to handlers built with a null compressor.
	 */
	private byte[] framed(String intro, Request request) throws IOException {
		byte[] data = serializer.serialize(request);
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		framed.write(intro.getBytes("US-ASCII"));
		framed.write(JarmiUtil.intToByteArray(data.length));
		framed.write(data);
		return framed.toByteArray();
	}

	private JarmiSocketServer startSocketServer(int port,
			RequestHandler handler) throws InterruptedException {
		JarmiSocketServer server = new JarmiSocketServer("localhost", port);
		server.setRequestHandler(handler);
		server.start();
		socketServers.add(server);
		// Retries a plain connection every 50 ms until the server accepts, so the first client
		// call does not race the server's startup. The probe closes without sending anything.
		while (true) {
			try (Socket probe = new Socket("localhost", port)) {
				return server;
			} catch (IOException notYetListening) {
				Thread.sleep(50);
			}
		}
	}

	/**
	 * The JarmiHttpServer instance is not kept and no stop is called on it; only its port is
	 * returned.
	 */
	private int startHttpServer(RequestHandler handler) throws IOException {
		int port = freePort();
		new JarmiHttpServer("localhost", port, "/jarmi")
				.setRequestHandler(handler);
		return port;
	}

	@Test
	public void syncCallOverSocketWithGzipThenShutdown() throws Exception {
		int port = freePort();
		JarmiSocketServer server = startSocketServer(port,
				handler(new GZIPCompressor()));
		Calculator calculator = factory.createSocketClient(Calculator.class,
				new GZIPCompressor(), serializer, "localhost", port);

		assertEquals(5, calculator.add(2, 3));

		// JarmiSocketServer is a Thread, so join and isAlive confirm that shutdown ends it within
		// five seconds.
		server.shutdown();
		server.join(5000);
		assertFalse(server.isAlive());
	}

	@Test
	public void syncCallsOverHttpWithoutCompressor() throws Exception {
		int port = startHttpServer(handler(null));
		Calculator calculator = factory.createHttpClient(Calculator.class,
				null, serializer, "localhost", port, "/jarmi");

		assertEquals(5, calculator.add(2, 3));
		// a second call reuses the kept-alive connection
		assertEquals(7, calculator.add(3, 4));
	}

	@Test
	public void syncCallThroughServletInJetty() throws Exception {
		JarmiServlet servlet = new JarmiServlet();
		servlet.setRequestHandler(handler(new GZIPCompressor()));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(servlet), "/jarmi");
		// Port 0 lets Jetty pick a free port, which is read back from the first connector after
		// start.
		Server jetty = new Server(new InetSocketAddress("localhost", 0));
		jetty.setHandler(context);
		jetty.start();
		try {
			int port = ((ServerConnector) jetty.getConnectors()[0])
					.getLocalPort();
			Calculator calculator = factory.createHttpClient(
					Calculator.class, new GZIPCompressor(), serializer,
					"localhost", port, "/jarmi");

			assertEquals(5, calculator.add(2, 3));
		} finally {
			jetty.stop();
		}
	}

	@Test
	public void asyncCallsOverSocketAndHttp() throws Exception {
		int socketPort = freePort();
		startSocketServer(socketPort, handler(null));
		int httpPort = startHttpServer(handler(null));
		Result overSocket = new Result();
		Result overHttp = new Result();

		factory.createAsyncSocketClient(AsyncCalculator.class,
				Calculator.class, null, serializer, "localhost", socketPort)
				.add(2, 3, overSocket);
		factory.createAsyncHttpClient(AsyncCalculator.class,
				Calculator.class, null, serializer, "localhost", httpPort,
				"/jarmi").add(3, 4, overHttp);

		assertEquals(Integer.valueOf(5), overSocket.await().value);
		assertEquals(Integer.valueOf(7), overHttp.await().value);
	}

	@Test
	public void serviceExceptionReachesSyncAndAsyncClients() throws Exception {
		int port = freePort();
		startSocketServer(port, handler(null));
		Calculator calculator = factory.createSocketClient(Calculator.class,
				null, serializer, "localhost", port);

		// The service's ArithmeticException may be wrapped, so the loop walks the cause chain
		// until it finds one or reaches null.
		Throwable cause = assertThrows(JarmiException.class,
				() -> calculator.divide(1, 0));
		while (cause != null && !(cause instanceof ArithmeticException)) {
			cause = cause.getCause();
		}
		assertNotNull("the service's exception is not among the causes",
				cause);

		Result result = new Result();
		factory.createAsyncSocketClient(AsyncCalculator.class,
				Calculator.class, null, serializer, "localhost", port)
				.divide(1, 0, result);
		// The async client does not throw here; the failure arrives in onFailure and must be a
		// JarmiException.
		assertTrue(result.await().failure instanceof JarmiException);
	}

	@Test
	public void requestWithoutIntroIsDroppedAndServerGoesOn() throws Exception {
		// "HELLO" is five bytes like "JARMI", so the length and payload stay valid and only the
		// intro is wrong.
		byte[] request = framed("HELLO", new Request(Calculator.class, "add",
				new Serializable[] { 2, 3 }, new Class<?>[] { int.class,
						int.class }));
		RequestHandler handler = handler(null);

		// Called directly, handle returns null for such a frame instead of throwing.
		assertNull(handler.handle(new ByteArrayInputStream(request)));

		int port = freePort();
		startSocketServer(port, handler);
		try (Socket socket = new Socket("localhost", port)) {
			socket.getOutputStream().write(request);
		}
		// A normal call after the bad frame shows the server kept accepting connections.
		Calculator calculator = factory.createSocketClient(Calculator.class,
				null, serializer, "localhost", port);
		assertEquals(5, calculator.add(2, 3));
	}

	@Test
	public void callsOutsideTheServiceInterfaceFailAndConnectionCloses()
			throws Exception {
		int port = freePort();
		startSocketServer(port, handler(null));
		// toString is public on the implementation but not in Calculator;
		// Thread was never registered, so not even its static methods run
		for (Request request : new Request[] {
				new Request(Calculator.class, "toString", null, null),
				new Request(Thread.class, "activeCount", null, null) }) {
			// Each request gets its own connection, since the test expects the server to close it
			// after answering.
			try (Socket socket = new Socket("localhost", port)) {
				// A five second read timeout turns a hanging server into an exception instead of a
				// wait for the rule timeout.
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(framed("JARMI", request));
				DataInputStream in = new DataInputStream(
						socket.getInputStream());
				// readInt reads four big-endian bytes, the same order as JarmiUtil.intToByteArray.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);

				assertFalse(((Response) serializer.deserialize(data))
						.isSuccess());
				// -1 means the server closed the stream after sending the failed Response.
				assertEquals("connection left open", -1, in.read());
			}
		}
	}
}
