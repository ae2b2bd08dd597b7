// Stand-in for the host: the type of a module in the build-process model.
package org.jetbrains.jps.model.module;

public interface JpsModuleType<P> {
}
