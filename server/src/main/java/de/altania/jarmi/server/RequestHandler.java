/*
 * Decodes and executes remote method calls against registered service objects. handle reads a
 * framed request, finds the service by the requested class and invokes the named method by
 * reflection. serialize, compress and writeResponse then turn the returned Response into a
 * length-prefixed reply, and the transports call the four steps in that order. The serializer must
 * be set first; the compressor is optional.
 */
package de.altania.jarmi.server;

import de.altania.jarmi.common.Compressor;
import de.altania.jarmi.common.JarmiException;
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
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandler {

	private static final transient Logger log = LoggerFactory
			.getLogger(RequestHandler.class);

	private Compressor compressor;
	private Serializer serializer;

	/**
	 * Services are keyed by the class the client names, and registering the same class again
	 * replaces the earlier object.
	 */
	private Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	public <T> void addService(Class<T> clazz, T service) {
		services.put(clazz, service);
	}

	public byte[] compress(byte[] responseData) {
		if (compressor != null) {
			responseData = compressor.compress(responseData);
		}
		return responseData;
	}

	public Compressor getCompressor() {
		return compressor;
	}

	public Serializer getSerializer() {
		return serializer;
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz) {
		return (T) services.get(clazz);
	}

	public Response handle(InputStream inputStream) {
		try {
			log.trace("Incoming request");
			DataInputStream dis = new DataInputStream(inputStream);

			byte[] intro = new byte[JarmiUtil.JARMI_BYTES.length];
			// The frame is the intro bytes, then a 4-byte size, then that many payload bytes.
			// readFully throws at end of stream, which leads to the IOException branch below.
			dis.readFully(intro);

			String jarmi = new String(intro);
			if (!jarmi.equals("JARMI")) {
				log.trace("Wrong intro: " + jarmi);
				// A wrong intro yields null rather than an error Response.
				return null;
			}

			byte[] requestSize = new byte[4];
			dis.readFully(requestSize);
			int size = JarmiUtil.byteArrayToInt(requestSize);
			log.debug("Handle request size: {}", size);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A size of zero or less leaves the payload empty.
			for (int i = 0; i < size; i++) {
				bos.write(dis.readByte());
			}

			byte[] requestData = bos.toByteArray();
			if (compressor != null) {
				requestData = compressor.decompress(requestData);
			}
			Request request = serializer.deserialize(requestData);

			if (request == null) {
				return null;
			}

			Class<?> serviceClass = request.getServiceClass();
			String methodName = request.getMethodName();
			Serializable[] params = request.getParams();
			Class<?>[] types = request.getTypes();
			Object service = getService(serviceClass);

			Response reply;
			try {
				if (service == null) {
					throw new JarmiException("No service registered for "
							+ serviceClass);
				}
				// The method is looked up on the registered class, not on the service object's own
				// class, using the parameter types the client sent.
				Method method = serviceClass.getMethod(methodName, types);
				reply = new Response((Serializable) method.invoke(service,
						(Object[]) params));
			} catch (Exception e) {
				reply = new Response(e);
				e.printStackTrace();
			}

			return reply;
		} catch (IOException e) {
			e.printStackTrace();
			return new Response(e);
		}
	}

	public byte[] serialize(Response response) {
		return serializer.serialize(response);
	}

	public void setCompressor(Compressor compressor) {
		this.compressor = compressor;
	}

	public void setSerializer(Serializer serializer) {
		this.serializer = serializer;
	}

	public void writeResponse(OutputStream outputStream, byte[] responseData) {
		if (responseData == null) {
			return;
		}

		try {
			log.debug("Writing response length: {}", responseData.length);
			byte[] responseSize = JarmiUtil.intToByteArray(responseData.length);
			// The size prefix goes first so the reader knows how many bytes follow. Write errors
			// are only printed.
			outputStream.write(responseSize);
			outputStream.write(responseData);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
