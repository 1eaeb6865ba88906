/*
 * Runs the Handlebars templating node through the host on small JSON tables. It checks the
 * rendered column, whether the input column is kept or removed, the errors raised during
 * configuration, and loading settings saved without a content type. Each row is rendered with its
 * JSON under data and the flow variables under variables.
 */
package ws.alnodex.nodes.templating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.Host;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

class TemplatingNodeTest {

	private static final HandlebarsTemplatingNodeFactory FACTORY = new HandlebarsTemplatingNodeFactory();

	/**
	 * Saves the node's own settings object under "model" in a "settings" root, the layout the host
	 * loads; the output column is always "Out".
	 */
	private static NodeSettings settings(String column, boolean remove, String template) {
		TemplatingNodeSettings s = new TemplatingNodeSettings(new HandlebarsTemplateEngine());
		s.variablesColumn.setStringValue(column);
		s.removeVariablesColumn.setBooleanValue(remove);
		s.outputColumn.setStringValue("Out");
		s.template.setStringValue(template);
		NodeSettings root = new NodeSettings("settings");
		s.saveSettingsTo(root.addNodeSettings("model"));
		return root;
	}

	private static BufferedDataTable run(NodeSettings settings, BufferedDataTable in, FlowVariable... vars)
		throws Exception {
		return (BufferedDataTable)Host.execute(FACTORY, settings, in, List.of(vars)).outputs()[0];
	}

	/**
	 * Cell texts of one column in row order; missing cells read "?".
	 */
	private static List<String> column(BufferedDataTable table, int index) {
		List<String> values = new ArrayList<>();
		for (DataRow row : table) {
			values.add(row.getCell(index).toString());
		}
		return values;
	}

	@Test
	void rendersEachRowWithVariablesAndDropsTheInputColumn() throws Exception {
		// Nested paths reach into each row's JSON and both variables render in every row, e.g.
		// "Ann in Oslo: hi!" for the first row.
		BufferedDataTable out = run(
			settings("json", true, "{{data.user.name}} in {{data.user.home.city}}: {{variables.greet}}{{variables.mark}}"),
			Host.jsonTable(List.of("{\"user\":{\"name\":\"Ann\",\"home\":{\"city\":\"Oslo\"}}}",
				"{\"user\":{\"name\":\"Bo\",\"home\":{\"city\":\"Rome\"}}}")),
			new FlowVariable("greet", "hi"), new FlowVariable("mark", "!"));
		// With removal on, "Out" is the only column.
		DataTableSpec spec = out.getDataTableSpec();
		assertEquals(1, spec.getNumColumns());
		assertEquals("Out", spec.getColumnSpec(0).getName());
		assertEquals(List.of("Ann in Oslo: hi!", "Bo in Rome: hi!"), column(out, 0));
	}

	@Test
	void missingAndNullCellsRenderWithEmptyData() throws Exception {
		// The empty and the "null" inputs both render data as {}; removal is off, so json stays at
		// index 0 and the output lands at index 1.
		BufferedDataTable out = run(settings("json", false, "{{data}}|{{variables.v}}"),
			Host.jsonTable(List.of("", "null")), new FlowVariable("v", "x"));
		assertEquals("json", out.getDataTableSpec().getColumnSpec(0).getName());
		assertEquals(List.of("{}|x", "{}|x"), column(out, 1));
	}

	@Test
	void arrayVariablesReachTheTemplateAsLists() throws Exception {
		// A string array variable arrives as a list: rendered whole it prints [a, b], and each
		// iterates it with indices counted from 0.
		BufferedDataTable out = run(settings("json", true, "{{variables.xs}} {{#each variables.xs}}{{@index}}:{{this}};{{/each}}"),
			Host.jsonTable(List.of("{}")),
			new FlowVariable("xs", VariableType.StringArrayType.INSTANCE, new String[] { "a", "b" }));
		assertEquals(List.of("[a, b] 0:a;1:b;"), column(out, 0));
	}

	@ParameterizedTest
	@NullSource
	@ValueSource(strings = "gone")
	void unconfiguredOrVanishedColumnStopsConfiguration(String column) {
		// A null column name and a name absent from the table give the same message;
		// findColumnIndex returns -1 for either.
		var e = assertThrows(InvalidSettingsException.class,
			() -> run(settings(column, false, "x"), Host.jsonTable(List.of("{}"))));
		assertEquals("Please configure an input column.", e.getMessage());
	}

	@Test
	void nonJsonColumnStopsConfiguration() {
		// A string column holding JSON text is still rejected, because its type is not JSON.
		BufferedDataContainer c = new ExecutionContext()
			.createDataContainer(new DataTableSpec(new DataColumnSpecCreator("s", StringCell.TYPE).createSpec()));
		c.addRowToTable(new DefaultRow(RowKey.createRowKey(0), new StringCell("{}")));
		c.close();
		var e = assertThrows(InvalidSettingsException.class, () -> run(settings("s", false, "x"), c.getTable()));
		assertEquals("Column s is not a JSON value; please reconfigure the node.", e.getMessage());
	}

	@Test
	void settingsWithoutContentTypeLoad() throws Exception {
		TemplatingNodeSettings s = new TemplatingNodeSettings(new HandlebarsTemplateEngine());
		s.variablesColumn.setStringValue("json");
		s.outputColumn.setStringValue("Out");
		NodeSettings old = new NodeSettings("model");
		s.template.saveSettingsTo(old);
		s.variablesColumn.saveSettingsTo(old);
		s.removeVariablesColumn.saveSettingsTo(old);
		s.outputColumn.saveSettingsTo(old);
		TemplatingNodeModel model = FACTORY.createNodeModel();
		model.validateSettings(old);
		model.loadValidatedSettingsFrom(old);
		NodeSettings saved = new NodeSettings("model");
		model.saveSettingsTo(saved);
		assertEquals("Out", saved.getString("outputColumn"));
		assertEquals("HTML", saved.getString("contentType"));
	}
}
