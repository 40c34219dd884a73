/*
 * Serves remote calls over the JDK's built-in HTTP server. The constructor binds and starts the
 * server at once. Each request on the configured path goes to the inner handler, which logs the
 * headers and lets the shared RequestHandler decode and run the call. The handler then serializes,
 * compresses and writes the result with status 200, so the RequestHandler must be set before the
 * first request arrives.
 */
package de.altania.jarmi.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.altania.jarmi.common.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarmiHttpServer {

	private class HttpRequestHandler implements HttpHandler {

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String method = exchange.getRequestMethod();
			Headers headers = exchange.getRequestHeaders();

			log.trace("Request method: {}", method);
			log.trace("Request headers: {}", headers.size());

			// Each header becomes one trace line, such as " Accept = a, b, ", with a trailing
			// comma after the last value.
			for (String header : headers.keySet()) {
				String line = " " + header + " = ";
				List<String> values = headers.get(header);

				for (String value : values) {
					line = line + value + ", ";
				}
				log.trace(line);
			}

			Response response = requestHandler.handle(exchange.getRequestBody());

			byte[] responseData = requestHandler.serialize(response);
			responseData = requestHandler.compress(responseData);

			// The declared length adds 4 for the size prefix that writeResponse writes before the
			// data.
			exchange.sendResponseHeaders(200, responseData.length + 4);
			requestHandler
					.writeResponse(exchange.getResponseBody(), responseData);
			exchange.close();
		}
	}

	private static final transient Logger log = LoggerFactory
			.getLogger(JarmiHttpServer.class);

	private final String host;
	private final String path;
	private final int port;
	private RequestHandler requestHandler;

	public JarmiHttpServer(int port, String path) throws IOException {
		this(null, port, path);
	}

	public JarmiHttpServer(String host, int port, String path)
			throws IOException {
		this.host = host;
		this.port = port;
		this.path = path;
		initServer();
	}

	public RequestHandler getRequestHandler() {
		return requestHandler;
	}

	private void initServer() throws IOException {
		InetSocketAddress address = host == null ? new InetSocketAddress(port)
				: new InetSocketAddress(host, port);
		// A backlog of 0 asks for the system default, and a null executor runs handlers on the
		// server's own dispatch thread, one request at a time.
		HttpServer server = HttpServer.create(address, 0);
		server.createContext(path, new HttpRequestHandler());
		server.setExecutor(null);
		server.start();
	}

	public void setRequestHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}
}
