// Stand-in for the host: a change of the project's roots.
package com.intellij.openapi.roots;

public class ModuleRootEvent {
}
