package com.intellij.lang.javascript.psi;

/** A var, let or const statement declaring one or more variables. */
public interface JSVarStatement extends JSStatement, com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner {
  /** The keyword a declaration starts with. */
  enum VarKeyword {
    VAR("var"), LET("let"), CONST("const");

    private final String myText;

    VarKeyword(String text) {
      myText = text;
    }

    public String getText() {
      return myText;
    }
  }

  /** The keyword the statement starts with, or null where it is none of them. */
  @org.jetbrains.annotations.Nullable VarKeyword getVarKeyword();

  JSVariable[] getVariables();

  /** The variables, read without loading the tree where the stub holds them (as {@link #getVariables()}). */
  default JSVariable[] getStubSafeVariables() {
    return getVariables();
  }

  /** The declarations of the statement: its variables, destructuring ones included. */
  default JSInitializerOwner[] getDeclarations() {
    return getVariables();
  }
}
