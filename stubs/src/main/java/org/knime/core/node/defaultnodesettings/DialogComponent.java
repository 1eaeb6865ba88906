// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a Swing widget
// in a panel, bound to a settings model. Widgets write the model as the user edits them; model
// changes update the widgets. With a flow variable model, a variable chooser follows the widgets.
package org.knime.core.node.defaultnodesettings;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public abstract class DialogComponent {

	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	private final SettingsModel model;

	private final FlowVariableModel flowVariableModel;

	private JComboBox<String> variableChooser;

	/** True while the widgets are set from the model, so their listeners do not write it back. */
	boolean updating;

	protected DialogComponent(final SettingsModel model) {
		this(model, null);
	}

	protected DialogComponent(final SettingsModel model, final FlowVariableModel flowVariableModel) {
		this.model = model;
		this.flowVariableModel = flowVariableModel;
		if (model != null) {
			model.addChangeListener(e -> refresh());
		}
	}

	public final JPanel getComponentPanel() {
		return panel;
	}

	public final SettingsModel getModel() {
		return model;
	}

	/** Sets the widgets from the model. */
	protected abstract void updateComponent();

	/** Refuses the widgets' state before the model is saved. */
	protected void validateSettingsBeforeSave() throws InvalidSettingsException {
	}

	/** Writes the text into the model as the user edits it. */
	final void writeOnEdit(final JTextComponent text, final SettingsModelString model) {
		text.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				if (!updating) {
					model.setStringValue(text.getText());
				}
			}
		});
	}

	/** Shows the model's string in the text, where it differs; null as empty. */
	static void showText(final JTextComponent text, final SettingsModelString model) {
		String value = model.getStringValue();
		if (!text.getText().equals(value == null ? "" : value)) {
			text.setText(value);
		}
	}

	/** Called by subclasses once their widgets are in the panel. */
	final void addVariableChooser() {
		if (flowVariableModel != null) {
			variableChooser = new JComboBox<>();
			variableChooser.setToolTipText("Flow variable for " + flowVariableModel.getKey());
			variableChooser.addActionListener(e -> {
				if (!updating) {
					String name = (String)variableChooser.getSelectedItem();
					flowVariableModel.setInputVariableName(name == null || name.isEmpty() ? null : name);
					refresh();
				}
			});
			panel.add(variableChooser);
		}
	}

	final void refresh() {
		updating = true;
		try {
			updateComponent();
			boolean enabled = model == null || model.isEnabled();
			boolean bound = flowVariableModel != null && flowVariableModel.getVariableValue().isPresent();
			for (Component c : panel.getComponents()) {
				c.setEnabled(enabled && (c == variableChooser || !bound));
			}
		} finally {
			updating = false;
		}
	}

	void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
		throws NotConfigurableException {
		if (model != null) {
			try {
				model.loadSettingsFrom(settings);
			} catch (InvalidSettingsException e) {
				// the model keeps its value
			}
		}
		if (variableChooser != null) {
			updating = true;
			variableChooser.removeAllItems();
			variableChooser.addItem("");
			flowVariableModel.getMatchingVariableNames().forEach(variableChooser::addItem);
			String bound = flowVariableModel.getInputVariableName();
			variableChooser.setSelectedItem(bound == null ? "" : bound);
			updating = false;
		}
		refresh();
	}

	void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		validateSettingsBeforeSave();
		if (model != null) {
			model.saveSettingsTo(settings);
		}
	}
}
