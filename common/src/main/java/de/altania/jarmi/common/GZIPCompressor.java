/*
 * Compresses and decompresses whole byte arrays in memory with GZIP streams, logging each input
 * and output length with a byte dump at trace level. Both methods return null for null input. On
 * an IOException, compress prints the stack trace and returns null, while decompress rethrows it
 * wrapped in the unchecked JarmiException.
 */
package de.altania.jarmi.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GZIP implementation of the {@link Compressor} interface.
 */
public class GZIPCompressor implements Compressor
{
    private static final transient Logger log = LoggerFactory
            .getLogger(GZIPCompressor.class);

    @Override
    public byte[] compress(byte[] data)
    {
        if (data == null)
        {
            return null;
        }

        try
        {
            log.trace("Compress: " + data.length + "|"
                    + JarmiUtil.toString(data));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data);
            gos.flush();
            // Closing finishes the GZIP stream and writes its trailer, so the buffer is read only
            // after this step; reading it earlier would give incomplete output.
            gos.close();
            bos.close();

            byte[] result = bos.toByteArray();
            log.trace("Compressed: " + result.length + "|"
                    + JarmiUtil.toString(result));

            return result;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] decompress(byte[] data)
    {
        if (data == null)
        {
            return null;
        }

        try
        {
            log.trace("Decompress: " + data.length + "|"
                    + JarmiUtil.toString(data));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            // The constructor reads the GZIP header at once, so data that is not in GZIP format
            // already fails here with an IOException.
            GZIPInputStream gis = new GZIPInputStream(bis);

            int input;
            // Copies one byte at a time until read returns -1 at the end of the compressed data.
            while ((input = gis.read()) != -1)
            {
                bos.write(input);
            }

            bos.close();
            gis.close();
            bis.close();

            byte[] result = bos.toByteArray();
            log.trace("Decompressed: " + result.length + "|"
                    + JarmiUtil.toString(result));

            return result;
        }
        catch (IOException e)
        {
            throw new JarmiException(e);
        }
    }
}
