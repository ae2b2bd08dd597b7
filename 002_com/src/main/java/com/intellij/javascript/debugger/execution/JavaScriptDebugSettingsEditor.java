package com.intellij.javascript.debugger.execution;

import com.intellij.ide.browsers.BrowserSelector;
import com.intellij.ide.browsers.WebBrowserManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of a JavaScript debug run configuration.
 */
public final class JavaScriptDebugSettingsEditor {
  private JavaScriptDebugSettingsEditor() {
  }

  /** Selects the configured browser with this id; nothing is selected when none has it. */
  public static void resetBrowserSelectorFromId(@NotNull BrowserSelector browserSelector, @Nullable String browserId) {
    browserSelector.setSelected(WebBrowserManager.getInstance().findBrowserById(browserId));
  }
}
