// Stand-in for the host: a process could not be started.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;

public class ProcessNotCreatedException extends ExecutionException {
  public ProcessNotCreatedException(String message) {
    super(message);
  }
}
