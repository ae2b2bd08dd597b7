/*
 * Tells class variable declarations apart from instance variable declarations.
 */
package com.intellij.lang.ruby.rbs.psi;

public enum RbsVariableType {
  CLASS_VARIABLE,
  INSTANCE_VARIABLE
}
