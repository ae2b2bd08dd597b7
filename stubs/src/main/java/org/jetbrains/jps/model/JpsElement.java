// Stand-in for the host: an element of the build-process project model.
package org.jetbrains.jps.model;

public interface JpsElement {
}
