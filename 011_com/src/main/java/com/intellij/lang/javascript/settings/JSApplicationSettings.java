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

  private boolean myTSUnambiguousImportsOnTheFly;

  /** Whether a TypeScript reference with one import candidate is imported as it is typed (off, for every project). */
  public boolean hasTSUnambiguousImportsOnTheFlyEffective(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return myUseTypeScriptAutoImport && myTSUnambiguousImportsOnTheFly;
  }

  private boolean myUseJavaScriptAutoImport;
  private boolean myUseTypeScriptAutoImport;
  private boolean myTSImportCompletion;
  private boolean myShowTSImportPopup;

  /** Whether completion of a JavaScript name adds its import. */
  public boolean isUseJavaScriptAutoImport() {
    return myUseJavaScriptAutoImport;
  }

  public void setUseJavaScriptAutoImport(boolean value) {
    myUseJavaScriptAutoImport = value;
  }

  /** Whether TypeScript names get imports added; the three TypeScript options below apply while it is on. */
  public boolean isUseTypeScriptAutoImport() {
    return myUseTypeScriptAutoImport;
  }

  public void setUseTypeScriptAutoImport(boolean value) {
    myUseTypeScriptAutoImport = value;
  }

  /** Whether completion of a TypeScript name adds its import (one value for every project). */
  public boolean hasTSImportCompletion(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return myTSImportCompletion;
  }

  public void setTSImportCompletion(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, boolean value) {
    myTSImportCompletion = value;
  }

  /** Whether a popup offers the import of an unresolved TypeScript name (one value for every project). */
  public boolean showTSImportPopup(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return myShowTSImportPopup;
  }

  public void setShowTSImportPopup(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, boolean value) {
    myShowTSImportPopup = value;
  }

  /** The stored on-the-fly option that hasTSUnambiguousImportsOnTheFlyEffective answers while TypeScript auto import is on. */
  public boolean hasTSUnambiguousImportsOnTheFly(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return myTSUnambiguousImportsOnTheFly;
  }

  public void setTSAddUnambiguousImportsOnTheFly(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, boolean value) {
    myTSUnambiguousImportsOnTheFly = value;
  }
}
