// Stand-in for the host: the Ruby plug-in's action that runs the Rails channel generator.
package org.jetbrains.plugins.ruby.rails.actions.generators.actions.special;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateChannelAction {
  public GenerateChannelAction(@NotNull String generatorName, @Nullable String arguments) {
  }

  /** Shows the generator dialog for the module; the stand-in host runs no generators. */
  public void invokeDialog(@NotNull Module module, @Nullable VirtualFile directory) {
  }
}
