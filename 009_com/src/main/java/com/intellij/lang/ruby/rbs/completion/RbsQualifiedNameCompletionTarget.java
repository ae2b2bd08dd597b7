package com.intellij.lang.ruby.rbs.completion;

/**
 * Kinds of names a qualified-name reference may be completed with.
 */
public enum RbsQualifiedNameCompletionTarget {
  CLASS,
  MODULE,
  INTERFACE,
  TYPE_ALIAS,
  CONTAINER_TYPE_VARIABLE,
  METHOD_TYPE_VARIABLE,
  TYPE_ALIAS_TYPE_VARIABLE
}
