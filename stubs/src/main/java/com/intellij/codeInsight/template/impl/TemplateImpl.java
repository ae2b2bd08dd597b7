// Stand-in for the host: a live template.
package com.intellij.codeInsight.template.impl;

public class TemplateImpl extends com.intellij.codeInsight.template.Template {
  private final String myKey;
  private final String myGroup;
  private boolean myToReformat;
  private boolean myToIndent;

  public TemplateImpl(String key, String group) {
    myKey = key;
    myGroup = group;
  }

  /**
   * This stub ignores the template text, while the real template keeps it as its content.
   */
  public TemplateImpl(String key, String string, String group) {
    this(key, group);
  }

  public String getKey() {
    return myKey;
  }

  @Override
  public void setToReformat(boolean toReformat) {
    myToReformat = toReformat;
  }

  public void setToIndent(boolean toIndent) {
    myToIndent = toIndent;
  }

  public void addTextSegment(String text) {
  }

  @Override
  public void addVariable(String name, com.intellij.codeInsight.template.Expression defaultValue, boolean isAlwaysStopAt) {
  }
}
