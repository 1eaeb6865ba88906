// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a check box bound to a boolean setting.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JCheckBox;

public final class DialogComponentBoolean extends DialogComponent {

	private final JCheckBox checkBox;

	public DialogComponentBoolean(final SettingsModelBoolean model, final String label) {
		super(model);
		checkBox = new JCheckBox(label, model.getBooleanValue());
		checkBox.addItemListener(e -> {
			if (!updating) {
				model.setBooleanValue(checkBox.isSelected());
			}
		});
		getComponentPanel().add(checkBox);
		refresh();
	}

	@Override
	protected void updateComponent() {
		checkBox.setSelected(((SettingsModelBoolean)getModel()).getBooleanValue());
	}
}
