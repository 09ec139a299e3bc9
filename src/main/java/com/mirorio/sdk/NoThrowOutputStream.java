package com.mirorio.sdk;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands a MeePoStreamWriter the upload body without letting the body's IOExceptions mix with the
 * writer's own: a failing write throws the unchecked HiddenException, which the upload code
 * catches and turns into MeePoException.NetworkIO. close() does nothing; the upload closes the
 * body itself.
 */
public final class NoThrowOutputStream extends OutputStream
{
    private final OutputStream underlying;
    private long bytesWritten = 0;

    public NoThrowOutputStream(OutputStream underlying)
    {
        this.underlying = underlying;
    }

    public long getBytesWritten()
    {
        return bytesWritten;
    }

    @Override
    public void write(int b)
    {
        try {
            underlying.write(b);
        }
        catch (IOException ex) {
            throw new HiddenException(ex);
        }
        bytesWritten++;
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        try {
            underlying.write(b, off, len);
        }
        catch (IOException ex) {
            throw new HiddenException(ex);
        }
        bytesWritten += len;
    }

    @Override
    public void flush()
    {
        try {
            underlying.flush();
        }
        catch (IOException ex) {
            throw new HiddenException(ex);
        }
    }

    public static final class HiddenException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public final IOException underlying;

        public HiddenException(IOException underlying)
        {
            super(underlying);
            this.underlying = underlying;
        }
    }
}
