// Stand-in for the host: the live templates the user has (a template is made for each key asked for here).
package com.intellij.codeInsight.template.impl;

public class TemplateSettings {
  private static final TemplateSettings ourInstance = new TemplateSettings();

  public static TemplateSettings getInstance() {
    return ourInstance;
  }

  public TemplateImpl getTemplate(String key, String group) {
    return new TemplateImpl(key, group);
  }
}
