// Stand-in for the host: starts a local server through scripts.
package com.intellij.javaee.run.localRun;

public interface ExecutableObjectStartupPolicy extends com.intellij.javaee.run.execution.ExecutableObjectStartupPolicy {
}
