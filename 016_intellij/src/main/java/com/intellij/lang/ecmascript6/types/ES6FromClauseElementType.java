package com.intellij.lang.ecmascript6.types;

import com.intellij.lang.javascript.JSElementType;

/** The type of from clauses of imports and exports; token sets and checks find its instances by identity or by this class. */
public class ES6FromClauseElementType extends JSElementType {
  public ES6FromClauseElementType() {
    super("FROM_CLAUSE");
  }
}
