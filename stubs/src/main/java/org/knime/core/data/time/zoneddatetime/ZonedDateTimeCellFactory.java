// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): date and time cells with a time zone.
package org.knime.core.data.time.zoneddatetime;

import java.time.ZonedDateTime;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

public final class ZonedDateTimeCellFactory {

	public static final DataType TYPE = DataType.getType(ZonedDateTimeCell.class);

	private ZonedDateTimeCellFactory() {
	}

	/** Parses an ISO date and time with its zone, e.g. 2026-01-01T10:00+01:00[Europe/Berlin]. */
	public static DataCell create(final String text) {
		return new ZonedDateTimeCell(ZonedDateTime.parse(text));
	}

	public static final class ZonedDateTimeCell extends DataCell {

		private final ZonedDateTime value;

		private ZonedDateTimeCell(final ZonedDateTime value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}
}
