/*
 * Keeps a TCP connection to host:port alive on a background thread and exchanges serialized
 * Request and Response objects over it, one zip entry each way. run() retries connect() every 5
 * seconds while disconnected and otherwise only wakes every 10 seconds. The volatile connected
 * flag is shared by run(), request() and the setters. The zip streams are created lazily by
 * request() and cleared on every new connection or I/O failure, so they always wrap the current
 * socket. request() returns null until the thread has connected.
 */
package de.altania.jarmi.client;

import de.altania.jarmi.common.JarmiException;
import de.altania.jarmi.common.Request;
import de.altania.jarmi.common.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionManager extends Thread {
	private static final Logger log = LoggerFactory.getLogger(ConnectionManager.class);

	/**
	 * Volatile because the run() thread and the threads calling request() both read and write it.
	 */
	private volatile boolean connected;

	private String host;

	private int port;

	private volatile Socket socket;

	private ZipInputStream zin;

	private ZipOutputStream zout;
	
	/**
	 * When true, run() also treats a null or unconnected socket as a reason to reconnect.
	 */
	private boolean reconnect = false;

	public ConnectionManager(String host, int port) {
		this.host = host;
		this.port = port;

		setConnected(false);
	}

	/**
	 * Does nothing and returns false while already connected. It closes any old socket, then opens
	 * a new one. Failures are logged, leave connected false and return false, so run() retries
	 * later.
	 */
	private boolean connect() {
		if (!this.connected) {
			try {
				log.debug("Trying to connect to {}:{}", host, port);

				if (this.socket != null && this.socket.isConnected()) {
					this.socket.close();
				}

				this.socket = new Socket(host, port);
				// The old streams wrap the closed socket, so request() must build new ones over
				// this socket.
				this.zin = null;
				this.zout = null;

				if (this.socket.isConnected()) {
					log.debug("Connect succeeded");
					setConnected(true);

					return true;
				} else {
					log.debug("Connect failed");
				}
			} catch (UnknownHostException e) {
				log.warn("Host '{}' unknown", host);
				setConnected(false);
			} catch (IOException e) {
				log.warn("Could not connect to host '{}' on port {}", host,
						port);
				setConnected(false);
			}
		}

		return false;
	}

	public boolean isConnected() {
		return connected;
	}
	
	public boolean isReconnect() {
		return this.reconnect;
	}

	/**
	 * Synchronized so that only one request and response pair uses the shared streams at a time,
	 * which keeps the entries on the wire alternating. It returns null at once while disconnected
	 * instead of waiting.
	 */
	synchronized Response request(Request request) throws JarmiException {
		try {
			ZipEntry entry;
			ByteArrayOutputStream bos;
			ObjectOutputStream out;
			ObjectInputStream in;

			if (!this.connected) {
				return null;
			}

			if (this.zout == null) {
				this.zout = new ZipOutputStream(this.socket.getOutputStream());
				this.zout.setMethod(ZipOutputStream.DEFLATED);
				this.zout.setLevel(Deflater.BEST_COMPRESSION);
			}
			if (this.zin == null) {
				this.zin = new ZipInputStream(this.socket.getInputStream());
			}

			// The entry name carries no meaning beyond being a name; it is the current time in
			// milliseconds printed as a double.
			entry = new ZipEntry(Double.toString(System.currentTimeMillis()));

			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(request);
			out.close();

			this.zout.putNextEntry(entry);
			this.zout.write(bos.toByteArray());
			bos.close();
			// Closing the entry finishes the compressed data so the peer can find where it ends.
			this.zout.closeEntry();

			entry = this.zin.getNextEntry();
			bos = new ByteArrayOutputStream();

			byte[] buffer = new byte[2048];
			int size;
			// ZipInputStream returns -1 at the end of the current entry, not the end of the
			// socket, so this loop collects exactly one response entry.
			while ((size = this.zin.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, size);
			}
			bos.flush();

			ByteArrayInputStream bis = new ByteArrayInputStream(
					bos.toByteArray());
			in = new ObjectInputStream(bis);
			return (Response) in.readObject();
		} catch (IOException e) {
			// Clearing the streams and the flag lets run() reopen the connection on its next pass;
			// the caller sees a JarmiException.
			this.zin = null;
			this.zout = null;
			setConnected(false);

			throw new JarmiException("Could not send request " + request, e);
		} catch (ClassNotFoundException e) {
			this.zin = null;
			this.zout = null;
			setConnected(false);

			throw new JarmiException("Could not send request " + request, e);
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				// With reconnect enabled, this forces a fresh connect() when there is no usable
				// socket.
				if(isReconnect() && (socket == null || !socket.isConnected()))
					connected = false;
					
				if (!this.connected) {
					connect();
					sleep(5000);
				} else {
					sleep(10000);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Only stores the flag; no connection is opened or closed here.
	 */
	public void setConnected(boolean connected) {
		if (this.connected != connected) {
			this.connected = connected;
		}
	}

	public void setHost(String host, int port) {
		this.host = host;
		this.port = port;

		// Marking the manager disconnected makes run() connect to the new address on its next
		// pass, and connect() closes the old socket.
		setConnected(false);
	}
	
	public void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
	}
}
