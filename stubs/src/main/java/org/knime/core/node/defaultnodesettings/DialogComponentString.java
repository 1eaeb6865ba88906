// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a labelled text field bound to a string setting.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;

public final class DialogComponentString extends DialogComponent {

	private final JTextField field;

	private final String label;

	private final boolean compulsory;

	public DialogComponentString(final SettingsModelString model, final String label) {
		this(model, label, false, 20);
	}

	public DialogComponentString(final SettingsModelString model, final String label, final boolean compulsory,
		final int width) {
		this(model, label, compulsory, width, null);
	}

	public DialogComponentString(final SettingsModelString model, final String label, final boolean compulsory,
		final int width, final FlowVariableModel flowVariableModel) {
		super(model, flowVariableModel);
		this.label = label;
		this.compulsory = compulsory;
		field = new JTextField(width);
		writeOnEdit(field, model);
		getComponentPanel().add(new JLabel(label));
		getComponentPanel().add(field);
		addVariableChooser();
		refresh();
	}

	@Override
	protected void updateComponent() {
		showText(field, (SettingsModelString)getModel());
	}

	@Override
	protected void validateSettingsBeforeSave() throws InvalidSettingsException {
		if (compulsory && field.getText().isEmpty()) {
			throw new InvalidSettingsException("Please enter a value for \"" + label + "\".");
		}
	}
}
