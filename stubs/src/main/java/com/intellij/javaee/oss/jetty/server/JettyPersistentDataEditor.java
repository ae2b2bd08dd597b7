// Stand-in for the host: the editor of a Jetty installation's settings.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.appServerIntegrations.ApplicationServerPersistentDataEditor;

public class JettyPersistentDataEditor extends ApplicationServerPersistentDataEditor {
}
