// Stand-in for the host: the call type of private/protected/public calls.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import org.jetbrains.annotations.NotNull;

public class RubyVisibilityCallType extends RubyCallType {
  public RubyVisibilityCallType(@NotNull String commandName) {
    super(commandName, false);
  }
}
