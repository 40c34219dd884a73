/*
 * Socket transport for JarmiClient that opens a new TCP connection per call, writes the framed
 * request, and reads the length-prefixed reply. The try-with-resources block closes the socket on
 * every path. Any IOException is rethrown as the unchecked JarmiException, which requestAsync
 * passes to onFailure.
 */
package de.altania.jarmi.client;

import de.altania.jarmi.common.Compressor;
import de.altania.jarmi.common.JarmiException;
import de.altania.jarmi.common.Serializer;

import java.io.IOException;
import java.net.Socket;

public class JarmiSocketClient extends JarmiClient {
	private String host;
	
	private int port;

	public JarmiSocketClient(Class<?> serviceInterface, Compressor compressor,
			Serializer serializer, String host, int port) {
		super(serviceInterface, compressor, serializer);

		this.host = host;
		this.port = port;
	}
	
	protected byte[] request(byte[] requestData) {
		try (Socket socket = new Socket(host, port)) {
			if(!socket.isConnected())
				return null;
			
			sendRequest(requestData, socket.getOutputStream());
			return receiveResponse(socket.getInputStream());
		} catch (IOException e) {
			throw new JarmiException(e);
		}
	}
}
