package com.intellij.lang.javascript.editor;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

/** The JavaScript editor options of the IDE (smart keys and copy-paste), one set for the application. */
public class JSEditorOptions {
  /** Escape text pasted into a string literal, and unescape text copied out of one. */
  public boolean ESCAPE_PASTED_TEXT = true;
  /** Turn HTML pasted into JSX into JSX (class to className, and so on). */
  public boolean CONVERT_HTML_TO_JSX = true;
  /** Typing $ in a template string starts an interpolation ${}. */
  public boolean START_STRING_INTERPOLATION_ON_TYPING = true;
  /** Typing ${ in a plain string turns it into a template string. */
  public boolean AUTOMATICALLY_REPLACE_WITH_TEMPLATE_STRING_ON_TYPING = true;

  public static @NotNull JSEditorOptions getInstance() {
    return ApplicationManager.getApplication().getService(JSEditorOptions.class);
  }
}
