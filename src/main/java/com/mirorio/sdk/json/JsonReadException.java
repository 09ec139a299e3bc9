package com.mirorio.sdk.json;

import com.fasterxml.jackson.core.JsonLocation;

import java.util.LinkedList;

/**
 * JSON that parses but does not have the shape a {@link JsonReader} expects. Checked, and not an
 * IOException, so callers can tell it apart from a failing stream.
 */
public final class JsonReadException extends Exception
{
    private static final long serialVersionUID = 1L;

    public final String error;
    public final JsonLocation location;

    // Field names from the outermost to the innermost.
    private final LinkedList<String> fieldPath = new LinkedList<String>();

    public JsonReadException(String error, JsonLocation location)
    {
        super(error);
        this.error = error;
        this.location = location;
    }

    /**
     * Called by each enclosing reader on the way out, innermost first, so the name goes in front
     * of those added before it.
     */
    public JsonReadException addFieldContext(String fieldName)
    {
        fieldPath.addFirst(fieldName);
        return this;
    }

    @Override
    public String getMessage()
    {
        StringBuilder b = new StringBuilder();
        if (!fieldPath.isEmpty()) {
            String sep = "";
            for (String name : fieldPath) {
                b.append(sep).append('"').append(name).append('"');
                sep = ".";
            }
            b.append(": ");
        }
        b.append(error);
        if (location != null) {
            b.append(" (line ").append(location.getLineNr())
                .append(", column ").append(location.getColumnNr()).append(')');
        }
        return b.toString();
    }
}
