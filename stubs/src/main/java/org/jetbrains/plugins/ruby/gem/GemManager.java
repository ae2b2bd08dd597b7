// Stand-in for the host: the Ruby plug-in's gems of an SDK (an application service; none here).
package org.jetbrains.plugins.ruby.gem;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public class GemManager {
  public static @NotNull GemManager getInstance() {
    return ApplicationManager.getApplication().getService(GemManager.class);
  }

  public @NotNull Collection<GemInfo> getAllGems(@Nullable Sdk sdk, @Nullable Module module) {
    return Collections.emptyList();
  }

  public void refresh(@Nullable Sdk sdk) {
  }

  /** The module's gem of that name, if the module has it. */
  public static @Nullable GemInfo findGem(@Nullable Module module, @NotNull String gemName) {
    return org.jetbrains.plugins.ruby.gem.util.GemSearchUtil.findGem(getInstance().getAllGems(null, module), gemName, null);
  }
}
