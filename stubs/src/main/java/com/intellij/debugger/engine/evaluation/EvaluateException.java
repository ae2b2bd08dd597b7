// Stand-in for the host: an evaluation in the debugger failed.
package com.intellij.debugger.engine.evaluation;

public class EvaluateException extends Exception {
  public EvaluateException(String message) {
    super(message);
  }
}
