// Stand-in for the host: the DOM of a Maven plugin's <configuration>.
package org.jetbrains.idea.maven.dom.model;

public interface MavenDomConfiguration {
}
