package com.mirorio.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtil
{
    private IOUtil()
    {
    }

    /**
     * Copies until the end of {@code in}. Neither stream is closed. A failure says which side
     * failed: ReadException for {@code in}, WriteException for {@code out}; each carries the
     * original IOException as {@code underlying}.
     */
    public static void copyStreamToStream(InputStream in, OutputStream out)
            throws ReadException, WriteException
    {
        byte[] buf = new byte[16 * 1024];
        while (true) {
            int count;
            try {
                count = in.read(buf);
            }
            catch (IOException ex) {
                throw new ReadException(ex);
            }
            if (count < 0) {
                return;
            }
            try {
                out.write(buf, 0, count);
            }
            catch (IOException ex) {
                throw new WriteException(ex);
            }
        }
    }

    /**
     * Closes {@code in}, if there is one, and ignores a failure to do so.
     */
    public static void closeInput(InputStream in)
    {
        if (in == null) {
            return;
        }
        try {
            in.close();
        }
        catch (IOException ex) {
            // Nothing more can be read from it either way.
        }
    }

    public static final class ReadException extends IOException
    {
        private static final long serialVersionUID = 1L;

        public final IOException underlying;

        public ReadException(IOException underlying)
        {
            super(underlying);
            this.underlying = underlying;
        }
    }

    public static final class WriteException extends IOException
    {
        private static final long serialVersionUID = 1L;

        public final IOException underlying;

        public WriteException(IOException underlying)
        {
            super(underlying);
            this.underlying = underlying;
        }
    }
}
