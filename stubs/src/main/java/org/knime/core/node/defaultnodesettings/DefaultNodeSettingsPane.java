// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a dialog pane that stacks dialog components,
// in titled groups and, while horizontal placement is on, side by side.
package org.knime.core.node.defaultnodesettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public class DefaultNodeSettingsPane extends NodeDialogPane {

	private final List<DialogComponent> components = new ArrayList<>();

	private final JPanel main = verticalPanel();

	private JPanel group = main;

	private JPanel row;

	private boolean horizontal;

	public DefaultNodeSettingsPane() {
		// The components go straight into the dialog's panel here; KNIME's pane puts them on a tab
		// named "Options".
		getPanel().add(main, BorderLayout.NORTH);
	}

	private static JPanel verticalPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	public final void createNewGroup(final String title) {
		group = verticalPanel();
		group.setBorder(BorderFactory.createTitledBorder(title));
		main.add(group);
		row = null;
	}

	public final void setHorizontalPlacement(final boolean horizontalPlacement) {
		horizontal = horizontalPlacement;
		row = null;
	}

	public final void addDialogComponent(final DialogComponent component) {
		components.add(component);
		if (horizontal) {
			if (row == null) {
				row = new JPanel(new FlowLayout(FlowLayout.LEFT));
				group.add(row);
			}
			row.add(component.getComponentPanel());
		} else {
			group.add(component.getComponentPanel());
		}
	}

	@Override
	protected final void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
		throws NotConfigurableException {
		for (DialogComponent component : components) {
			component.loadSettingsFrom(settings, specs);
		}
		loadAdditionalSettingsFrom(settings, specs);
	}

	@Override
	protected final void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		for (DialogComponent component : components) {
			component.saveSettingsTo(settings);
		}
		saveAdditionalSettingsTo(settings);
	}

	public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
		throws NotConfigurableException {
	}

	public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
	}
}
