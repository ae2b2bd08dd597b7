// Stand-in for the host: the external build system a project model element comes from.
package com.intellij.openapi.roots;

public interface ProjectModelExternalSource {
}
