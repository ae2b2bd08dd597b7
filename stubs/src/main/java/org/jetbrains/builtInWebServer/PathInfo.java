// Stand-in for the host: a file of the built-in web server found for a request path.
package org.jetbrains.builtInWebServer;

public class PathInfo {
}
