package ws.alnodex.nodes;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

public class JsonUtils {
	/**
	 * Convert a JSON value to a Java object.
	 *
	 * @param value The JSON value.
	 * @return The Java equivalent of the JSON value.
	 */
	public static Object toObject(JsonValue value) {
		Objects.requireNonNull(value, "value was null");

		// Each JSON type maps to a plain Java value, so template engines can use ordinary lists,
		// maps, strings, numbers and booleans.
		switch (value.getValueType()) {
			case ARRAY:
				// Arrays convert element by element, so nested arrays and objects become nested
				// lists and maps.
				return ((JsonArray) value).stream().map(JsonUtils::toObject).collect(Collectors.toList());
			case OBJECT:
				// collected into a HashMap directly, as JSON null members map to null values
				return ((JsonObject) value).entrySet().stream().collect(HashMap::new, (m, e) -> m.put(e.getKey(), toObject(e.getValue())), HashMap::putAll);
			case STRING:
				return ((JsonString) value).getString();
			case NUMBER:
				return ((JsonNumber) value).numberValue();
			case TRUE:
				return Boolean.TRUE;
			case FALSE:
				return Boolean.FALSE;
			case NULL:
				// JSON null becomes Java null, inside lists and map values as well as at the top
				// level.
				return null;
		}
		// Reached only if the JSON library adds a value type that this switch does not list.
		throw new IllegalArgumentException("Unexpected type: " + value.getValueType());
	}

	/**
	 * Reads exactly one JSON value of any type, such as an object, array, string or number.
	 */
	public static JsonValue parse(String jsonString) {
		Objects.requireNonNull(jsonString, "jsonString was null");
		return Json.createReader(new StringReader(jsonString)).readValue();
	}

	private JsonUtils() {
		// Utility class.
	}
}
