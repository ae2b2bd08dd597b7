/*
 * Reads message patterns from a resource bundle on every call and formats them with MessageFormat
 * when parameters are given.
 */
package org.jetbrains.plugins.ruby.cucumber;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the Cucumber for Ruby support, from {@code org/jetbrains/plugins/ruby/cucumber/CucumberRubyBundle.properties}.
 */
public final class CucumberRubyBundle {
  private static final String BUNDLE = "org.jetbrains.plugins.ruby.cucumber.CucumberRubyBundle";

  private CucumberRubyBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    // With no params the pattern is returned unformatted, so its quotes and braces stay as
    // written.
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
