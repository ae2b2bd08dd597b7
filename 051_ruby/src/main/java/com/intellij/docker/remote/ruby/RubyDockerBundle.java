/*
 * Looks up Ruby-in-Docker messages by key in a resource bundle and fills their placeholders with
 * MessageFormat.
 */
package com.intellij.docker.remote.ruby;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the Ruby in Docker support, from {@code com/intellij/docker/remote/ruby/RubyDockerBundle.properties}.
 */
public final class RubyDockerBundle {
  private static final String BUNDLE = "com.intellij.docker.remote.ruby.RubyDockerBundle";

  private RubyDockerBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    // With no params the pattern is returned unformatted, so a doubled quote such as it''s stays
    // doubled.
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
