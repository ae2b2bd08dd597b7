// Stand-in for the host: the Ruby plug-in's general utilities.
package org.jetbrains.plugins.ruby.ruby;

import org.jetbrains.annotations.Nullable;

import java.io.InputStream;
import java.util.Map;

public final class RubyUtil {
  public static @Nullable Map loadYaml(InputStream inputStream) {
    return null;
  }
}
