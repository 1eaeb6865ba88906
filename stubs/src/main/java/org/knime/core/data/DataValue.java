// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the kind of value a cell holds.
package org.knime.core.data;

public interface DataValue {
}
