/*
 * Holds one page of group members, made up of the total, offset and count figures plus the
 * MeePoUserGroup entries, and parses that page from JSON. Reader walks the object's keys through
 * the FM index table. It reads the users array element by element with MeePoUserGroup.Reader and
 * copies the result into a plain array. dumpFields writes only the three counters.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;
import java.util.ArrayList;

public class MeePoUsersGroup extends Dumpable{
	public int total;
	public int offset;
	public int count;
	public MeePoUserGroup[] users;
	
	public MeePoUsersGroup(int total, int offset, int count, MeePoUserGroup[] users){
		this.total 	= total;
		this.offset = offset;
		this.count 	= count;
		this.users	= users;
	}
		
	@Override
	protected void dumpFields(DumpWriter dw){
		dw.field("total"	,total);
		dw.field("offset"	,offset);
		dw.field("count"	,count);
	}
	
    public static JsonReader<MeePoUsersGroup> Reader = new JsonReader<MeePoUsersGroup>(){
		@Override
		public MeePoUsersGroup read(JsonParser jp) 
				throws IOException, JsonReadException {			
			// The counters stay -1 and users stays null when their keys are absent.
			int total = -1;
			int offset = -1;
			int count = -1;
			MeePoUserGroup[] users 	= null;			
			
			JsonReader.expectObjectStart(jp);
			
			while(jp.getCurrentToken() == JsonToken.FIELD_NAME){
				final String fieldName = jp.getCurrentName();
				jp.nextToken();
				final int fi = MeePoUsersGroup.FM.get(fieldName);
				try{
					switch(fi){
						case FM_total:
							total = (int)JsonReader.readUnsignedLongField(jp, fieldName, total);
							break;
						case FM_offset:
							offset = (int)JsonReader.readUnsignedLongField(jp, fieldName, offset);
							break;
						case FM_count:
							count = (int)JsonReader.readUnsignedLongField(jp, fieldName, count);
							break;
						case FM_users:{
							JsonReader.expectArrayStart(jp);
							
							ArrayList<MeePoUserGroup> userList = new ArrayList<MeePoUserGroup>();
							// Each element is parsed by MeePoUserGroup.Reader, which must leave
							// the parser on the next element or on the closing bracket for this
							// test to hold.
							while(!JsonReader.isArrayEnd(jp)){
								MeePoUserGroup user = MeePoUserGroup.Reader.read(jp);
								userList.add(user);
							}
							// Steps past the closing bracket; without this step the outer loop
							// would see the bracket instead of a key and stop early.
							jp.nextToken();
							
							// an empty array is stored as null
							if( userList.size() > 0 ){
								// For example, three parsed entries give an array of length 3 in
								// input order; an absent users key also leaves null, so callers
								// cannot tell it from an empty list.
								users = new MeePoUserGroup[userList.size()];
								for(int i=0; i<userList.size(); i++){
									users[i] = userList.get(i);
								}
							}else{
								users = null;
							}							
							
							break;
						}
						case -1:
							JsonReader.skipValue(jp);
							break;
						default:
							throw new AssertionError("bad index: " + fi +
									", field = \"" + fieldName + "\"");
					}
				}catch(JsonReadException ex){
					throw ex.addFieldContext(fieldName);
				}
			}
			JsonReader.expectObjectEnd(jp);

			return new MeePoUsersGroup(total, offset, count, users);
		}		
    };
    
    private final static int FM_total 	= 0;
    private final static int FM_offset 	= 1;
    private final static int FM_count 	= 2;    
    private final static int FM_users 	= 3;
	private static final JsonReader.FieldMapping FM;
	static{
		JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
		b.add("total",  	FM_total);
		b.add("offset", 	FM_offset);
		b.add("count", 	FM_count);
	    b.add("users", 		FM_users);
		FM = b.build();
	}

}
