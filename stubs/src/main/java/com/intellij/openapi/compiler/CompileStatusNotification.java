// Stand-in for the host: told when a build ends.
package com.intellij.openapi.compiler;

public interface CompileStatusNotification {
}
