/*
 * Runs a Calculator service behind three transports in one JVM and calls it through each. One
 * RequestHandler, with Java serialization and gzip compression, is shared by a plain socket
 * server, the jarmi HTTP server and a servlet mounted in Jetty. Sync clients are built for all
 * three transports and async clients for the socket and HTTP servers, each with the same
 * compressor and serializer types as the handler. The async results are awaited on a latch before
 * the socket server and Jetty are stopped and the JVM exits.
 */
package de.altania.jarmi.example;

import de.altania.jarmi.client.AsyncCallback;
import de.altania.jarmi.client.JarmiClientFactory;
import de.altania.jarmi.common.GZIPCompressor;
import de.altania.jarmi.common.JavaSerializer;
import de.altania.jarmi.server.JarmiHttpServer;
import de.altania.jarmi.server.JarmiServlet;
import de.altania.jarmi.server.JarmiSocketServer;
import de.altania.jarmi.server.RequestHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Example {
	public interface Calculator {
		int add(int a, int b);
	}

	/**
	 * Async form of Calculator: the return value becomes an AsyncCallback parameter, and the
	 * factory is given both interfaces when it builds the async client.
	 */
	public interface AsyncCalculator {
		void add(int a, int b, AsyncCallback<Integer> callback);
	}

	public static class CalculatorImpl implements Calculator {
		public int add(int a, int b) {
			return a + b;
		}
	}

	public static void main(String[] args) throws Exception {
		RequestHandler handler = new RequestHandler();
		handler.setSerializer(new JavaSerializer());
		handler.setCompressor(new GZIPCompressor());
		// The interface passed here is the one the clients below name, so calls made through a
		// Calculator proxy reach CalculatorImpl.
		handler.addService(Calculator.class, new CalculatorImpl());

		JarmiSocketServer socketServer = new JarmiSocketServer("localhost", 9101);
		socketServer.setRequestHandler(handler);
		socketServer.start();

		JarmiHttpServer httpServer = new JarmiHttpServer("localhost", 9102,
				"/jarmi");
		httpServer.setRequestHandler(handler);

		JarmiServlet servlet = new JarmiServlet();
		servlet.setRequestHandler(handler);
		ServletContextHandler context = new ServletContextHandler();
		// The servlet is mapped to the same path the servlet client uses on port 9103, so its
		// requests reach this servlet.
		context.addServlet(new ServletHolder(servlet), "/jarmi");
		Server jetty = new Server(new InetSocketAddress("localhost", 9103));
		jetty.setHandler(context);
		jetty.start();
		Thread.sleep(200); // let the socket server start listening

		JarmiClientFactory factory = new JarmiClientFactory();
		Calculator socket = factory.createSocketClient(Calculator.class,
				new GZIPCompressor(), new JavaSerializer(), "localhost", 9101);
		System.out.println("socket: 1 + 2 = " + socket.add(1, 2));
		Calculator http = factory.createHttpClient(Calculator.class,
				new GZIPCompressor(), new JavaSerializer(), "localhost", 9102,
				"/jarmi");
		System.out.println("http: 3 + 4 = " + http.add(3, 4));
		Calculator servletClient = factory.createHttpClient(Calculator.class,
				new GZIPCompressor(), new JavaSerializer(), "localhost", 9103,
				"/jarmi");
		System.out.println("servlet: 5 + 6 = " + servletClient.add(5, 6));

		// Count of 2, one per async call below; each PrintCallback counts down on success or
		// failure, so a failed call does not hold up the wait.
		final CountDownLatch done = new CountDownLatch(2);
		AsyncCalculator asyncSocket = factory.createAsyncSocketClient(
				AsyncCalculator.class, Calculator.class, new GZIPCompressor(),
				new JavaSerializer(), "localhost", 9101);
		asyncSocket.add(7, 8, new PrintCallback("async socket: 7 + 8 = ", done));
		AsyncCalculator asyncHttp = factory.createAsyncHttpClient(
				AsyncCalculator.class, Calculator.class, new GZIPCompressor(),
				new JavaSerializer(), "localhost", 9102, "/jarmi");
		asyncHttp.add(9, 10, new PrintCallback("async http: 9 + 10 = ", done));
		// The boolean result is ignored, so after ten seconds the program moves on to shutdown
		// even if a callback never ran.
		done.await(10, TimeUnit.SECONDS);

		socketServer.shutdown();
		jetty.stop();
		// JarmiHttpServer has no stop method: ending the JVM stops it.
		System.exit(0);
	}

	private static class PrintCallback extends AsyncCallback<Integer> {
		private final String label;
		private final CountDownLatch done;

		PrintCallback(String label, CountDownLatch done) {
			this.label = label;
			this.done = done;
		}

		public void onSuccess(Integer result) {
			System.out.println(label + result);
			done.countDown();
		}

		public void onFailure(Throwable caught) {
			System.out.println(label + "failed: " + caught);
			done.countDown();
		}
	}
}
