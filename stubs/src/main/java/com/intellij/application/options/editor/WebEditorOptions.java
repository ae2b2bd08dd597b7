// Stand-in for the host: the editor settings of web languages, at their defaults.
package com.intellij.application.options.editor;

public class WebEditorOptions {
  private static final WebEditorOptions INSTANCE = new WebEditorOptions();

  public static WebEditorOptions getInstance() {
    return INSTANCE;
  }

  public boolean isAutomaticallyInsertClosingTag() {
    return true;
  }
}
