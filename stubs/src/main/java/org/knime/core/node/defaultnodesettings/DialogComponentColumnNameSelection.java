// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a combo box of the input table's columns whose type
// is compatible with one of the given value classes, bound to a string setting.
package org.knime.core.node.defaultnodesettings;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

public final class DialogComponentColumnNameSelection extends DialogComponent {

	private final JComboBox<String> comboBox = new JComboBox<>();

	private final int specIndex;

	private final List<Class<? extends DataValue>> valueClasses;

	@SafeVarargs
	public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
		final int specIndex, final Class<? extends DataValue>... valueClasses) {
		super(model);
		this.specIndex = specIndex;
		this.valueClasses = List.of(valueClasses);
		comboBox.addActionListener(e -> {
			if (!updating && comboBox.getSelectedItem() != null) {
				model.setStringValue((String)comboBox.getSelectedItem());
			}
		});
		getComponentPanel().add(new JLabel(label));
		getComponentPanel().add(comboBox);
	}

	/** @throws NotConfigurableException when the input has no compatible column */
	@Override
	void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
		throws NotConfigurableException {
		DataTableSpec spec = specs == null || specs.length <= specIndex ? null : (DataTableSpec)specs[specIndex];
		updating = true;
		comboBox.removeAllItems();
		for (int i = 0; spec != null && i < spec.getNumColumns(); i++) {
			var column = spec.getColumnSpec(i);
			if (valueClasses.stream().anyMatch(c -> column.getType().isCompatible(c))) {
				comboBox.addItem(column.getName());
			}
		}
		updating = false;
		if (comboBox.getItemCount() == 0) {
			throw new NotConfigurableException("No column in the input is compatible with " + valueClasses.stream()
				.map(Class::getSimpleName).toList());
		}
		super.loadSettingsFrom(settings, specs);
	}

	/** Selects the configured column; an unknown one takes the first compatible column. */
	@Override
	protected void updateComponent() {
		SettingsModelString model = (SettingsModelString)getModel();
		comboBox.setSelectedItem(model.getStringValue());
		if (comboBox.getItemCount() > 0 && (model.getStringValue() == null
			|| !model.getStringValue().equals(comboBox.getSelectedItem()))) {
			comboBox.setSelectedIndex(0);
			model.setStringValue(comboBox.getItemAt(0));
		}
	}
}
