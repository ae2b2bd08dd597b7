// Stand-in for the host: starts live templates in editors (no editor here: nothing starts).
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Map;

public class TemplateManager {
  private static final TemplateManager ourInstance = new TemplateManager();

  public static TemplateManager getInstance(Project project) {
    return ourInstance;
  }

  public void startTemplate(Editor editor, TemplateImpl template, boolean inSeparateCommand, Map<String, String> predefinedVarValues,
                            Object listener) {
  }

  /** Starts the template in the editor (no editor here: nothing starts). */
  public void startTemplate(Editor editor, Template template) {
  }

  /** A new template of that key and group over the text. */
  public Template createTemplate(String key, String group, String text) {
    return new TemplateImpl(key, text, group);
  }
}
