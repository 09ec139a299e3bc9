package com.mirorio.sdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes an upload's bytes. E is what the writer itself may throw; a failure of the upload body
 * comes out of {@code out} as NoThrowOutputStream.HiddenException instead.
 */
public abstract class MeePoStreamWriter<E extends Throwable>
{
    public abstract void write(NoThrowOutputStream out) throws E;

    /**
     * Copies a stream to its end. The stream is not closed; it stays its owner's.
     */
    public static final class InputStreamCopier extends MeePoStreamWriter<IOException>
    {
        private final InputStream source;

        public InputStreamCopier(InputStream source)
        {
            this.source = source;
        }

        @Override
        public void write(NoThrowOutputStream out) throws IOException
        {
            byte[] buf = new byte[16 * 1024];
            int count;
            while ((count = source.read(buf)) >= 0) {
                out.write(buf, 0, count);
            }
        }
    }

    /**
     * Writes {@code length} bytes of {@code data} from {@code offset}.
     */
    public static final class ByteArrayCopier extends MeePoStreamWriter<RuntimeException>
    {
        private final byte[] data;
        private final int offset;
        private final int length;

        public ByteArrayCopier(byte[] data, int offset, int length)
        {
            this.data = data;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public void write(NoThrowOutputStream out)
        {
            out.write(data, offset, length);
        }
    }
}
