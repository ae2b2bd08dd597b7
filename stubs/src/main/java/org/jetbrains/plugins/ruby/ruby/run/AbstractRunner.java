// Stand-in for the host: the Ruby plug-in's base of runners that start Ruby processes for a module.
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRunner {
  private final Module myModule;

  protected AbstractRunner(@Nullable Module module) {
    myModule = module;
  }
}
