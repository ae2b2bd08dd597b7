// Stand-in for the host: the Ruby plug-in's kind of a method call known by its name (require, attr_reader, ...).
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import org.jetbrains.annotations.NotNull;

/** T: the kind of value the call type evaluates (not used by the stand-in); the members are in RubyCallTypeBase. */
public class RubyCallType<T> extends RubyCallTypeBase {
  public RubyCallType(@NotNull String commandName, boolean indexed) {
    super(commandName, indexed);
  }
}
