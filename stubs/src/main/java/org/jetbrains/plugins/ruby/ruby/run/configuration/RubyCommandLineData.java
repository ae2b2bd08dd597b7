// Stand-in for the host: a Ruby command line under construction and the data attached to it (Ruby plug-in).
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RubyCommandLineData {
  public static final Key<GeneralCommandLine> COMMAND_LINE_KEY = Key.create("ruby.command.line");
  public static final Key<java.util.Collection<org.jetbrains.plugins.ruby.ruby.run.PortForwarding>> PORT_FORWARDING_KEY =
    Key.create("ruby.port.forwarding");

  private final Map<Key<?>, Object> myUserData = new HashMap<>();

  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(@NotNull Key<T> key) {
    return (T)myUserData.get(key);
  }

  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myUserData.put(key, value);
  }
}
