package com.intellij.lang.ruby.rbs.psi;

/**
 * Kind of a named parameter of a proc or method type: positional or keyword.
 */
public enum RbsParameterType {
  POSITIONAL_PARAMETER,
  KEYWORD_PARAMETER
}
