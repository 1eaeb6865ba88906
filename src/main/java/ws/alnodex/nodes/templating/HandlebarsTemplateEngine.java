/*
 * Renders Handlebars templates with one Handlebars instance per engine; each call compiles the
 * template text inline and applies it to the given map, so nothing is cached between calls.
 */
package ws.alnodex.nodes.templating;

import com.github.jknack.handlebars.Handlebars;

import java.io.IOException;
import java.util.Map;

/**
 * Renders Handlebars templates.
 */
public class HandlebarsTemplateEngine implements TemplateEngine {

	private final Handlebars handlebars = new Handlebars();

	@Override
	public String applyTemplate(String template, Map<String, Object> data) throws IOException {
		return handlebars.compileInline(template).apply(data);
	}

	@Override
	public String getName() {
		return "Handlebars";
	}

	@Override
	public String getDefaultSnippet() {
		// The snippet reads only the keys "data" and "variables", so it renders usefully only when
		// the map holds both.
		return "{{! \"data\" holds the row's JSON, \"variables\" the flow variables. }}\n"
			+ "<p>{{data.name}}</p>\n"
			+ "<ul>{{#each variables}}<li>{{@key}}: {{this}}</li>{{/each}}</ul>\n";
	}
}
