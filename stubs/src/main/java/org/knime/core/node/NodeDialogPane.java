// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the base of a node's dialog. The host hands it the
// input flow variables and calls its protected load and save methods from this package.
package org.knime.core.node;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

public abstract class NodeDialogPane {

	private final JPanel panel = new JPanel(new BorderLayout());

	/** Input flow variables by name, set by the host before loading. */
	final Map<String, FlowVariable> availableVariables = new LinkedHashMap<>();

	final List<FlowVariableModel> flowVariableModels = new ArrayList<>();

	public JPanel getPanel() {
		return panel;
	}

	protected abstract void loadSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
		throws NotConfigurableException;

	protected abstract void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException;

	public void onClose() {
	}

	/** A model through which the setting of this key can be bound to an input flow variable of the type. */
	public FlowVariableModel createFlowVariableModel(final String key, final VariableType<?> type) {
		FlowVariableModel model = new FlowVariableModel(this, key, type);
		flowVariableModels.add(model);
		return model;
	}
}
