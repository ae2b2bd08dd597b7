// Stand-in for the host: the mark of exceptions that steer control flow (such as cancellation) and are rethrown, never logged.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
