package com.intellij.lang.javascript.settings;

import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript settings of the whole IDE that the code style defers to when its own option says
 * "global". Every option is off: nothing in the program sets them.
 */
public class JSApplicationSettings {
  private boolean myMergeImports;
  private boolean myUseAbsoluteConfigPath;
  private boolean myUseNodeModulesResolutionImports;

  @NotNull
  public static JSApplicationSettings getInstance() {
    return ApplicationManager.getApplication().getService(JSApplicationSettings.class);
  }

  public boolean isMergeImports() {
    return myMergeImports;
  }

  public boolean isUseAbsoluteConfigPath() {
    return myUseAbsoluteConfigPath;
  }

  public boolean isUseNodeModulesResolutionImports() {
    return myUseNodeModulesResolutionImports;
  }
}
