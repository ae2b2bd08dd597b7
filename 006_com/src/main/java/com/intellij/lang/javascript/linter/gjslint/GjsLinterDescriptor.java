/*
 * Describes gjslint to the shared JavaScript linter framework through a localized display name and
 * the configuration class to use for it.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.linter.JSLinterDescriptor;

import org.jetbrains.annotations.NotNull;

public class GjsLinterDescriptor extends JSLinterDescriptor {

  @Override
  @NotNull
  public String getDisplayName() {
    // The key is looked up in the JavaScript bundle with no format arguments.
    String displayName = JavaScriptBundle.message("settings.javascript.linters.gjslint.configurable.name", new Object[0]);
    return displayName;
  }

  @Override
  @NotNull
  public Class<GjsLintConfiguration> getConfigurationClass() {
    // Returns the class object itself, not an instance of it.
    return GjsLintConfiguration.class;
  }
}
