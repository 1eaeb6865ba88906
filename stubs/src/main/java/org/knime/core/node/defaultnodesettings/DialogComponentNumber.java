// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a labelled number spinner bound to an int setting.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;

public final class DialogComponentNumber extends DialogComponent {

	private final JSpinner spinner;

	/**
	 * Only int settings are taken here; KNIME's number component also takes double settings
	 * models.
	 */
	public DialogComponentNumber(final SettingsModelInteger model, final String label, final Number step,
		final FlowVariableModel flowVariableModel) {
		super(model, flowVariableModel);
		spinner = new JSpinner(new SpinnerNumberModel(model.getIntValue(), Integer.MIN_VALUE, Integer.MAX_VALUE,
			step.intValue()));
		spinner.setEditor(new JSpinner.NumberEditor(spinner, "#"));
		spinner.addChangeListener(e -> {
			if (!updating) {
				try {
					model.setIntValue((Integer)spinner.getValue());
				} catch (IllegalArgumentException ex) {
					// refused on save
				}
			}
		});
		getComponentPanel().add(new JLabel(label));
		getComponentPanel().add(spinner);
		addVariableChooser();
		refresh();
	}

	@Override
	protected void updateComponent() {
		spinner.setValue(((SettingsModelInteger)getModel()).getIntValue());
	}

	@Override
	protected void validateSettingsBeforeSave() throws InvalidSettingsException {
		try {
			((SettingsModelInteger)getModel()).setIntValue((Integer)spinner.getValue());
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsException(e.getMessage());
		}
	}
}
