// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a labelled combo box bound to a string setting; the
// label is the panel's first child and the combo box its second. The setting holds the option's text.
package org.knime.core.node.defaultnodesettings;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.util.StringIconOption;

public final class DialogComponentStringSelection extends DialogComponent {

	private final JComboBox<StringIconOption> comboBox;

	public DialogComponentStringSelection(final SettingsModelString model, final String label,
		final String... options) {
		this(model, label, Arrays.stream(options).map(DialogComponentStringSelection::textOption)
			.toArray(StringIconOption[]::new));
	}

	public DialogComponentStringSelection(final SettingsModelString model, final String label,
		final StringIconOption[] options) {
		this(model, label, options, null);
	}

	public DialogComponentStringSelection(final SettingsModelString model, final String label,
		final StringIconOption[] options, final FlowVariableModel flowVariableModel) {
		super(model, flowVariableModel);
		// This stub takes an empty option list, while KNIME's constructor throws
		// IllegalArgumentException for null or empty options.
		comboBox = new JComboBox<>(options);
		comboBox.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof StringIconOption option) {
					setText(option.getText());
					setIcon(option.getIcon());
				}
				return this;
			}
		});
		comboBox.addActionListener(e -> {
			if (!updating && comboBox.getSelectedItem() instanceof StringIconOption option) {
				model.setStringValue(option.getText());
			}
		});
		getComponentPanel().add(new JLabel(label));
		getComponentPanel().add(comboBox);
		addVariableChooser();
		refresh();
	}

	private static StringIconOption textOption(final String text) {
		return new StringIconOption() {
			@Override
			public String getText() {
				return text;
			}

			@Override
			public Icon getIcon() {
				return null;
			}
		};
	}

	/** Selects the option whose text is the setting; an unknown setting takes the first option. */
	@Override
	protected void updateComponent() {
		SettingsModelString model = (SettingsModelString)getModel();
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			if (comboBox.getItemAt(i).getText().equals(model.getStringValue())) {
				comboBox.setSelectedIndex(i);
				return;
			}
		}
		if (comboBox.getItemCount() > 0) {
			comboBox.setSelectedIndex(0);
			model.setStringValue(comboBox.getItemAt(0).getText());
		}
	}
}
