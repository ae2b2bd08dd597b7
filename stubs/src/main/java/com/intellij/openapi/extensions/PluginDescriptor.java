// Stand-in for the host: the plug-in an extension comes from.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
}
