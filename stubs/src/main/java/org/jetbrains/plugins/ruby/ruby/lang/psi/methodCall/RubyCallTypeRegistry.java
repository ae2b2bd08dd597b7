// Stand-in for the host: the Ruby plug-in's table of call types by command name.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RubyCallTypeRegistry {
  private final Map<String, RubyCallType> myTypes = new HashMap<>();

  public void registerCallType(@NotNull RubyCallType type) {
    myTypes.put(type.getCommandName(), type);
  }

  public @Nullable RubyCallType getCallType(@NotNull String commandName) {
    return myTypes.get(commandName);
  }
}
