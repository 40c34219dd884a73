/*
 * Serializable description of a remote call: the service class, the method name, the argument
 * values and their declared parameter types.
 */
package de.altania.jarmi.common;

import java.io.Serializable;

public class Request implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String methodName;
    private Serializable[] parameters;
    private Class<?> serviceClass;
    private Class<?>[] parameterTypes;

    public Request(
            Class<?> serviceClass,
            String methodName,
            Serializable[] parameters,
            Class<?>[] types)
    {
        this.serviceClass = serviceClass;
        this.methodName = methodName;
        // Null arguments or types become empty arrays, so the getters never return null for them;
        // given arrays are stored as they are, without copying.
        this.parameters = parameters == null ? new Serializable[0] : parameters;
        this.parameterTypes = types == null ? new Class<?>[0] : types;        
    }

    public String getMethodName()
    {
        return methodName;
    }

    public Serializable[] getParams()
    {
        return parameters;
    }

    public Class<?> getServiceClass()
    {
        return serviceClass;
    }
    
    public Class<?>[] getTypes()
    {
        return parameterTypes;
    }
}
