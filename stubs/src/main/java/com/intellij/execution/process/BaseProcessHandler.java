// Stand-in for the host: the base of the handlers that own a process of their own.
package com.intellij.execution.process;

public abstract class BaseProcessHandler<T extends Process> extends ProcessHandler {
}
