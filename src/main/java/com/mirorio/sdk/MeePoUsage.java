/*
 * Holds a used-versus-quota record, as two numbers and two display strings, and parses it from a
 * JSON object with the Jackson streaming parser. The static Reader walks the object's keys and
 * uses the FM name-to-index table built in the static block to pick a branch. It builds the
 * instance once the closing brace is confirmed, and dumpFields writes the four values back under
 * the same keys.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoUsage extends Dumpable{
	public long used;
	public long quota;
	
	public String usedString;
	public String quotaString;
	
	public MeePoUsage(long used, long quota, String usedString, String quotaString){
		this.used = used;
		this.quota = quota;
		this.usedString = usedString;
		this.quotaString = quotaString;
	}
	public static final JsonReader<MeePoUsage> Reader = new JsonReader<MeePoUsage>(){
		@Override
		public final MeePoUsage read(JsonParser jp)
				throws IOException, JsonReadException{
			JsonReader.expectObjectStart(jp);
			
			// Absent keys keep these markers, so a missing number reads as -1 and a missing string
			// as null; the constructor receives them unchanged.
			long used = -1;
			long quota = -1;
			String usedString = null;
			String quotaString = null;
					
			while(jp.getCurrentToken() == JsonToken.FIELD_NAME){
				final String fieldName = jp.getCurrentName();
				// Moves from the key to its value; each branch below must consume that value so
				// the loop condition next sees another key or the closing brace.
				jp.nextToken();
				final int fi = MeePoUsage.FM.get(fieldName);
				try{
					switch(fi){
						case FM_used:
							used = JsonReader.readUnsignedLongField(jp, fieldName, used);
							break;
						case FM_quota:
							quota = JsonReader.readUnsignedLongField(jp, fieldName, quota);
							break;
						case FM_used_str:
							usedString = JsonReader.StringReader.readField(jp, fieldName, usedString);
							break;
						case FM_quota_str:
							quotaString = JsonReader.StringReader.readField(jp, fieldName, quotaString);
							break;						
						case -1:
							JsonReader.skipValue(jp);
							break;
						default:
							throw new AssertionError("bad index: " + fi +
									", field = \"" + fieldName + "\"");
					}
				}catch(JsonReadException ex){
					// Rethrows what addFieldContext returns for this key, so a bad value is
					// reported together with the key it came from.
					throw ex.addFieldContext(fieldName);
				}				
			}
			JsonReader.expectObjectEnd(jp);

			return new MeePoUsage(used, quota, usedString, quotaString);
		}		
	};
	
	@Override
	protected void dumpFields(DumpWriter dw){
		dw.field("used",		used);
		dw.field("quota",		quota);
		dw.field("used_str",	usedString);
		dw.field("quota_str",	quotaString);
	}
	
	private final static int FM_used 		= 0;
	private final static int FM_quota 		= 1;
	private final static int FM_used_str	= 2;
	private final static int FM_quota_str	= 3;
	/**
	 * Assigned in the static block after Reader is created; this works because read looks FM up
	 * only when called, after class setup has finished.
	 */
	private static final JsonReader.FieldMapping FM;
	static{
		JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
		b.add("used",		FM_used);
		b.add("quota",		FM_quota);
		b.add("used_str",	FM_used_str);
		b.add("quota_str",	FM_quota_str);
		FM = b.build();
	}
}
