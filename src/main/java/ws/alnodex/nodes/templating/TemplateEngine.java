package ws.alnodex.nodes.templating;

import java.io.IOException;
import java.util.Map;

public interface TemplateEngine {

	/**
	 * The data map holds the per-row JSON under "data" and the flow variables under "variables".
	 */
	String applyTemplate(String template, Map<String, Object> data) throws IOException;

	/**
	 * @return The name of the engine.
	 */
	String getName();

	/**
	 * Get the default snippet for this engine.
	 *
	 * @return The default snippet.
	 */
	String getDefaultSnippet();
}
