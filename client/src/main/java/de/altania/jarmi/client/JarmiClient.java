/*
 * Base class for transport-specific clients. It builds a Request from a method name and its
 * arguments, serializes it, compresses it when a Compressor is set, and passes the bytes to the
 * subclass's request(byte[]). It then reverses the same steps on the reply. The blocking request
 * returns the result or throws the remote exception. requestAsync runs the same path on a new
 * thread and reports through an AsyncCallback. sendRequest and receiveResponse give subclasses the
 * wire framing.
 */
package de.altania.jarmi.client;

import de.altania.jarmi.common.Compressor;
import de.altania.jarmi.common.JarmiUtil;
import de.altania.jarmi.common.Request;
import de.altania.jarmi.common.Response;
import de.altania.jarmi.common.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JarmiClient {
	private static final transient Logger log = LoggerFactory
			.getLogger(JarmiClient.class);

	private Compressor compressor;

	private Serializer serializer;

	private Class<?> serviceInterface;

	public JarmiClient(Class<?> serviceInterface, Compressor compressor,
			Serializer serializer) {
		this.serviceInterface = serviceInterface;
		this.compressor = compressor;
		this.serializer = serializer;
	}

	/**
	 * Reads a 4-byte length, then exactly that many payload bytes, and closes the stream. Unlike
	 * sendRequest, no marker bytes are expected. readFully throws EOFException if the stream ends
	 * early.
	 */
	protected byte[] receiveResponse(InputStream is) throws IOException {
		byte[] resultSize = new byte[4];
		DataInputStream dis = new DataInputStream(is);

		dis.readFully(resultSize);
		int size = JarmiUtil.byteArrayToInt(resultSize);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < size; i++) {
			bos.write(dis.readByte());
		}
		byte[] result = bos.toByteArray();
		bos.close();
		is.close();

		return result;
	}

	/**
	 * The transport hook: sends the encoded request and returns the encoded reply, or null when
	 * there is none.
	 */
	protected abstract byte[] request(byte[] requestData);

	private Response request(Request request) {
		byte[] requestData = serializer.serialize(request);

		if (compressor != null) {
			requestData = compressor.compress(requestData);
		}

		byte[] responseData = request(requestData);

		if (compressor != null) {
			responseData = compressor.decompress(responseData);
		}

		// A null reply becomes a null Response, which callers treat as "no result".
		if (responseData != null) {
			return serializer.deserialize(responseData);
		}

		return null;
	}

	/**
	 * Because this method declares no checked exceptions, the exception carried in a failed
	 * Response is thrown unchanged to the caller. A missing Response yields null.
	 */
	public Object request(String methodName, Serializable[] parameters,
			Class<?>[] parameterTypes) {
		Request request = new Request(serviceInterface, methodName,
				parameters, parameterTypes);

		Response response = request(request);

		if (response != null) {
			if (response.isSuccess()) {
				return response.getResult();
			} else {
				throw response.getException();
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns at once and starts one new thread per call. Transport failures such as
	 * JarmiException reach onFailure instead of the caller.
	 */
	public <T extends Serializable> void requestAsync(final String methodName,
			final Serializable[] parameters, final Class<?>[] parameterTypes,
			final AsyncCallback<T> callback) {
		Thread t = new Thread() {
			@Override
			public void run() {
				Request request = new Request(serviceInterface,
						methodName, parameters, parameterTypes);

				Response response;
				try {
					response = JarmiClient.this.request(request);
				} catch (RuntimeException e) {
					callback.onFailure(e);
					return;
				}
                
				if (response != null) {
				    if (response.isSuccess()) {
				        callback.onSuccess((T) response.getResult());
				    } else {
				        callback.onFailure(response.getException());
				    } 
				} else {
				    // No Response at all is reported as a failure with a null cause.
				    callback.onFailure(null);
				}
			}
		};
		t.start();
	}

	/**
	 * Frame layout: the JARMI_BYTES marker, the payload length as 4 bytes, then the payload. For
	 * example, a 300-byte payload is written as marker, length 300, 300 bytes.
	 */
	protected void sendRequest(byte[] requestData, OutputStream os)
			throws IOException {
		log.debug("Sending request size: {}", requestData.length);
		byte[] requestSize = JarmiUtil.intToByteArray(requestData.length);

		os.write(JarmiUtil.JARMI_BYTES);
		os.write(requestSize);
		os.write(requestData);

		os.flush();
	}
}
