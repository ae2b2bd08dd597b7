// Stand-in for the host: where semantic providers are registered for PSI patterns.
package com.intellij.semantic;

public interface SemRegistrar {
}
