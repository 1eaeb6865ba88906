// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a labelled text area bound to a string setting.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class DialogComponentMultiLineString extends DialogComponent {

	private final JTextArea area = new JTextArea(12, 50);

	public DialogComponentMultiLineString(final SettingsModelString model, final String label) {
		super(model);
		writeOnEdit(area, model);
		getComponentPanel().add(new JLabel(label));
		getComponentPanel().add(new JScrollPane(area));
		refresh();
	}

	@Override
	protected void updateComponent() {
		showText(area, (SettingsModelString)getModel());
	}
}
