package com.intellij.lang.typescript.compiler.ui;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The language service options as the settings page holds them: the completion and annotation
 * switches, and the values chosen for the services' own switches.
 */
public interface TypeScriptLanguageServicePanel {
  boolean isUseServiceCompletion();

  boolean isUseServiceAnnotation();

  @NotNull
  Map<TypeScriptServerServiceSettings, Boolean> getAdditionalSettingsValues();
}
