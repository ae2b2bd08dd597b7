package com.intellij.lang.javascript.psi;

/** A block of statements in braces. */
public interface JSBlockStatement extends JSStatement {
  JSStatement[] getStatements();
}
