// Stand-in for the host: the RBS plug-in's project service that knows whether the rbs gem is installed (it is not here).
package com.intellij.lang.ruby.rbs.ruby.project;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class RbsRubysigsLibraryRootManager {
  private static final RbsRubysigsLibraryRootManager ourInstance = new RbsRubysigsLibraryRootManager();

  public static @NotNull RbsRubysigsLibraryRootManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public boolean isRbsGemPresent() {
    return false;
  }
}
