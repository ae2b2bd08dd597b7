// Stand-in for the host: the editor of an application server's saved settings.
package com.intellij.javaee.appServerIntegrations;

public class ApplicationServerPersistentDataEditor {
}
