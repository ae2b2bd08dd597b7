// Stand-in for the host: how an application server is started and stopped.
package com.intellij.javaee.run.execution;

public interface ExecutableObjectStartupPolicy {
}
