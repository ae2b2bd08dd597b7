// Stand-in for the host: whether an SDK runs under RVM, and where RVM lives.
package org.jetbrains.plugins.ruby.version.management.rvm;

import org.jetbrains.annotations.NotNull;

public interface RvmSettings {
  boolean isRvmSupportEnabled();

  @NotNull String getRvmHomePath();
}
