// Stand-in for the host: the action that starts a live template in an editor (no editor here: nothing starts).
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

public class InvokeTemplateAction {
  private final TemplateImpl myTemplate;

  public InvokeTemplateAction(TemplateImpl template, Editor editor, Project project, Set<VirtualFile> usedVariables) {
    myTemplate = template;
  }

  /** Starts the template; nothing starts here. */
  public void perform() {
  }
}
