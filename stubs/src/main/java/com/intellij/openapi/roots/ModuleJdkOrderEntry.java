// Stand-in for the host: the dependency of a module on the SDK it names.
package com.intellij.openapi.roots;

public interface ModuleJdkOrderEntry extends JdkOrderEntry {
}
