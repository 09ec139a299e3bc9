/*
 * Checks that encodeURIComponent keeps letters, digits and -_.!~*'() as they are and
 * percent-encodes everything else, slash, space and plus included.
 */
package net.dorrovel.meepo.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyURLEncoderTest {
	@Test
	public void encodesAllButUnreserved() {
		assertEquals("AZaz09-_.!~*'()", MyURLEncoder.encodeURIComponent("AZaz09-_.!~*'()"));
		assertEquals("%2Fdocs%2Fa%20b%2Bc.txt", MyURLEncoder.encodeURIComponent("/docs/a b+c.txt"));
		assertEquals("%3F%26%3D%23%25%3A%40", MyURLEncoder.encodeURIComponent("?&=#%:@"));
		// UTF-8 bytes, upper-case hex
		assertEquals("%E6%96%87%C3%A9", MyURLEncoder.encodeURIComponent("\u6587\u00e9"));
		assertEquals("", MyURLEncoder.encodeURIComponent(""));
	}
}
