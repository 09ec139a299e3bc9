// Stand-in for the JSON mapper of the maker's framework (net.dorrovel.falcon), which can't be
// had. It hands on to jackson-databind.
package net.dorrovel.falcon.api.serialize;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONMapper {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Fills a bean of the given type from the JSON text. Null text, or text that does not map
	 * onto the type, gives null.
	 */
	public static Object getBean(String json, Class<?> type) {
		if (json == null) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			return null;
		}
	}
}
