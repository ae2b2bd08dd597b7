/*
 * Converts the settings to and from a JDOM element. writeToXml writes one attribute per string
 * value plus the port and pass-parent-env flag, lets TraceLimits write its own part into the same
 * element, and appends the env children. readFromXml reverses this, turning each missing string
 * attribute into an empty string so the settings' non-null parameters are satisfied.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.openapi.util.text.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Stores the settings of a spy-js Node.js run configuration as attributes of the configuration's
 * element, with one "env" child per environment variable.
 */
public final class TraceNodeSettingsSerializationUtil {
    private static final String PROXY_PORT = "proxy-port";
    private static final String CONFIG_PATH = "config-path";
    private static final String NODE_INTERPRETER = "node-interpreter";
    private static final String NODE_PARAMS = "node-params";
    private static final String WORKING_DIR = "working-dir";
    private static final String APP_PATH = "app-path";
    private static final String APP_PARAMS = "app-params";
    private static final String PASS_PARENT_ENV = "pass-parent-env";
    private static final String ENV = "env";
    private static final String ENV_NAME = "name";
    private static final String ENV_VALUE = "value";

    private TraceNodeSettingsSerializationUtil() {
    }

    /** Reads the settings; a missing or malformed port falls back to the default trace server port. */
    @NotNull
    public static TraceNodeRunConfigurationSettings readFromXml(@NotNull Element element) {
        int port = StringUtil.parseInt(element.getAttributeValue(PROXY_PORT), TraceNodeConfiguration.DEFAULT_TRACE_SERVER_PORT);
        String interpreter = element.getAttributeValue(NODE_INTERPRETER);
        // A null or empty interpreter attribute selects the project interpreter reference; any
        // other value is the reference name that writeToXml stored and is resolved with create.
        NodeJsInterpreterRef ref = StringUtil.isEmpty(interpreter) ? NodeJsInterpreterRef.createProjectRef()
                : NodeJsInterpreterRef.create(interpreter);
        Map<String, String> env = new LinkedHashMap<String, String>();
        // Only direct children named env are read; a child with a missing or empty name is
        // skipped, and a missing value becomes an empty string. For a duplicated name the later
        // value wins but keeps the first one's position.
        for (Object o : element.getChildren(ENV)) {
            // The children are iterated as Object, so each is cast to Element.
            Element child = (Element) o;
            String name = child.getAttributeValue(ENV_NAME);
            if (!StringUtil.isEmpty(name)) {
                env.put(name, StringUtil.notNullize(child.getAttributeValue(ENV_VALUE)));
            }
        }
        // A missing pass-parent-env attribute means true; a present value is parsed with
        // Boolean.parseBoolean, so anything but a case-insensitive true, such as yes, reads as
        // false.
        String passParentEnv = element.getAttributeValue(PASS_PARENT_ENV);
        // TraceLimits.readExternal reads from the same element that writeExternal writes into.
        return new TraceNodeRunConfigurationSettings(port, attr(element, CONFIG_PATH), TraceLimits.readExternal(element), ref,
                attr(element, NODE_PARAMS), attr(element, WORKING_DIR), attr(element, APP_PATH), attr(element, APP_PARAMS), env,
                passParentEnv == null || Boolean.parseBoolean(passParentEnv));
    }

    public static void writeToXml(@NotNull Element element, @NotNull TraceNodeRunConfigurationSettings settings) {
        element.setAttribute(PROXY_PORT, String.valueOf(settings.getProxyPort()));
        element.setAttribute(CONFIG_PATH, settings.getConfigPath());
        // readFromXml turns this reference name back into a reference through
        // NodeJsInterpreterRef.create.
        element.setAttribute(NODE_INTERPRETER, settings.getNodeInterpreterRef().getReferenceName());
        element.setAttribute(NODE_PARAMS, settings.getNodeParams());
        element.setAttribute(WORKING_DIR, settings.getWorkingDir());
        element.setAttribute(APP_PATH, settings.getAppPath());
        element.setAttribute(APP_PARAMS, settings.getAppParams());
        element.setAttribute(PASS_PARENT_ENV, String.valueOf(settings.isPassParentEnv()));
        // Limits are written only when set, so settings without limits leave no limit data in the
        // element.
        if (settings.getTraceLimits() != null) {
            settings.getTraceLimits().writeExternal(element);
        }
        // The env children are appended in the map's insertion order, so a write followed by a
        // read keeps the variables in the same order.
        for (Map.Entry<String, String> entry : settings.getEnv().entrySet()) {
            Element child = new Element(ENV);
            child.setAttribute(ENV_NAME, entry.getKey());
            child.setAttribute(ENV_VALUE, entry.getValue());
            element.addContent(child);
        }
    }

    @NotNull
    private static String attr(@NotNull Element element, @NotNull String name) {
        return StringUtil.notNullize(element.getAttributeValue(name));
    }
}
