/*
 * Checks that JSON parsed by the plug-in's JSON helper converts to plain Java values: null,
 * strings, booleans, BigDecimal for 2.5, and nested maps and lists.
 */
package ws.alnodex.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

	@Test
	void toObjectConvertsEveryJsonType() {
		assertNull(JsonUtils.toObject(JsonUtils.parse("null")));
		assertEquals("s", JsonUtils.toObject(JsonUtils.parse("\"s\"")));
		assertEquals(Boolean.TRUE, JsonUtils.toObject(JsonUtils.parse("true")));
		assertEquals(new BigDecimal("2.5"), JsonUtils.toObject(JsonUtils.parse("2.5")));
		// HashMap and Arrays.asList are needed because Map.of and List.of reject nulls, and the
		// JSON nulls must appear as a null value and a null element.
		Map<String, Object> inner = new HashMap<>();
		inner.put("n", null);
		inner.put("l", List.of(List.of()));
		Map<String, Object> expected = Map.of("o", inner,
			"a", Arrays.asList(1, "t", true, false, null, Map.of("x", 2)));
		assertEquals(expected, JsonUtils.toObject(
			JsonUtils.parse("{\"o\":{\"n\":null,\"l\":[[]]},\"a\":[1,\"t\",true,false,null,{\"x\":2}]}")));
	}
}
