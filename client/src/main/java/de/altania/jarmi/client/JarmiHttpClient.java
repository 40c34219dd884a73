/*
 * Sends one encoded call to an HTTP endpoint as a POST and returns the raw reply bytes. The
 * compressor and serializer go to the JarmiClient superclass, while this subclass only moves bytes
 * between sendRequest and receiveResponse.
 */
package de.altania.jarmi.client;

import de.altania.jarmi.common.Compressor;
import de.altania.jarmi.common.JarmiException;
import de.altania.jarmi.common.Serializer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class JarmiHttpClient extends JarmiClient {
	private String host;

	private int port;

	private String path;

	public JarmiHttpClient(Class<?> serviceInterface, Compressor compressor,
			Serializer serializer, String host, int port, String path) {
		super(serviceInterface, compressor, serializer);

		this.host = host;
		this.port = port;
		this.path = path;
	}

	/**
	 * Each call opens a new connection for host, port and path. Any IOException from connecting,
	 * writing or reading is rethrown as the unchecked JarmiException.
	 */
	protected byte[] request(byte[] requestData) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http",
					host, port, path).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/octet-stream");
			// This must be true before getOutputStream is called, or HttpURLConnection gives no
			// stream for the request body.
			connection.setDoOutput(true);

			sendRequest(requestData, connection.getOutputStream());
			return receiveResponse(connection.getInputStream());
		} catch (IOException e) {
			throw new JarmiException(e);
		}
	}
}
