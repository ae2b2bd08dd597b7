// Stand-in for the host: the Ruby plug-in's handler of Ruby processes.
package org.jetbrains.plugins.ruby.ruby.run;

import org.jetbrains.annotations.NotNull;

import java.nio.charset.Charset;

public class RubyProcessHandler {
  public static @NotNull Charset getOutputEncoding() {
    return Charset.defaultCharset();
  }
}
