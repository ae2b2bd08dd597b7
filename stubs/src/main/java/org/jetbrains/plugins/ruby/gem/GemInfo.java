// Stand-in for the host: a gem the Ruby engine found (name and version).
package org.jetbrains.plugins.ruby.gem;

import org.jetbrains.annotations.NotNull;

public interface GemInfo {
  @NotNull String getVersion();

  default @NotNull String getName() {
    return "";
  }
}
