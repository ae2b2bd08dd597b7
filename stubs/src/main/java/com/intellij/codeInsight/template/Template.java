// Stand-in for the host: a live template (text with variables the user fills in the editor).
package com.intellij.codeInsight.template;

public abstract class Template {
  public abstract void setToReformat(boolean toReformat);

  public abstract void addVariable(String name, Expression defaultValue, boolean isAlwaysStopAt);
}
