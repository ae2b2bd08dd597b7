// Stand-in for the host: the call type of alias_method-like calls.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import org.jetbrains.annotations.NotNull;

public class RubyAliasCallType extends RubyCallType {
  public RubyAliasCallType(@NotNull String commandName) {
    super(commandName, false);
  }
}
