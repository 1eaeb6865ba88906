// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the value interface of JSON cells.
package org.knime.core.data.json;

import org.knime.core.data.DataValue;

public interface JSONValue extends DataValue {
}
