/*
 * Unchecked exception used to wrap failures, such as I/O errors in decompression or exceptions
 * carried back in a Response.
 */
package de.altania.jarmi.common;

public class JarmiException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public JarmiException()
    {

    }
    
    public JarmiException(String message)
    {
        super(message);
    }

    public JarmiException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public JarmiException(Throwable cause)
    {
        super(cause);
    }
}
