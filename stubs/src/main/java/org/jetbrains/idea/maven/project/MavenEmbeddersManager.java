// Stand-in for the host: the Maven plug-in's embedders manager.
package org.jetbrains.idea.maven.project;

public class MavenEmbeddersManager {
}
