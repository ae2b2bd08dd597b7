// Stand-in for the host: the DOM model of a pom.xml.
package org.jetbrains.idea.maven.dom.model;

public interface MavenDomProjectModel {
}
