/*
 * Receives the result or the failure of one asynchronous remote call.
 */
package de.altania.jarmi.client;

import java.io.Serializable;

public abstract class AsyncCallback<T extends Serializable> {
	/**
	 * caught is null when the transport returned no response at all.
	 */
	public abstract void onFailure(Throwable caught);

	public abstract void onSuccess(T result);
}
