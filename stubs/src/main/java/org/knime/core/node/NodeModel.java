// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the base of a
// node's model. The host calls its protected lifecycle methods from this package.
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

public abstract class NodeModel {

	final PortType[] inPortTypes;

	/** Input flow variables, set by the host. */
	final Map<String, FlowVariable> inputVariables = new LinkedHashMap<>();

	/** Variables the node pushed, in order. */
	final Map<String, FlowVariable> pushedVariables = new LinkedHashMap<>();

	String warningMessage;

	protected NodeModel(final int nrInPorts, final int nrOutPorts) {
		this(tablePorts(nrInPorts), tablePorts(nrOutPorts));
	}

	/**
	 * The output port types are ignored here, and only the input types are kept; KNIME uses the
	 * output types to define the node's output ports.
	 */
	protected NodeModel(final PortType[] inPortTypes, final PortType[] outPortTypes) {
		this.inPortTypes = inPortTypes.clone();
	}

	private static PortType[] tablePorts(final int count) {
		PortType[] ports = new PortType[count];
		Arrays.fill(ports, BufferedDataTable.TYPE);
		return ports;
	}

	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		return configure(Arrays.copyOf(inSpecs, inSpecs.length, DataTableSpec[].class));
	}

	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		throw new IllegalStateException("configure is not implemented by " + getClass().getName());
	}

	protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
		return execute(Arrays.copyOf(inObjects, inObjects.length, BufferedDataTable[].class), exec);
	}

	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
		throws Exception {
		throw new IllegalStateException("execute is not implemented by " + getClass().getName());
	}

	protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
		throws IOException, CanceledExecutionException;

	protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
		throws IOException, CanceledExecutionException;

	protected abstract void saveSettingsTo(NodeSettingsWO settings);

	protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

	protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;

	protected abstract void reset();

	/**
	 * This only stores the message; KNIME also passes it on so that the node shows the warning.
	 */
	protected void setWarningMessage(final String message) {
		warningMessage = message;
	}

	/** @return the input flow variables of the given types, by name */
	protected Map<String, FlowVariable> getAvailableInputFlowVariables(final VariableType<?>... types) {
		List<VariableType<?>> wanted = List.of(types);
		Map<String, FlowVariable> result = new LinkedHashMap<>();
		inputVariables.forEach((name, v) -> {
			if (wanted.contains(v.getVariableType())) {
				result.put(name, v);
			}
		});
		return result;
	}

	/**
	 * Pushing a name again replaces the earlier value in this map and keeps the name's first
	 * position; KNIME instead stacks each pushed variable, and downstream nodes see the newest
	 * one.
	 */
	protected <T> void pushFlowVariable(final String name, final VariableType<T> type, final T value) {
		pushedVariables.put(name, new FlowVariable(name, type, value));
	}

	protected void pushFlowVariableString(final String name, final String value) {
		pushFlowVariable(name, VariableType.StringType.INSTANCE, value);
	}

	protected void pushFlowVariableInt(final String name, final int value) {
		pushFlowVariable(name, VariableType.IntType.INSTANCE, value);
	}
}
