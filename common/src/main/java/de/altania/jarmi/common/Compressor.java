package de.altania.jarmi.common;

/**
 * Interface for compressing data.
 */
public interface Compressor
{
    byte[] compress(byte[] data);

    byte[] decompress(byte[] data);
}
