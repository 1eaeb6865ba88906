package ws.alnodex.nodes.oauth;

import com.github.scribejava.core.builder.ServiceBuilderCommon;
import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.builder.api.DefaultApi20;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.util.StringIconOption;
import org.osgi.framework.Bundle;

/**
 * Registry for OAuth API information.
 */
public final class OAuthApiFactoryRegistry {

    /**
     * Failures while loading extensions go to the coding log channel, since they mean a broken
     * plugin declaration rather than a user error.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(OAuthApiFactoryRegistry.class);

    private static final String EXTENSION_POINT_ID = "ws.alnodex.nodes.oauth.api";

    private static final String ELEMENT_OAUTH_2_0 = "oauth-2.0";

    private static final String ELEMENT_OAUTH_1_0A = "oauth-1.0a";

    private static final String ATTRIBUTE_NAME = "name";

    private static final String ATTRIBUTE_ICON = "icon";

    private static final String ATTRIBUTE_API_CLASS = "api-class";

    private static final String ATTRIBUTE_WEBSITE_URL = "website-url";

    private static final String ATTRIBUTE_DEPRECATED = "deprecated";

    /**
     * Base for one OAuth provider as declared in the extension registry; it doubles as a
     * selectable option in the service drop-down, where getText supplies the name and getIcon the
     * icon.
     */
    public abstract static class OAuthAPI implements StringIconOption {
        private final String name;
        private final Icon icon;
        private final String websiteUrl;
        private final boolean deprecated;

        /**
         * The icon may be null when the extension declares none or its path matches not exactly
         * one entry; websiteUrl may be null when the attribute is absent.
         */
        protected OAuthAPI(String name, Icon icon, String websiteUrl, boolean deprecated) {
            this.name = name;
            this.icon = icon;
            this.websiteUrl = websiteUrl;
            this.deprecated = deprecated;
        }

        /**
         * @return The API name. Must be unique.
         */
        public String getName() {
            return name;
        }

        /**
         * @return The URL to the provider's website.
         */
        public String getWebsiteUrl() {
            return websiteUrl;
        }

        /**
         * Creates a flow object for the API.
         *
         * @param builder The {@link ServiceBuilderCommon} service builder.
         * @return An {@link OAuthFlow} object for this API.
         */
        public abstract OAuthFlow createFlow(ServiceBuilderCommon builder);

        @Override
        public String getText() {
            return getName();
        }

        @Override
        public Icon getIcon() {
            return icon;
        }

        /**
         * @return A spec for the {@code OAuthData} table.
         */
        public abstract DataTableSpec getSpec();

        /**
         * Loads settings from node settings and creates an {@link OAuthFlow.OAuthData} object.
         *
         * @param builder The service builder.
         * @param settings The node settings.
         * @return An {@link OAuthFlow.OAuthData} object.
         * @throws InvalidSettingsException
         */
        public abstract OAuthFlow.OAuthData loadSettings(ServiceBuilderCommon builder, NodeSettingsRO settings)
                throws InvalidSettingsException;

        /**
         * @return A unique identifier for this OAuth API.
         */
        public abstract String getIdentifier();

        /**
         * @return {@code true}, if this API is deprecated.
         */
        public boolean isDeprecated() {
            return deprecated;
        }

        /**
         * @return A string representation for usage in UI elements. Might append some informative text.
         */
        public String getNameForUI() {
            // The suffix only affects display and sort order; lookups by name use the plain name,
            // so saved settings still match after an API becomes deprecated.
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append(getName());
            if (isDeprecated()) {
                nameBuilder.append(" (deprecated)");
            }
            return nameBuilder.toString();
        }
    }

    /**
     * Loaded once at class initialization, so extensions installed later are not seen; an
     * exception here makes every later use of the class fail.
     */
    private static final List<OAuthAPI> OAUTH_APIS = loadApis();

    private static List<OAuthAPI> loadApis() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(EXTENSION_POINT_ID);
        // A missing extension point is fatal, unlike a single bad extension, which is only logged
        // and skipped.
        if (point == null) {
            throw new IllegalStateException("No extension point " + EXTENSION_POINT_ID);
        }
        List<OAuthAPI> apis = new ArrayList<>();
        // Each element is initialized on its own, so one broken contribution does not remove the
        // others from the list.
        for (IConfigurationElement element : point.getConfigurationElements()) {
            try {
                apis.add(initialize(element));
            } catch (Exception e) {
                LOGGER.coding("Could not initialize extension: " + e.getMessage(), e);
            }
        }
        // Sorting is case-insensitive on the UI name, so a deprecated entry sorts just after its
        // plain counterpart, e.g. "x" before "x (deprecated)".
        Collections.sort(apis, Comparator.comparing(a -> a.getNameForUI().toLowerCase()));
        return Collections.unmodifiableList(apis);
    }

    /**
     * Loads the declared api-class through the contributing bundle's class loader and obtains its
     * singleton via a public static no-arg method named "instance".
     */
    private static OAuthAPI initialize(IConfigurationElement element) {
        Bundle bundle = Platform.getBundle(element.getNamespaceIdentifier());
        String apiClassName = element.getAttribute(ATTRIBUTE_API_CLASS);
        Object api;
        try {
            Class<?> apiClass = bundle.loadClass(apiClassName);
            Method instanceMethod = apiClass.getMethod("instance");
            // Invoked with a null receiver, so "instance" must be static; otherwise the reflective
            // failure is rethrown as IllegalStateException and the element is skipped.
            api = instanceMethod.invoke(null);
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
        return createApi(element, bundle, api);
    }

    private static OAuthAPI createApi(IConfigurationElement element, Bundle bundle, Object api) {
        String name = element.getAttribute(ATTRIBUTE_NAME);
        String iconPath = element.getAttribute(ATTRIBUTE_ICON);
        ImageIcon icon = null;
        if (iconPath != null) {
            URL[] entries = FileLocator.findEntries(bundle, new Path(iconPath));
            // Zero or several matches both leave the icon null instead of failing the whole
            // extension.
            if (entries.length == 1) {
                icon = new ImageIcon(entries[0]);
            }
        }
        String websiteUrl = element.getAttribute(ATTRIBUTE_WEBSITE_URL);
        // Boolean.valueOf yields false for a missing attribute or anything other than "true"
        // ignoring case.
        boolean deprecated = Boolean.valueOf(element.getAttribute(ATTRIBUTE_DEPRECATED));

        // The element kind and the runtime API type must agree; for example an "oauth-2.0" element
        // whose class yields a DefaultApi10a is rejected.
        if (ELEMENT_OAUTH_1_0A.equals(element.getName()) && api instanceof DefaultApi10a) {
            return new OAuth10aFlow.OAuth10aApi(name, icon, (DefaultApi10a)api, websiteUrl, deprecated);
        } else if (ELEMENT_OAUTH_2_0.equals(element.getName()) && api instanceof DefaultApi20) {
            return new OAuth20Flow.OAuth20Api(name, icon, (DefaultApi20)api, websiteUrl, deprecated);
        } else {
            throw new IllegalStateException("Unexpected type: " + element.getName() + " vs. " + api.getClass());
        }
    }

    /**
     * @return All APIs that are not marked as deprecated.
     */
    public static List<OAuthAPI> getApis() {
        return getApis(false);
    }

    /**
     * @param includeDeprecated Whether to include deprecated APIs.
     * @return A list of OAuth APIs.
     */
    public static List<OAuthAPI> getApis(boolean includeDeprecated) {
        // Returns a fresh mutable list on each call; the registry list itself stays unmodifiable.
        return OAUTH_APIS.stream().filter(a -> includeDeprecated || !a.isDeprecated()).collect(Collectors.toList());
    }

    /**
     * Finds an OAuth API by its name.
     *
     * @param name The name of the API to find.
     * @return The API.
     * @throws IllegalArgumentException When no API of the given name was found.
     */
    public static OAuthAPI getAPI(String name) {
        // Matches the exact name as declared, not the UI name, and returns the first in sorted
        // order when names repeat.
        return OAUTH_APIS.stream()
            .filter(a -> a.getName().equals(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No such API: " + name));
    }

    /**
     * Finds an OAuth API by its unique identifier.
     *
     * @param identifier The identifier of the API to find.
     * @return The API.
     * @throws IllegalArgumentException When no API for that identifier was found.
     */
    public static OAuthAPI getApiByIdentifier(String identifier) {
        return OAUTH_APIS.stream()
            .filter(a -> a.getIdentifier().equals(identifier))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No such API: " + identifier));
    }

    private OAuthApiFactoryRegistry() {
        // hiding constructor
    }

}
