/*
 * Appends one string column to a table by rendering a template once per input row.
 * createColumnRearranger checks that the configured column holds JSON. It then reads the template
 * and the supported flow variables once, and builds a cell factory. For each row, that factory
 * hands the engine a context with "data" (the row's JSON as Java maps, lists and scalars) and
 * "variables" (the flow variable values). All settings live in one TemplatingNodeSettings
 * instance, to which save, validate and load are delegated.
 */
package ws.alnodex.nodes.templating;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.MissingCell;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.json.JSONValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.streamable.simple.SimpleStreamableFunctionNodeModel;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

import ws.alnodex.nodes.JsonUtils;

class TemplatingNodeModel extends SimpleStreamableFunctionNodeModel {

	private final TemplateEngine templateEngine;

	/** The node settings. */
	private final TemplatingNodeSettings nodeSettings;

	/**
	 * JSON context data.
	 */
	static final String DATA_KEY = "data";
	/**
	 * Flow variables.
	 */
	static final String VARIABLES_KEY = "variables";

	/**
	 * Only flow variables of these types reach templates. The array types among them are turned
	 * into lists by convertFlowVariables.
	 */
	static final VariableType<?>[] SUPPORTED_VARIABLE_TYPES = {
		VariableType.BooleanType.INSTANCE, VariableType.BooleanArrayType.INSTANCE,
		VariableType.DoubleType.INSTANCE, VariableType.DoubleArrayType.INSTANCE,
		VariableType.IntType.INSTANCE, VariableType.IntArrayType.INSTANCE,
		VariableType.LongType.INSTANCE, VariableType.LongArrayType.INSTANCE,
		VariableType.StringType.INSTANCE, VariableType.StringArrayType.INSTANCE,
	};

	/**
	 * Constructor for the node model.
	 */
	public TemplatingNodeModel(TemplateEngine templateEngine) {
		this.templateEngine = templateEngine;
		this.nodeSettings = new TemplatingNodeSettings(templateEngine);
	}

	@Override
	protected ColumnRearranger createColumnRearranger(DataTableSpec spec) throws InvalidSettingsException {
		// The configured name is looked up in the incoming spec. A result of -1 means it is
		// absent, so configuration fails before any row is processed.
		int variableColumnIdx = spec.findColumnIndex(nodeSettings.variablesColumn.getStringValue());
		if (variableColumnIdx == -1) {
			throw new InvalidSettingsException("Please configure an input column.");
		}

		DataColumnSpec inColSpec = spec.getColumnSpec(variableColumnIdx);
		// Any type compatible with JSONValue is accepted, which getContextFromCell relies on when
		// it casts each cell.
		if (!inColSpec.getType().isCompatible(JSONValue.class)) {
			throw new InvalidSettingsException(String.format("Column %s is not a JSON value; please reconfigure the node.",
				nodeSettings.variablesColumn.getStringValue()));
		}

		// The template and the flow variables are read once here, so every row is rendered with
		// the same template string and the same variable map.
		var templateString = nodeSettings.template.getStringValue();

		DataColumnSpec colSpec = new DataColumnSpecCreator(nodeSettings.outputColumn.getStringValue(), StringCell.TYPE).createSpec();

		Map<String, FlowVariable> flowVariables = getAvailableInputFlowVariables(SUPPORTED_VARIABLE_TYPES);
		Map<String, Object> flowVariableValues = convertFlowVariables(flowVariables);

		// Map.of rejects null values, so getContextFromCell and convertFlowVariables must never
		// return null; a JSON null cell gives an empty map, as a missing cell does.
		var cellFactory = new SingleCellFactory(colSpec) {
			@Override
			public DataCell getCell(DataRow row) {
				DataCell jsonCell = row.getCell(variableColumnIdx);
				Map<String, Object> context = Map.of(DATA_KEY, getContextFromCell(jsonCell), VARIABLES_KEY, flowVariableValues);
				try {
					String result = templateEngine.applyTemplate(templateString, context);
					return new StringCell(result);
				} catch (IOException e) {
					// A failing template does not stop the node. That row gets a missing cell
					// carrying the exception's message, and the other rows still render.
					return new MissingCell(e.getMessage());
				}
			}
		};
		ColumnRearranger rearranger = new ColumnRearranger(spec);
		rearranger.append(cellFactory);
		if (nodeSettings.removeVariablesColumn.getBooleanValue()) {
			// This runs after the append and uses an index taken from the input spec. The new
			// column therefore stays last, and only the JSON column is dropped.
			rearranger.remove(variableColumnIdx);
		}
		return rearranger;
	}

	/**
	 * Keys are the variable names. Each value is read with its own variable type. Array values are
	 * cast to Object[] and wrapped as a List, so a string array variable holding "a" and "b"
	 * becomes a two-element list. Collectors.toMap throws if any value is null.
	 */
	static Map<String, Object> convertFlowVariables(Map<String, FlowVariable> flowVariables) {
		return flowVariables.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> {
			FlowVariable value = e.getValue();
			VariableType<?> variableType = value.getVariableType();
			Object variableValue = value.getValue(variableType);
			if (variableType.getSimpleType().isArray()) {
				return Arrays.asList((Object[]) variableValue);
			}
			return variableValue;
		}));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		nodeSettings.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Checks the incoming settings without changing the current models. The framework then
		// applies them through loadValidatedSettingsFrom.
		nodeSettings.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		nodeSettings.loadValidatedSettingsFrom(settings);
	}

	/**
	 * A missing cell yields an empty map. Otherwise the cell's JSON text is reparsed with
	 * JsonUtils and converted, so a top-level array becomes a List, and a string, number or
	 * boolean comes through as a String, Number or Boolean.
	 */
	static Object getContextFromCell(DataCell cell) {
		Object context;
		if (cell.isMissing()) {
			context = Collections.emptyMap();
		} else {
			var jsonValue = JsonUtils.parse(((JSONValue) cell).toString());
			context = Objects.requireNonNullElse(JsonUtils.toObject(jsonValue), Collections.emptyMap());
		}
		return context;
	}
}
