// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a text label; the JLabel is the panel's first child.
package org.knime.core.node.defaultnodesettings;

import javax.swing.JLabel;

public final class DialogComponentLabel extends DialogComponent {

	private final JLabel label;

	public DialogComponentLabel(final String text) {
		super(null);
		label = new JLabel(text);
		getComponentPanel().add(label);
	}

	public void setText(final String text) {
		label.setText(text);
	}

	@Override
	protected void updateComponent() {
	}
}
