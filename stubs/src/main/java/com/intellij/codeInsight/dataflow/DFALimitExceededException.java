// Stand-in for the host: thrown when a data-flow analysis takes more steps than allowed.
package com.intellij.codeInsight.dataflow;

public class DFALimitExceededException extends Exception {
  public DFALimitExceededException(String message) {
    super(message);
  }
}
