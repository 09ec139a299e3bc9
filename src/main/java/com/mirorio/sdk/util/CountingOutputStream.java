/*
 * Wraps an OutputStream and keeps a running total of the bytes handed to it, which getBytesWritten
 * reports; flush and close pass straight through.
 */
package com.mirorio.sdk.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every write on to the wrapped stream and counts the bytes that it took.
 */
public final class CountingOutputStream extends OutputStream
{
    private final OutputStream out;
    private long bytesWritten = 0;

    public CountingOutputStream(OutputStream out)
    {
        this.out = out;
    }

    public long getBytesWritten()
    {
        return bytesWritten;
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        // The count is added only after the wrapped write returns, so a write that throws adds
        // nothing; a call with len 100 adds 100.
        bytesWritten += len;
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }
}
