// Stand-in for the host: the type of a library in the build-process model.
package org.jetbrains.jps.model.library;

public interface JpsLibraryType<P> {
}
