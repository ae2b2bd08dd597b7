package com.intellij.lang.javascript.names;

/** The kind of a named entity for which names are suggested. */
public enum JSNamedEntityKind {
  Variable,
  Parameter,
  Field,
  Accessor,
  Function,
  Class,
  Interface,
  Enum
}
