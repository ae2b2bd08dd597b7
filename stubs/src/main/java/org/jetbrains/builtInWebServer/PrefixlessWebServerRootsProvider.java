// Stand-in for the host: a roots provider of the built-in web server whose paths carry no project prefix.
package org.jetbrains.builtInWebServer;

public abstract class PrefixlessWebServerRootsProvider extends WebServerRootsProvider {
}
