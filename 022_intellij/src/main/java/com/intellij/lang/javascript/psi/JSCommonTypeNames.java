package com.intellij.lang.javascript.psi;

/** Names of types that the language itself defines. */
public final class JSCommonTypeNames {
  private JSCommonTypeNames() {
  }

  /** The results of the typeof operator. */
  public static final String[] TYPEOF_VALUES = {"string", "number", "bigint", "boolean", "symbol", "undefined", "object", "function"};

  /** The types of the require functions of Node.js typings. */
  public static final java.util.Set<String> NODE_REQUIRE_FUNCTIONS = java.util.Set.of("NodeRequire", "NodeRequireFunction");

  /** The typed array classes of the language. */
  public static final java.util.Set<String> TYPED_ARRAY_NAMES = java.util.Set.of(
    "Int8Array", "Uint8Array", "Uint8ClampedArray", "Int16Array", "Uint16Array", "Int32Array", "Uint32Array",
    "Float32Array", "Float64Array", "BigInt64Array", "BigUint64Array");

  /** The types keyof gives for an unconstrained key: property names may be strings, numbers or symbols. */
  public static final java.util.List<String> KEYOF_TYPES = java.util.List.of("string", "number", "symbol");

  /** Classes with a length and numeric indexes, so that they fit ArrayLike by name. */
  public static final java.util.Set<String> ARRAY_LIKE_CLASSES = java.util.Set.of(
    "Array", "ReadonlyArray", "IArguments",
    "Int8Array", "Uint8Array", "Uint8ClampedArray", "Int16Array", "Uint16Array", "Int32Array", "Uint32Array",
    "Float32Array", "Float64Array", "BigInt64Array", "BigUint64Array");

  /** Names of the class of functions. */
  public static final java.util.Set<String> FUNCTION_CLASS_NAMES = java.util.Set.of("Function");

  /** The types every script sees without a declaration: the built-in classes and primitive names of the language and its ActionScript dialect. */
  public static final String[] ALL = {"*", "Object", "String", "Number", "int", "uint", "Boolean", "Array", "Function", "Class", "Date",
    "RegExp", "Error", "XML", "XMLList", "void", "null", "undefined", "any", "string", "number", "boolean"};
}
