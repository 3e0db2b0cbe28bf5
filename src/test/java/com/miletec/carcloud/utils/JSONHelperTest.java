package com.miletec.carcloud.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** JSONHelper.silentCreateJSONObject on text that is not a JSON object (stored config, cached rows). */
public class JSONHelperTest {
	@Test
	public void badTextGivesAnEmptyObject() throws Exception {
		assertEquals(0, JSONHelper.silentCreateJSONObject("{\"vpcode\":").length());
		assertEquals(0, JSONHelper.silentCreateJSONObject("[1,2]").length());
		assertEquals(0, JSONHelper.silentCreateJSONObject(null).length());
		assertEquals(7, JSONHelper.silentCreateJSONObject("{\"fuel\":7}").getInt("fuel"));
	}
}
