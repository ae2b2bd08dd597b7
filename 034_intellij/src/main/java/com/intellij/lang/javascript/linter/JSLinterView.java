package com.intellij.lang.javascript.linter;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A linter's settings page body, shown by UntypedJSLinterConfigurable.
 */
public abstract class JSLinterView {
  @NotNull
  public abstract JComponent getComponent();

  /** Releases what the view holds once its page is closed; the default holds nothing. */
  public void disposeResources() {
  }
}
