// Stand-in for the host: the Maven plug-in's progress indicator.
package org.jetbrains.idea.maven.utils;

public class MavenProgressIndicator {
}
