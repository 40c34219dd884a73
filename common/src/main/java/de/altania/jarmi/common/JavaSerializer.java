/*
 * Turns a Serializable value into bytes with standard Java object streams and back. The checked
 * stream and class lookup failures are wrapped in the unchecked JarmiException.
 */
package de.altania.jarmi.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization implementation of the {@link Serializer} interface.
 */
public class JavaSerializer implements Serializer
{
    @Override
    public <T extends Serializable> byte[] serialize(T value)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            // Closing flushes the object stream's buffered block data into bos; reading the array
            // before that could return truncated bytes.
            oos.close();

            return bos.toByteArray();
        }
        catch (IOException e)
        {
            throw new JarmiException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T deserialize(byte[] bytes)
    {
        try
        {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(bytes));
            // The cast is unchecked, so a value of a type other than the one the caller expects
            // only fails with ClassCastException where the result is assigned.
            T value = (T) ois.readObject();
            ois.close();

            return value;
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new JarmiException(e);
        }
    }
}
