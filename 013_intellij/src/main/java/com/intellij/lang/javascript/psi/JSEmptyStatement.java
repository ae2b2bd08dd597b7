package com.intellij.lang.javascript.psi;

/** The empty statement: a lone {@code ;}. */
public interface JSEmptyStatement extends JSStatement {
}
