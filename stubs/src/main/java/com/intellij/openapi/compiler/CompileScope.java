// Stand-in for the host: what a build compiles.
package com.intellij.openapi.compiler;

public interface CompileScope {
}
