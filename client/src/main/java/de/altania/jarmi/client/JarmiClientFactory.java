/*
 * Builds dynamic proxies whose method calls become remote requests through an HTTP or socket
 * JarmiClient. Handler forwards each call of a service interface to the blocking client.request.
 * AsyncHandler serves a separate async interface: each of its methods must end with an
 * AsyncCallback parameter, which is split off before calling requestAsync. Requests always name
 * the service interface, so async proxies target the same remote methods as the blocking ones.
 */
package de.altania.jarmi.client;

import de.altania.jarmi.common.Compressor;
import de.altania.jarmi.common.Serializer;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class JarmiClientFactory {
	/**
	 * For foo(String, int, AsyncCallback), the parameters become [String, int], the types become
	 * [String.class, int.class] and the third argument becomes the callback. The returned null is
	 * the proxy's result, so async methods return nothing useful.
	 */
	private class AsyncHandler implements InvocationHandler {
		private JarmiClient client;

		public AsyncHandler(JarmiClient client) {
			this.client = client;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			Serializable[] parameters = new Serializable[args.length - 1];
			for (int i = 0; i < args.length - 1; i++) {
				// Every argument except the callback must be Serializable, or this cast throws
				// ClassCastException.
				parameters[i] = (Serializable) args[i];
			}
			Class<?>[] parameterTypes = method.getParameterTypes();
			Class<?>[] newParameterTypes = new Class[parameterTypes.length - 1];
			for (int i = 0; i < parameterTypes.length - 1; i++) {
				newParameterTypes[i] = parameterTypes[i];
			}

			AsyncCallback<?> callback = (AsyncCallback<?>) args[args.length - 1];
			client.requestAsync(method.getName(), parameters,
					newParameterTypes, callback);

			return null;
		}
	}

	private class Handler implements InvocationHandler {
		private JarmiClient client;

		public Handler(JarmiClient client) {
			this.client = client;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// A proxy receives null args for methods with no parameters, which are sent as null
			// parameters.
			Serializable[] parameters = null;
			if (args != null) {
				parameters = new Serializable[args.length];
				for (int i = 0; i < args.length; i++) {
					parameters[i] = (Serializable) args[i];
				}
			}
			Class<?>[] parameterTypes = method.getParameterTypes();

			Object response = client.request(method.getName(), parameters,
					parameterTypes);

			// A proxy that returns null for a primitive return type throws NullPointerException,
			// so a missing result becomes that type's zero value. For example, an int method
			// yields 0 and a boolean method yields false.
			if (response == null) {
				return returnPrimitiveType(method.getReturnType());
			} else {
				return response;
			}
		}

		private Object returnPrimitiveType(Class<?> returnType) {
			if (returnType == byte.class)
				return (byte) 0;
			else if (returnType == int.class)
				return 0;
			else if (returnType == short.class)
				return (short) 0;
			else if (returnType == long.class)
				return 0L;
			else if (returnType == float.class)
				return 0.0f;
			else if (returnType == double.class)
				return 0.0;
			else if (returnType == char.class)
				return (char) 0;
			else if (returnType == boolean.class)
				return false;
			else
				return null;
		}
	}

	/**
	 * The proxy implements asyncInterface, but its requests name serviceInterface so that they
	 * reach the real service methods.
	 */
	public <S> S createAsyncHttpClient(Class<S> asyncInterface,
			Class<?> serviceInterface, Compressor compressor,
			Serializer serializer, String host, int port, String path) {
		JarmiHttpClient client = new JarmiHttpClient(serviceInterface,
				compressor, serializer, host, port, path);
		InvocationHandler handler = new AsyncHandler(client);

		return createProxy(asyncInterface, handler);
	}

	public <S> S createAsyncSocketClient(Class<S> asyncInterface,
			Class<?> serviceInterface, Compressor compressor,
			Serializer serializer, String host, int port) {
		JarmiSocketClient client = new JarmiSocketClient(serviceInterface,
				compressor, serializer, host, port);
		InvocationHandler handler = new AsyncHandler(client);

		return createProxy(asyncInterface, handler);
	}

	public <S> S createHttpClient(Class<S> serviceInterface,
			Compressor compressor, Serializer serializer, String host,
			int port, String path) {
		JarmiHttpClient client = new JarmiHttpClient(serviceInterface,
				compressor, serializer, host, port, path);
		InvocationHandler handler = new Handler(client);

		return createProxy(serviceInterface, handler);
	}

	/**
	 * The proxy uses the interface's own class loader and implements only that interface.
	 */
	private <S> S createProxy(Class<S> service, InvocationHandler handler) {
		@SuppressWarnings("unchecked")
		S proxy = (S) Proxy.newProxyInstance(service.getClassLoader(),
				new Class[] { service }, handler);
		return proxy;
	}

	public <S> S createSocketClient(Class<S> serviceInterface,
			Compressor compressor, Serializer serializer, String host, int port) {
		JarmiSocketClient client = new JarmiSocketClient(serviceInterface,
				compressor, serializer, host, port);
		InvocationHandler handler = new Handler(client);

		return createProxy(serviceInterface, handler);
	}
}
