// Stand-in for the host: the Ruby plug-in's model of an Action Cable channel of a Rails application.
package org.jetbrains.plugins.ruby.rails.model;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;

public class RailsChannel {
  /** The channel class of the module with that name; the stand-in host knows no channels. */
  public static @Nullable RailsChannel fromQualifiedName(@Nullable Module module, @Nullable String qualifiedName) {
    return null;
  }

  public @Nullable RClass getRClass() {
    return null;
  }
}
