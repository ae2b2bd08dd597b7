/*
 * Registers the gulp run configuration type with the id "js.build_tools.gulp", the display name
 * "Gulp.js" and an icon loaded lazily on first use. New gulp configurations start from the
 * template that createTemplateConfiguration returns. getInstance looks up the type the platform
 * registered, and getFactory returns that same object because a simple type is its own factory.
 * Implementing DumbAware keeps the type available while indexes are being built.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The gulp run configuration type; it is its own single factory.
 */
public final class GulpConfigurationType extends SimpleConfigurationType implements DumbAware {
  public GulpConfigurationType() {
    super("js.build_tools.gulp", "Gulp.js", null, NotNullLazyValue.createValue(() -> JavaScriptLanguageIcons.BuildTools.Gulp16));
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new GulpRunConfiguration(project, this, "Gulp.js");
  }

  @NotNull
  public static GulpConfigurationType getInstance() {
    // This returns the registered instance. A type made with the constructor would be a separate
    // object that the run manager doesn't know.
    return ConfigurationTypeUtil.findConfigurationType(GulpConfigurationType.class);
  }

  /** The factory of gulp run configurations: the type itself. */
  @NotNull
  public static GulpConfigurationType getFactory() {
    return getInstance();
  }
}
