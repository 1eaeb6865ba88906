// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): an option shown with text and icon.
package org.knime.core.node.util;

import javax.swing.Icon;

public interface StringIconOption {

	String getText();

	Icon getIcon();
}
