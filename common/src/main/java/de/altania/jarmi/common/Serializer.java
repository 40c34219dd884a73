package de.altania.jarmi.common;

import java.io.Serializable;

/**
 * This interface can be used to switch the serializing mechanism used in
 * jarmi.
 */
public interface Serializer
{
    /**
     * Serializes the given value to bytes.
     */
    public <T extends Serializable> byte[] serialize(T value);

    /**
     * Deserializes a value from the given bytes.
     */
    public <T extends Serializable> T deserialize(byte[] bytes);
}
