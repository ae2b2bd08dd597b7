package com.intellij.lang.ruby.rbs.psi;

/**
 * PSI of a statement that may also stand in an interface body.
 */
public interface RbsInterfaceStatementElement extends RbsClassStatementElement {
}
