// Stand-in for the host: a live template (text with variables the user fills in the editor).
package com.intellij.codeInsight.template;

public abstract class Template {
  public abstract void setToReformat(boolean toReformat);

  public abstract void addVariable(String name, Expression defaultValue, boolean isAlwaysStopAt);

  /** A variable computed by the expression, with its own default; the default stands for both here. */
  public void addVariable(String name, Expression expression, Expression defaultValueExpression, boolean isAlwaysStopAt) {
    addVariable(name, defaultValueExpression, isAlwaysStopAt);
  }

  /** A variable given by expression and default texts; nothing is filled in here. */
  public void addVariable(String name, String expression, String defaultValueExpression, boolean isAlwaysStopAt) {
  }
}
