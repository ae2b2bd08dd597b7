// Stand-in for the host: the Ruby plug-in's call type of a migration column call (t.string, t.integer, ...).
package org.jetbrains.plugins.ruby.rails.codeInsight.callTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallType;

public class RailsActiveRecordAttributeCallType extends RubyCallType {
  public RailsActiveRecordAttributeCallType(@NotNull String commandName) {
    super(commandName, false);
  }
}
