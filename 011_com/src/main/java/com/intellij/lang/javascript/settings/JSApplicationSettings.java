package com.intellij.lang.javascript.settings;

import com.intellij.openapi.application.ApplicationManager;

import org.jetbrains.annotations.NotNull;

/**
 * The JavaScript settings of the whole IDE that the code style defers to when its own option says
 * "global", and the completion options of the completion settings page. Every option starts off.
 */
public class JSApplicationSettings {
  private boolean myMergeImports;
  private boolean myUseAbsoluteConfigPath;
  private boolean myUseNodeModulesResolutionImports;
  private boolean myOnlyTypeBasedCompletion;
  private boolean myOptChainCompletion;
  private boolean myUseOverridesCompletion;
  private boolean myUseVarNamesCompletion;
  private boolean myUseFieldNamesCompletion;
  private boolean myUpdateNamesSettings;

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

  public boolean isOnlyTypeBasedCompletion() {
    return myOnlyTypeBasedCompletion;
  }

  public void setOnlyTypeBasedCompletion(boolean value) {
    myOnlyTypeBasedCompletion = value;
  }

  public boolean isOptChainCompletion() {
    return myOptChainCompletion;
  }

  public void setOptChainCompletion(boolean value) {
    myOptChainCompletion = value;
  }

  public boolean isUseOverridesCompletion() {
    return myUseOverridesCompletion;
  }

  public void setUseOverridesCompletion(boolean value) {
    myUseOverridesCompletion = value;
  }

  public boolean isUseVarNamesCompletion() {
    return myUseVarNamesCompletion;
  }

  public void setUseVarNamesCompletion(boolean value) {
    myUseVarNamesCompletion = value;
  }

  public boolean isUseFieldNamesCompletion() {
    return myUseFieldNamesCompletion;
  }

  public void setUseFieldNamesCompletion(boolean value) {
    myUseFieldNamesCompletion = value;
  }

  public boolean isUpdateNamesSettings() {
    return myUpdateNamesSettings;
  }

  public void setUpdateNamesSettings(boolean value) {
    myUpdateNamesSettings = value;
  }
}
