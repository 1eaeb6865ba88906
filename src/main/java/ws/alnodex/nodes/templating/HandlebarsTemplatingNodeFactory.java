package ws.alnodex.nodes.templating;

/**
 * The templating node with the Handlebars engine.
 */
public class HandlebarsTemplatingNodeFactory extends TemplatingNodeFactory {

	/**
	 * Binds the generic templating node to Handlebars. The dialog's label and the default snippet
	 * come from this engine.
	 */
	public HandlebarsTemplatingNodeFactory() {
		super(new HandlebarsTemplateEngine());
	}
}
