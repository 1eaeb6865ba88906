package ws.alnodex.nodes;

/**
 * Every helper here treats null and the empty string alike.
 */
public class StringUtils {

	public static boolean nullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean notNullOrEmpty(String str) {
		return !nullOrEmpty(str);
	}

	/**
	 * @return null for an empty string, otherwise the string itself.
	 */
	public static String emptyToNull(String str) {
		return nullOrEmpty(str) ? null : str;
	}

	private StringUtils() {
		// Utility class.
	}
}
