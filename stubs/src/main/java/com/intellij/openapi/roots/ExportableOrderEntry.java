// Stand-in for the host: a dependency of a module with a scope.
package com.intellij.openapi.roots;

public interface ExportableOrderEntry extends OrderEntry {
  DependencyScope getScope();
}
