package com.intellij.lang.javascript.frameworks.react;

import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;

/**
 * Whether Emmet abbreviations expand in JSX; on until the user turns it off in the JSX Emmet
 * settings.
 */
public class JSXEmmetOptions {
  private boolean myEmmetEnabled = true;

  public static @NotNull JSXEmmetOptions getInstance() {
    return ApplicationManager.getApplication().getService(JSXEmmetOptions.class);
  }

  public boolean isEmmetEnabled() {
    return myEmmetEnabled;
  }

  public void setEmmetEnabled(boolean emmetEnabled) {
    myEmmetEnabled = emmetEnabled;
  }
}
