package com.intellij.lang.javascript.psi;

/** A with statement: with (object) statement. */
public interface JSWithStatement extends JSStatement {
}
