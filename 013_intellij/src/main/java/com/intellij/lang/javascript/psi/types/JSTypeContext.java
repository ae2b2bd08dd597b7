package com.intellij.lang.javascript.psi.types;

/**
 * Where a named type is looked at: on an instance, on the class itself, on its prototype, or unknown.
 */
public enum JSTypeContext {
  INSTANCE, STATIC, PROTOTYPE, UNKNOWN;

  public static JSTypeContext fromJSContext(JSContext context) {
    return switch (context) {
      case STATIC -> STATIC;
      case INSTANCE -> INSTANCE;
      case UNKNOWN -> UNKNOWN;
    };
  }

  /** The three JS contexts map one to one, declared or not. */
  public static JSTypeContext fromJSContext(JSContext context, boolean isDeclaration) {
    return fromJSContext(context);
  }

  /** Prototype members are seen on instances. */
  public JSContext toJSContext() {
    return switch (this) {
      case STATIC -> JSContext.STATIC;
      case INSTANCE, PROTOTYPE -> JSContext.INSTANCE;
      case UNKNOWN -> JSContext.UNKNOWN;
    };
  }
}
