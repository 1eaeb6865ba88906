// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): binds one setting of a dialog to an input flow variable.
package org.knime.core.node;

import java.util.List;
import java.util.Optional;

import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.VariableType;

public final class FlowVariableModel {

	private final NodeDialogPane pane;

	private final String key;

	private final VariableType<?> type;

	private String inputVariableName;

	FlowVariableModel(final NodeDialogPane pane, final String key, final VariableType<?> type) {
		this.pane = pane;
		this.key = key;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public String getInputVariableName() {
		return inputVariableName;
	}

	public void setInputVariableName(final String name) {
		inputVariableName = name;
	}

	/** The names of the input variables of this model's type. */
	public List<String> getMatchingVariableNames() {
		return pane.availableVariables.values().stream().filter(v -> v.getVariableType() == type)
			.map(FlowVariable::getName).toList();
	}

	/** @return the bound input variable, when one is bound and available with this model's type */
	public Optional<FlowVariable> getVariableValue() {
		return Optional.ofNullable(inputVariableName).map(pane.availableVariables::get)
			.filter(v -> v.getVariableType() == type);
	}
}
