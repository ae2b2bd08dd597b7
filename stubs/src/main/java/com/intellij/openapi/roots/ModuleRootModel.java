// Stand-in for the host: a module's roots as a model (no roots here).
package com.intellij.openapi.roots;

public interface ModuleRootModel {
}
