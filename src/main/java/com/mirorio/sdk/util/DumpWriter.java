package com.mirorio.sdk.util;

/**
 * Collects the {@code name=value} pairs of a {@link Dumpable}. Strings are quoted, a nested
 * Dumpable is written as its own toString, and a null value as {@code null}.
 */
public final class DumpWriter
{
    private final StringBuilder buf = new StringBuilder();

    DumpWriter()
    {
    }

    public void field(String name, String value)
    {
        append(name, value == null ? "null" : quote(value));
    }

    public void field(String name, long value)
    {
        append(name, Long.toString(value));
    }

    public void field(String name, boolean value)
    {
        append(name, Boolean.toString(value));
    }

    public void field(String name, Dumpable value)
    {
        append(name, value == null ? "null" : value.toString());
    }

    private void append(String name, String value)
    {
        if (buf.length() > 0) {
            buf.append(", ");
        }
        buf.append(name).append('=').append(value);
    }

    private static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public String toString()
    {
        return buf.toString();
    }
}
