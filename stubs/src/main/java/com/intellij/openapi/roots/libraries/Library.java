// Stand-in for the host: a library.
package com.intellij.openapi.roots.libraries;

public interface Library {
}
