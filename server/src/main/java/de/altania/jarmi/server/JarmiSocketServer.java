/*
 * Runs a plain TCP call server on its own thread once started. It accepts connections until
 * shutdown is called and handles each one on a new thread, where the RequestHandler reads one
 * request, runs it and writes the reply before the socket is closed. Failures are printed and do
 * not stop the accept loop.
 */
package de.altania.jarmi.server;

import de.altania.jarmi.common.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class JarmiSocketServer extends Thread {

	/**
	 * Volatile so that a shutdown call from another thread is seen by the accept loop.
	 */
	private volatile boolean cancel = false;
	private final String host;
	private final int port;
	private RequestHandler requestHandler;

	public JarmiSocketServer(int port) {
		this(null, port);
	}

	public JarmiSocketServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public RequestHandler getRequestHandler() {
		return requestHandler;
	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port, 0,
					host == null ? null : InetAddress.getByName(host));
			// accept blocks for at most one second, so the loop rechecks cancel at least that
			// often, and shutdown takes effect within about a second.
			serverSocket.setSoTimeout(1000);

			while (!cancel) {
				try {
					final Socket socket = serverSocket.accept();

					new Thread() {
						@Override
						public void run() {
							try {
								Response response = requestHandler
										.handle(socket.getInputStream());
								byte[] responseData = requestHandler
										.serialize(response);
								responseData = requestHandler
										.compress(responseData);
								requestHandler.writeResponse(
										socket.getOutputStream(), responseData);
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									// Closing here ends the connection even when handling failed,
									// so each connection carries a single call.
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
				} catch (SocketTimeoutException e) {
					// accept timed out; loop again to check the cancel flag
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void setRequestHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}
	
	public void shutdown() {
		this.cancel = true;
	}
}
