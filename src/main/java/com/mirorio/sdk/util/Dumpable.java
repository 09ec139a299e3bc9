package com.mirorio.sdk.util;

/**
 * A value whose toString lists its fields, as in {@code MeePoUsage(used=10, quota=20, ...)}.
 * A subclass names its fields, in order, in dumpFields.
 */
public abstract class Dumpable
{
    protected abstract void dumpFields(DumpWriter out);

    @Override
    public String toString()
    {
        DumpWriter out = new DumpWriter();
        dumpFields(out);
        return getClass().getSimpleName() + "(" + out + ")";
    }
}
