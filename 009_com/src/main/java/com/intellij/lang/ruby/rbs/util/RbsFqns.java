/*
 * Holds one shared Fqn constant per core Ruby class that the RBS support refers to, each made once
 * by Fqn.of from the class's unqualified name, so callers reuse these values rather than building
 * the names again.
 */
package com.intellij.lang.ruby.rbs.util;

/**
 * Names of the core classes the RBS support refers to.
 */
public final class RbsFqns {
  public static final Fqn ARRAY_FQN = Fqn.of("Array");
  public static final Fqn BASIC_OBJECT_FQN = Fqn.of("BasicObject");
  public static final Fqn CLASS_FQN = Fqn.of("Class");
  public static final Fqn FALSE_CLASS_FQN = Fqn.of("FalseClass");
  public static final Fqn HASH_FQN = Fqn.of("Hash");
  public static final Fqn INTEGER_FQN = Fqn.of("Integer");
  public static final Fqn MODULE_FQN = Fqn.of("Module");
  public static final Fqn NIL_CLASS_FQN = Fqn.of("NilClass");
  public static final Fqn OBJECT_FQN = Fqn.of("Object");
  public static final Fqn STRING_FQN = Fqn.of("String");
  public static final Fqn SYMBOL_FQN = Fqn.of("Symbol");
  public static final Fqn TRUE_CLASS_FQN = Fqn.of("TrueClass");

  /**
   * The private constructor keeps the holder from being instantiated, so only its static fields
   * are used.
   */
  private RbsFqns() {}
}
