// Stand-in for KNIME Analytics Platform (the host program, which cannot run here): the host's part
// and no more. It starts the Eclipse platform, then describes a node, opens its dialog or executes it.
// It lives in KNIME's own package so that it may call the protected lifecycle methods as the real
// host does.
package org.knime.core.node;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.MissingCell;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.json.JSONCell;
import org.knime.core.node.NodeSettings.Entry;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.credentials.base.CredentialPortObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * {@code Host describe|dialog|execute <Factory> [settings file] [input] [name=value ...]}. A settings file holds
 * the node's settings under "model" and the flow variable bindings (setting key to variable name) under
 * "variables". An input is a file with one JSON value per line (an empty line is a missing cell) for a table
 * port, or a credential properties file for a credential port.
 */
public final class Host {

	/** Classes of the Eclipse runtime jars installed as bundles, found through their code source. */
	private static final String[] PLATFORM_CLASSES = { "org.eclipse.core.runtime.Platform",
		"org.eclipse.core.runtime.IExtensionRegistry", "org.eclipse.core.runtime.FileLocator",
		"org.eclipse.core.runtime.jobs.Job", "org.eclipse.core.runtime.preferences.IEclipsePreferences",
		"org.eclipse.core.runtime.content.IContentTypeManager", "org.eclipse.equinox.app.IApplication",
		"org.osgi.service.prefs.Preferences" };

	private static Framework framework;

	/** What an execution gave: the output port objects, the variables the node pushed and its warning. */
	public record Execution(PortObject[] outputs, Map<String, FlowVariable> variables, String warning) {
	}

	private Host() {
	}

	public static void main(final String[] args) throws Exception {
		if (args.length < 2 || (!args[0].equals("describe") && args.length < 3)) {
			System.err.println("Usage: Host describe <Factory> | Host dialog|execute <Factory> <settings file> "
				+ "[input] [name=value ...]");
			System.exit(2);
		}
		startPlatform();
		NodeFactory<?> factory =
			(NodeFactory<?>)Class.forName(args[1]).getDeclaredConstructor().newInstance();
		File input = null;
		List<FlowVariable> variables = new ArrayList<>();
		for (int i = 3; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				variables.add(new FlowVariable(args[i].substring(0, eq), args[i].substring(eq + 1)));
			} else {
				input = new File(args[i]);
			}
		}
		int code;
		try {
			code = switch (args[0]) {
				case "describe" -> describe(factory);
				case "dialog" -> dialog(factory, new File(args[2]), input, variables);
				default -> execute(factory, new File(args[2]), input, variables);
			};
		} catch (Exception | Error e) {
			System.out.println("Failed: " + e);
			code = 1;
		}
		System.exit(code);
	}

	/** Starts the Eclipse platform once per JVM, with the plug-in's folder and stubs/ as bundles. */
	public static synchronized void startPlatform() throws Exception {
		if (framework != null) {
			return;
		}
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.bootdelegation", "*");
		config.put("osgi.parentClassloader", "app");
		config.put("org.osgi.framework.bundle.parent", "app");
		config.put("org.osgi.framework.storage", Files.createTempDirectory("alnodex-osgi").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.init();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (String name : PLATFORM_CLASSES) {
			bundles.add(context.installBundle("reference:" + codeSource(Class.forName(name)).toURI()));
		}
		File home = new File(System.getProperty("alnodex.home", ".")).getCanonicalFile();
		bundles.add(context.installBundle("reference:" + home.toURI()));
		bundles.add(context.installBundle("reference:" + new File(home, "stubs").toURI()));
		framework.start();
		for (Bundle bundle : bundles) {
			try {
				bundle.start();
			} catch (Exception e) {
				// equinox.common may report an IllegalStateException from its activator; harmless
				NodeLogger.getLogger(Host.class).debug("Starting " + bundle.getSymbolicName() + ": " + e);
			}
		}
	}

	private static File codeSource(final Class<?> cls) throws URISyntaxException {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	static int describe(final NodeFactory<?> factory) throws Exception {
		var transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(factory.createNodeDescription().getXMLDescription()),
			new StreamResult(out));
		System.out.println(out);
		return 0;
	}

	/** A table with one JSON column "json", a row for each line; an empty line is a missing cell. */
	public static BufferedDataTable jsonTable(final List<String> lines) {
		List<DataRow> rows = new ArrayList<>();
		for (String line : lines) {
			DataCell cell = line.isBlank() ? new MissingCell(null) : new JSONCell(line);
			rows.add(new DefaultRow(RowKey.createRowKey(rows.size()), cell));
		}
		return new BufferedDataTable(new DataTableSpec(new DataColumnSpecCreator("json", JSONCell.TYPE).createSpec()),
			rows);
	}

	private static PortObject readInput(final NodeModel model, final File input) throws IOException {
		// With no input file the port object stays null, and execute still runs the node with null
		// on its first port; KNIME itself does not execute a node while a required input port is
		// unconnected.
		if (input == null || model.inPortTypes.length == 0) {
			return null;
		}
		if (model.inPortTypes[0] == BufferedDataTable.TYPE) {
			return jsonTable(Files.readAllLines(input.toPath()));
		}
		return HostCredentials.read(input.toPath());
	}

	private static PortObjectSpec[] specs(final NodeModel model, final PortObject input) {
		PortObjectSpec[] specs = new PortObjectSpec[model.inPortTypes.length];
		if (input instanceof BufferedDataTable table) {
			specs[0] = table.getDataTableSpec();
		}
		return specs;
	}

	private static NodeSettings child(final NodeSettings root, final String key) {
		return root.entries().get(key) instanceof NodeSettings c ? c : new NodeSettings(key);
	}

	/**
	 * Opens the pane loaded from the settings ("model" and "variables" subtrees) or, with none, from a new
	 * model's settings, with the given input flow variables available.
	 */
	public static NodeDialogPane loadDialog(final NodeFactory<?> factory, final NodeSettings settings,
		final PortObject input, final List<FlowVariable> variables) throws NotConfigurableException {
		NodeModel model = factory.createNodeModel();
		NodeSettings modelSettings;
		if (settings == null) {
			modelSettings = new NodeSettings("model");
			model.saveSettingsTo(modelSettings);
		} else {
			modelSettings = child(settings, "model");
		}
		NodeSettings bindings = settings == null ? new NodeSettings("variables") : child(settings, "variables");
		NodeDialogPane pane = factory.createNodeDialogPane();
		variables.forEach(v -> pane.availableVariables.put(v.getName(), v));
		for (FlowVariableModel fvm : pane.flowVariableModels) {
			if (bindings.entries().get(fvm.getKey()) instanceof Entry e) {
				fvm.setInputVariableName(e.value());
			}
		}
		pane.loadSettingsFrom(modelSettings, specs(model, input));
		return pane;
	}

	/** The pane's settings and bindings, validated through a new model. */
	public static NodeSettings saveDialog(final NodeFactory<?> factory, final NodeDialogPane pane)
		throws InvalidSettingsException {
		NodeSettings settings = new NodeSettings("settings");
		NodeSettings modelSettings = settings.addNodeSettings("model");
		pane.saveSettingsTo(modelSettings);
		factory.createNodeModel().validateSettings(modelSettings);
		NodeSettings bindings = settings.addNodeSettings("variables");
		for (FlowVariableModel fvm : pane.flowVariableModels) {
			if (fvm.getInputVariableName() != null) {
				bindings.addString(fvm.getKey(), fvm.getInputVariableName());
			}
		}
		return settings;
	}

	static int dialog(final NodeFactory<?> factory, final File file, final File input,
		final List<FlowVariable> variables) throws Exception {
		NodeSettings settings = file.exists() ? NodeSettings.loadFromXML(file) : null;
		PortObject in = readInput(factory.createNodeModel(), input);
		int[] code = { 1 };
		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			NodeDialogPane pane;
			try {
				pane = loadDialog(factory, settings, in, variables);
			} catch (NotConfigurableException e) {
				System.out.println("The dialog cannot be opened: " + e.getMessage());
				closed.countDown();
				return;
			}
			JDialog window = new JDialog((JDialog)null, factory.getClass().getSimpleName());
			window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			JButton ok = new JButton("OK");
			JButton cancel = new JButton("Cancel");
			ok.addActionListener(e -> {
				try {
					saveDialog(factory, pane).saveToXML(file);
					System.out.println("Settings written to " + file);
					code[0] = 0;
					window.dispose();
				} catch (InvalidSettingsException | IOException ex) {
					System.out.println("Settings refused: " + ex.getMessage());
					JOptionPane.showMessageDialog(window, ex.getMessage(), "Invalid settings",
						JOptionPane.ERROR_MESSAGE);
				}
			});
			cancel.addActionListener(e -> window.dispose());
			window.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosed(final java.awt.event.WindowEvent e) {
					pane.onClose();
					closed.countDown();
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			window.getContentPane().add(pane.getPanel(), BorderLayout.CENTER);
			window.getContentPane().add(buttons, BorderLayout.SOUTH);
			window.pack();
			window.setLocationRelativeTo(null);
			window.setVisible(true);
		});
		closed.await();
		return code[0];
	}

	/**
	 * Applies the variable bindings to the settings, validates and loads them into a new model, then
	 * configures and executes it.
	 */
	public static Execution execute(final NodeFactory<?> factory, final NodeSettings settings,
		final PortObject input, final List<FlowVariable> variables) throws Exception {
		NodeModel model = factory.createNodeModel();
		NodeSettings modelSettings = settings.getNodeSettings("model");
		Map<String, FlowVariable> byName =
			variables.stream().collect(Collectors.toMap(FlowVariable::getName, v -> v, (a, b) -> b, LinkedHashMap::new));
		for (var binding : child(settings, "variables").entries().entrySet()) {
			FlowVariable v = byName.get(((Entry)binding.getValue()).value());
			if (v == null) {
				throw new InvalidSettingsException("The flow variable bound to \"" + binding.getKey()
					+ "\" is not available: " + ((Entry)binding.getValue()).value());
			}
			if (modelSettings.entries().get(binding.getKey()) instanceof Entry e && e.type().equals("int")) {
				modelSettings.addInt(binding.getKey(), Integer.parseInt(v.getStringValue().trim()));
			} else {
				modelSettings.addString(binding.getKey(), v.getStringValue());
			}
		}
		model.validateSettings(modelSettings);
		model.loadValidatedSettingsFrom(modelSettings);
		model.inputVariables.putAll(byName);
		// The specs that configure returns are dropped here; KNIME keeps them as the node's output
		// specs, which downstream nodes see before any execution.
		model.configure(specs(model, input));
		PortObject[] inputs = new PortObject[model.inPortTypes.length];
		if (inputs.length > 0) {
			inputs[0] = input;
		}
		PortObject[] outputs = model.execute(inputs, new ExecutionContext());
		return new Execution(outputs, model.pushedVariables, model.warningMessage);
	}

	static int execute(final NodeFactory<?> factory, final File file, final File input,
		final List<FlowVariable> variables) throws Exception {
		Execution execution;
		try {
			PortObject in = readInput(factory.createNodeModel(), input);
			execution = execute(factory, NodeSettings.loadFromXML(file), in, variables);
		} catch (Exception e) {
			System.out.println("Execution failed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
			return 1;
		}
		for (PortObject output : execution.outputs()) {
			if (output instanceof BufferedDataTable table) {
				DataTableSpec spec = table.getDataTableSpec();
				StringBuilder header = new StringBuilder("Row ID");
				for (int i = 0; i < spec.getNumColumns(); i++) {
					header.append(" | ").append(spec.getColumnSpec(i).getName());
				}
				System.out.println(header);
				for (DataRow row : table) {
					StringBuilder line = new StringBuilder(row.getKey().getString());
					for (int i = 0; i < row.getNumCells(); i++) {
						line.append(" | ").append(row.getCell(i));
					}
					System.out.println(line);
				}
			}
		}
		execution.variables().values().forEach(v -> System.out.println("Flow variable " + v));
		if (execution.warning() != null) {
			System.out.println("Warning: " + execution.warning());
		}
		return 0;
	}
}
