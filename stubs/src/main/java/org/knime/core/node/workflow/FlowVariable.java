// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): a named, typed value passed along the workflow.
package org.knime.core.node.workflow;

import java.util.Arrays;

public final class FlowVariable {

	private final String name;

	private final VariableType<?> type;

	private final Object value;

	public <T> FlowVariable(final String name, final VariableType<T> type, final T value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public FlowVariable(final String name, final String value) {
		this(name, VariableType.StringType.INSTANCE, value);
	}

	public FlowVariable(final String name, final int value) {
		this(name, VariableType.IntType.INSTANCE, value);
	}

	public String getName() {
		return name;
	}

	/** The type is inferred where it is assigned, so callers can take it as {@code VariableType<Object>}. */
	@SuppressWarnings("unchecked")
	public <T> VariableType<T> getVariableType() {
		return (VariableType<T>)type;
	}

	/** @throws IllegalArgumentException when the variable is of another type */
	public <T> T getValue(final VariableType<T> expectedType) {
		if (expectedType != type) {
			throw new IllegalArgumentException("Variable " + name + " is of type " + type + ", not " + expectedType);
		}
		return expectedType.getSimpleType().cast(value);
	}

	public String getStringValue() {
		return getValue(VariableType.StringType.INSTANCE);
	}

	public int getIntValue() {
		return getValue(VariableType.IntType.INSTANCE);
	}

	@Override
	public String toString() {
		return name + " (" + type + ") = " + (value instanceof Object[] a ? Arrays.toString(a) : value);
	}
}
