/*
 * Looks up Puppet messages by key and formats them with MessageFormat only when parameters are
 * given.
 */
package com.intellij.lang.puppet;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the Puppet support, from {@code com/intellij/lang/puppet/PuppetBundle.properties}.
 */
public final class PuppetBundle {
  private static final String BUNDLE = "com.intellij.lang.puppet.PuppetBundle";

  private PuppetBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    // A key missing from the bundle makes getBundle's lookup throw MissingResourceException rather
    // than return null.
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    // With no parameters the pattern is returned raw, so "it''s" stays doubled. Formatting would
    // turn it into "it's".
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
