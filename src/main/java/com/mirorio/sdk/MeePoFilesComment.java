/*
 * Holds one comment: its text, id, author, a numeric commented value and that value's string form.
 * The static Reader parses it from a JSON object, and dumpFields writes it back under the same
 * keys. Reader maps each key through FM to an index. It reads strings with StringReader and the
 * number with readUnsignedLongField, and skips unknown keys. No key is required, so absent keys
 * leave commented at -1 and the strings null.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoFilesComment extends Dumpable
{
    public long commented;
    public String text;
    public String commentId;
    public String commentedString;
    public String commentedBy;
    
    /**
     * Four of the parameters are Strings, so swapping two still compiles. Keep the order
     * commented, text, commentId, commentedString, commentedBy that Reader passes.
     */
    public MeePoFilesComment(long commented, String text, String commentId, String commentedString, String commentedBy)
    {
        this.commented = commented;
        this.text = text;
        this.commentId = commentId;
        this.commentedString = commentedString;
        this.commentedBy = commentedBy;
    }

    public static final JsonReader<MeePoFilesComment> Reader = new JsonReader<MeePoFilesComment>()
    {
        @Override
        public final MeePoFilesComment read(JsonParser p) throws IOException, JsonReadException
        {
            expectObjectStart(p);

            // -1 marks a commented key that never appeared.
            long commented = -1;
            String text = null;
            String commentId = null;
            String commentedString = null;
            String commentedBy = null;

            while (p.getCurrentToken() == JsonToken.FIELD_NAME)
            {
                String field = p.getCurrentName();
                p.nextToken();

                // FM.get runs outside the try, so only failures while reading the value get the
                // key added as context. A result of -1 means the key is not in FM.
                int fi = FM.get(field);
                try
                {
                    switch (fi)
                    {
                        case -1:
                            skipValue(p);
                            break;
                        case FM_commented:
                            commented = readUnsignedLongField(p, field, commented);
                            break;
                        case FM_text:
                            text = StringReader.readField(p, field, text);
                            break;
                        case FM_comment_id:
                            commentId = StringReader.readField(p, field, commentId);
                            break;
                        case FM_commented_str:
                            commentedString = StringReader.readField(p, field, commentedString);
                            break;
                        case FM_commented_by:
                            commentedBy = StringReader.readField(p, field, commentedBy);
                            break;
                        default:
                            throw new AssertionError("bad index: " + fi + ", field = \"" + field + "\"");
                    }
                }
                catch (JsonReadException ex)
                {
                    // Rethrow with the key name attached, so a bad value names its field.
                    throw ex.addFieldContext(field);
                }
            }
            expectObjectEnd(p);

            return new MeePoFilesComment(commented, text, commentId, commentedString, commentedBy);
        }
    };

    /**
     * Each index appears in both the static block and Reader's switch, so change them together.
     */
    private static final int FM_commented = 0;
    private static final int FM_text = 1;
    private static final int FM_comment_id = 2;
    private static final int FM_commented_str = 3;
    private static final int FM_commented_by = 4;
    
    private static final JsonReader.FieldMapping FM;
    static
    {
        JsonReader.FieldMapping.Builder builder = new JsonReader.FieldMapping.Builder();
        builder.add("commented", FM_commented);
        builder.add("text", FM_text);
        builder.add("comment_id", FM_comment_id);
        builder.add("commented_str", FM_commented_str);
        builder.add("commented_by", FM_commented_by);

        FM = builder.build();
    };

    @Override
    protected void dumpFields(DumpWriter w)
    {
        // These keys match the names in FM, so this output uses the spelling Reader accepts.
        w.field("commented", commented);
        w.field("text", text);
        w.field("comment_id", commentId);
        w.field("commented_str", commentedString);
        w.field("commented_by", commentedBy);
    }
}
