// Stand-in for the host: an empty process listener to override.
package com.intellij.execution.process;

public abstract class ProcessAdapter implements ProcessListener {
}
