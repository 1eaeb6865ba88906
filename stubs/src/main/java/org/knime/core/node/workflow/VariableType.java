// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the types of flow variables.
package org.knime.core.node.workflow;

/**
 * @param <T> the Java class of the variable's values; arrays for the array types
 */
public abstract class VariableType<T> {

	private final Class<T> simpleType;

	/**
	 * Being private, this constructor limits the types to the ten nested here; KNIME's class also
	 * has a CredentialsType, which this stub lacks.
	 */
	private VariableType(final Class<T> simpleType) {
		this.simpleType = simpleType;
	}

	public Class<T> getSimpleType() {
		return simpleType;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public static final class BooleanType extends VariableType<Boolean> {
		public static final BooleanType INSTANCE = new BooleanType();

		private BooleanType() {
			super(Boolean.class);
		}
	}

	public static final class BooleanArrayType extends VariableType<Boolean[]> {
		public static final BooleanArrayType INSTANCE = new BooleanArrayType();

		private BooleanArrayType() {
			super(Boolean[].class);
		}
	}

	public static final class DoubleType extends VariableType<Double> {
		public static final DoubleType INSTANCE = new DoubleType();

		private DoubleType() {
			super(Double.class);
		}
	}

	public static final class DoubleArrayType extends VariableType<Double[]> {
		public static final DoubleArrayType INSTANCE = new DoubleArrayType();

		private DoubleArrayType() {
			super(Double[].class);
		}
	}

	public static final class IntType extends VariableType<Integer> {
		public static final IntType INSTANCE = new IntType();

		private IntType() {
			super(Integer.class);
		}
	}

	public static final class IntArrayType extends VariableType<Integer[]> {
		public static final IntArrayType INSTANCE = new IntArrayType();

		private IntArrayType() {
			super(Integer[].class);
		}
	}

	public static final class LongType extends VariableType<Long> {
		public static final LongType INSTANCE = new LongType();

		private LongType() {
			super(Long.class);
		}
	}

	public static final class LongArrayType extends VariableType<Long[]> {
		public static final LongArrayType INSTANCE = new LongArrayType();

		private LongArrayType() {
			super(Long[].class);
		}
	}

	public static final class StringType extends VariableType<String> {
		public static final StringType INSTANCE = new StringType();

		private StringType() {
			super(String.class);
		}
	}

	public static final class StringArrayType extends VariableType<String[]> {
		public static final StringArrayType INSTANCE = new StringArrayType();

		private StringArrayType() {
			super(String[].class);
		}
	}
}
