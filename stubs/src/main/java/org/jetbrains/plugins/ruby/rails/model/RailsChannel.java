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

  /** The channel the class defines; the stand-in host knows no channels. */
  public static @Nullable RailsChannel fromClass(@Nullable RClass rClass) {
    return null;
  }

  /** The channel defined in the file; the stand-in host knows no channels. */
  public static @Nullable RailsChannel fromFile(@Nullable com.intellij.psi.PsiFile file) {
    return null;
  }

  public @Nullable String getName() {
    return null;
  }

  /** The URL where the channel's client file is expected. */
  public @Nullable String getClientFileUrl() {
    return null;
  }

  public @Nullable RailsApp getApp() {
    return null;
  }
}
