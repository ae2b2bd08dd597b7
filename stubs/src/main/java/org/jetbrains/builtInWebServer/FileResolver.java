// Stand-in for the host: the built-in web server's file resolver handed to roots providers.
package org.jetbrains.builtInWebServer;

public interface FileResolver {
}
