// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a cell holding one JSON value; its text form is the JSON.
package org.knime.core.data.json;

import jakarta.json.Json;
import jakarta.json.JsonValue;

import java.io.StringReader;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

public final class JSONCell extends DataCell implements JSONValue {

	public static final DataType TYPE = DataType.getType(JSONCell.class);

	private final JsonValue value;

	/** Parses the text, which must be one JSON value of any type. */
	public JSONCell(final String json) {
		this.value = Json.createReader(new StringReader(json)).readValue();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
