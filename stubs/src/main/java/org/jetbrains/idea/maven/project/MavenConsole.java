// Stand-in for the host: the Maven plug-in's console.
package org.jetbrains.idea.maven.project;

public abstract class MavenConsole {
}
