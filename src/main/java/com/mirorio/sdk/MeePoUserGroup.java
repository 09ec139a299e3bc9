/*
 * Describes one member of a group, with contact, identity, role, registration and relation data,
 * and parses it from a JSON object via the streaming parser. Reader collects each known key into a
 * local variable, chosen through the FM index table, and hands all ten values to the constructor
 * after checking the closing brace. The nested relation is delegated to MeePoRelation's own
 * reader. dumpFields writes every field under the key FM maps to it.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;

import java.io.IOException;

public class MeePoUserGroup extends Dumpable{
	public String 			email;
	public int 				role;
	public long				registered;
	public MeePoRelation 	relation;
	public String 			userId;
	public String 			userName;
	public String 			displayName;
	public String			roleString;
	public String			registeredString;
	public int		groupsCanOwn;
	/**
	 * Stores the ten values as given, with no checks, so the -1 and null defaults from Reader pass
	 * straight through.
	 */
	public MeePoUserGroup(String email, int role, long registered, MeePoRelation relation, 
			String userId, String userName, String displayName,
			String roleString, String registeredString, int groupsCanOwn){
		
		this.email 	= email;
		this.role 	= role;
		this.registered = registered;
		this.relation 	= relation;
		
		this.userId 		= userId;
		this.userName 		= userName;
		this.displayName 	= displayName;

		this.roleString 		= roleString;
		this.registeredString 	= registeredString;
		this.groupsCanOwn = groupsCanOwn;		
	}
	
	@Override
	protected void dumpFields(DumpWriter dw) {
		dw.field("email"		, email);
		dw.field("role"			, role);
		dw.field("registered"	, registered);
		dw.field("relation"		, relation);
		
		dw.field("user_id"		, userId);
		dw.field("user_name"	, userName);
		dw.field("display_name", displayName);
		
		dw.field("role_str"			, roleString);
		dw.field("registered_str"	, registeredString);
		dw.field("groups_can_own"	, groupsCanOwn);		
	}	
	
    public static JsonReader<MeePoUserGroup> Reader = new JsonReader<MeePoUserGroup>(){
		@Override
		public MeePoUserGroup read(JsonParser jp)
				throws IOException, JsonReadException {
			
			// These start values remain in the result when a key is absent: null for the strings
			// and relation, and -1 for role, registered and groupsCanOwn.
			String 			email 	= null;
			int 			role	= -1;
			long 			registered = -1;
			MeePoRelation 	relation = null;
			String 			userId 		= null;
			String 			userName 	= null;
			String 			displayName = null;
			String			roleString	= null;
			String			registeredString = null;
			int		groupsCanOwn = -1;
			
			JsonReader.expectObjectStart(jp);
			
			while(jp.getCurrentToken() == JsonToken.FIELD_NAME){
				final String fieldName = jp.getCurrentName();
				// Advances from the key to its value; each branch must consume the whole value, or
				// the next loop test will not land on a key.
				jp.nextToken();
				final int fi = MeePoUserGroup.FM.get(fieldName);
				try{
					switch(fi){
						case FM_email:
							email = JsonReader.StringReader.readField(jp, fieldName, email);
							break;
						case FM_role:
							// role arrives through the unsigned long reader and is narrowed to
							// int; its current value, -1 before any read, goes in as the third
							// argument.
							role = (int)JsonReader.readUnsignedLongField(jp, fieldName, role);
							break;
						case FM_registered:
							registered = JsonReader.readUnsignedLongField(jp, fieldName, registered);
							break;
						case FM_relation:
							// relation is a nested value read by MeePoRelation.Reader, which must
							// consume it fully before the loop continues.
							relation = MeePoRelation.Reader.readField(jp, fieldName, relation);
							break;
						case FM_user_id:
							userId = JsonReader.StringReader.readField(jp, fieldName, userId);
							break;
						case FM_user_name:
							userName = JsonReader.StringReader.readField(jp, fieldName, userName);
							break;
						case FM_display_name:
							displayName = JsonReader.StringReader.readField(jp, fieldName, displayName);
							break;						
						case FM_role_str:
							roleString = JsonReader.StringReader.readField(jp, fieldName, roleString);
							break;						
						case FM_registered_str:
							registeredString = JsonReader.StringReader.readField(jp, fieldName, registeredString);
							break;						
						case FM_groups_can_own:
							groupsCanOwn = (int)JsonReader.readUnsignedLongField(jp, fieldName, groupsCanOwn);
							break;	
						// An index of -1 skips the value, so extra keys in the input need no
						// branch of their own.
						case -1:
							JsonReader.skipValue(jp);
							break;
						// Reached only if FM yields an index with no case here, meaning the table
						// and this switch no longer agree.
						default:
							throw new AssertionError("bad index: " + fi +
									", field = \"" + fieldName + "\"");
					}
				}catch(JsonReadException ex){
					throw ex.addFieldContext(fieldName);
				}
			}
			// The loop stops on the first non-key token, which must be the closing brace of this
			// object.
			JsonReader.expectObjectEnd(jp);

			return new MeePoUserGroup(email, role, registered, relation, userId, userName, displayName,
					roleString, registeredString, groupsCanOwn);
		}
    };
    
    /**
     * Indices must be distinct and not -1, and each one needs both a case in read and an entry in
     * the static block below.
     */
    private final static int FM_email				= 0;
    private final static int FM_role				= 1;
    private final static int FM_registered			= 2;
    private final static int FM_relation			= 3;
    private final static int FM_user_id				= 4;
    private final static int FM_user_name			= 5;
    private final static int FM_display_name		= 6;
    private final static int FM_role_str			= 7;
    private final static int FM_registered_str		= 8;
    private final static int FM_groups_can_own		= 9;

    private final static JsonReader.FieldMapping FM;
	static{
	    JsonReader.FieldMapping.Builder b = new JsonReader.FieldMapping.Builder();
	    b.add("email"			,FM_email);
	    b.add("role"			,FM_role);
	    b.add("registered"		,FM_registered);
	    b.add("relation"		,FM_relation);

	    b.add("user_id"			,FM_user_id);
	    b.add("user_name"		,FM_user_name);
	    b.add("display_name"	,FM_display_name);	    
	    b.add("role_str"		,FM_role_str);
	    b.add("registered_str"	,FM_registered_str);
	    b.add("groups_can_own"	,FM_groups_can_own);
	    
	    FM = b.build();
	}
	
}
