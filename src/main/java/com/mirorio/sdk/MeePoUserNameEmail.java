/*
 * Parses a required user name and email pair from a JSON object and rejects the object unless both
 * keys are present. Reader loops over the keys, dispatching through the FM index table, and checks
 * the closing brace before the presence test. dumpFields writes the two values back under their
 * JSON keys.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoUserNameEmail extends Dumpable{
	public String userName;
	public String email;	
	public MeePoUserNameEmail(String userName, String email){
		this.userName = userName;
		this.email = email;
	}
	
	@Override
	protected void dumpFields(DumpWriter dw) {
		dw.field("user_name", userName);
		dw.field("email", email);						
	}
	
    public static JsonReader<MeePoUserNameEmail> Reader = new JsonReader<MeePoUserNameEmail>(){
		@Override
		public MeePoUserNameEmail read(JsonParser jp) 
				throws IOException, JsonReadException {
			
			String userName = null;
			String email = null;
			
			// The object's start location is kept so that a missing-key error points at this
			// object rather than at wherever parsing stopped.
			final JsonLocation top = JsonReader.expectObjectStart(jp);
			
			while(jp.getCurrentToken() == JsonToken.FIELD_NAME){
				final String fieldName = jp.getCurrentName();
				jp.nextToken();
				try{
					final int fi = MeePoUserNameEmail.FM.get(fieldName);
					switch(fi){
						case FM_user_name:
							userName = JsonReader.StringReader.readField(jp, fieldName, userName);
							break;
						case FM_email:
							email = JsonReader.StringReader.readField(jp, fieldName, email);
				            break;
						case -1:
							JsonReader.skipValue(jp);
							break;
						default:
					}
				}catch(JsonReadException ex){
					throw ex.addFieldContext(fieldName);
				}
				
			}
			
			JsonReader.expectObjectEnd(jp);

			// Presence is checked only after the whole object has been consumed; if both keys are
			// missing, only the user name error is raised.
			if( userName == null ){
				throw new JsonReadException("Mssing field user name", top);
			}else if( email == null ){
				throw new JsonReadException("Mssing field null", top);
			}else{
				return new MeePoUserNameEmail(userName, email);	
			}
		}    	
    };    

   
    private final static int FM_user_name 	= 0;
    private final static int FM_email 		= 1;	
    private static final JsonReader.FieldMapping FM;
	static{
	    JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
	    b.add("user_name"		,FM_user_name);
	    b.add("email"			,FM_email);
	    FM = b.build();
	}
}
