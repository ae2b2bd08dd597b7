// Stand-in for the host: a live template (text with variables the user fills in the editor).
package com.intellij.codeInsight.template;

public abstract class Template {
  public abstract void setToReformat(boolean toReformat);

  public abstract void addVariable(String name, Expression defaultValue, boolean isAlwaysStopAt);

  /** A variable computed by the expression, with its own default; the default stands for both here. */
  public void addVariable(String name, Expression expression, Expression defaultValueExpression, boolean isAlwaysStopAt) {
    addVariable(name, defaultValueExpression, isAlwaysStopAt);
  }

  /** Appends plain text to the template (nothing is kept here). */
  public void addTextSegment(String text) {
  }

  /** Marks where the selection starts when the template finishes (nothing is kept here). */
  public void addSelectionStartVariable() {
  }

  /** Marks where the selection ends when the template finishes (nothing is kept here). */
  public void addSelectionEndVariable() {
  }

  /** Marks where the caret goes when the template finishes (nothing is kept here). */
  public void addEndVariable() {
  }

  /** A variable given by expression and default texts; nothing is filled in here. */
  public void addVariable(String name, String expression, String defaultValueExpression, boolean isAlwaysStopAt) {
  }
}
