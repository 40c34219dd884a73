/*
 * Serializable outcome of a call, holding either a result with success true or a wrapped exception
 * with success false.
 */
package de.altania.jarmi.common;

import java.io.Serializable;

public class Response implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private JarmiException exception;
    private Serializable result;
    private boolean success;

    public Response(Exception exception)
    {
        this.result = null;
        // Every exception is wrapped, even a JarmiException, so the original is always reached
        // through getCause.
        this.exception = new JarmiException(exception);
        this.success = false;
    }

    public Response(Serializable result)
    {
        this.result = result;
        this.exception = null;
        this.success = true;
    }

    public JarmiException getException()
    {
        return exception;
    }

    public Serializable getResult()
    {
        return result;
    }

    public boolean isSuccess()
    {
        return success;
    }
}
