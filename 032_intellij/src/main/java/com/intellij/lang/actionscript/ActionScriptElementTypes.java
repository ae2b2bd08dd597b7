package com.intellij.lang.actionscript;

import com.intellij.lang.javascript.JSElementType;

/**
 * Element types of ActionScript nodes. Interface fields are created once, when the interface is
 * initialized; token sets and type checks compare them by identity.
 */
public interface ActionScriptElementTypes {
  /** The type of ActionScript function declarations. */
  JSElementType FUNCTION_DECLARATION = new JSElementType("FUNCTION_DECLARATION");
}
