package com.intellij.zkm.bytecode;

/**
 * A line that should be a stack-trace frame does not have the frame's form.
 */
class FormatException extends Exception {
  FormatException(String message) {
    super(message);
  }
}
