// Stand-in for the host: the Ruby plug-in's model of an action (public method) of an Action Cable channel.
package org.jetbrains.plugins.ruby.rails.model;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;

public class RailsChannelAction {
  /** The channel action the method defines; the stand-in host knows no channels. */
  public static @Nullable RailsChannelAction fromMethod(@Nullable RMethod method) {
    return null;
  }

  public @Nullable String getName() {
    return null;
  }
}
