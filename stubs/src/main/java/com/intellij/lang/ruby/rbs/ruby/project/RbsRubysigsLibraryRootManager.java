// Stand-in for the host: the RBS plug-in's project service that knows whether the rbs gem is installed in the project's Ruby SDK.
package com.intellij.lang.ruby.rbs.ruby.project;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class RbsRubysigsLibraryRootManager {
  private Project myProject;

  public static @NotNull RbsRubysigsLibraryRootManager getInstance(@NotNull Project project) {
    RbsRubysigsLibraryRootManager manager = new RbsRubysigsLibraryRootManager();
    manager.myProject = project;
    return manager;
  }

  public boolean isRbsGemPresent() {
    org.jetbrains.plugins.ruby.gem.GemManager gems = org.jetbrains.plugins.ruby.gem.GemManager.getInstance();
    return org.jetbrains.plugins.ruby.gem.util.GemSearchUtil.findGem(
      gems.getAllGems(org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil.findRubySdk(myProject), null), "rbs", null) != null;
  }
}
