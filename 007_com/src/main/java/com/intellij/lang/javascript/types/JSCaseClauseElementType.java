package com.intellij.lang.javascript.types;

import com.intellij.lang.javascript.JSCompositeElementType;

/**
 * The type of the case clauses of a switch statement; token sets find its instances by this class.
 */
public class JSCaseClauseElementType extends JSCompositeElementType {
  public JSCaseClauseElementType() {
    super("CASE_CLAUSE");
  }
}
