// Stand-in for the host: the Ruby plug-in's general utilities.
package org.jetbrains.plugins.ruby.ruby;

import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.util.Map;

public final class RubyUtil {
  /** The YAML document of the stream, if it is a mapping; broken YAML throws SnakeYAML's YAMLException. */
  public static @Nullable Map loadYaml(InputStream inputStream) {
    Object document = new org.yaml.snakeyaml.Yaml().load(inputStream);
    return document instanceof Map ? (Map)document : null;
  }

  /** The full path of a helper script shipped with the Ruby plug-in (under the plug-in's helpers directory here). */
  public static @Nullable String getScriptFullPath(@org.jetbrains.annotations.NotNull String relativePath) {
    return new java.io.File(com.intellij.openapi.application.PathManager.getSystemPath(), "ruby-helpers/" + relativePath).getPath();
  }

  /** The folders holding the helper scripts: the plug-in's helpers directory. */
  public static @org.jetbrains.annotations.NotNull java.util.Set<String> getScriptBasePaths() {
    return java.util.Set.of(new java.io.File(com.intellij.openapi.application.PathManager.getSystemPath(), "ruby-helpers").getPath());
  }

  /** The interpreter options that make the standard output and error unbuffered (none here). */
  public static final String[] SYNC_IO_ARGUMENTS = {};
}
