// Stand-in for the host: the content of a Rails generator dialog (Ruby plug-in).
package org.jetbrains.plugins.ruby.rails.actions.generators;

import org.jetbrains.annotations.NotNull;

public interface GeneratorPanel {
  /** The options the generator runs with, as chosen in the panel. */
  @NotNull String getGeneratorArgs();
}
