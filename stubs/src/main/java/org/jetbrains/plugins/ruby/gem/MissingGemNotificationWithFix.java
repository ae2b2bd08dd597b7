// Stand-in for the host: the Ruby plug-in's check that a gem executable is there, offering to install it (headless: never there).
package org.jetbrains.plugins.ruby.gem;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

public final class MissingGemNotificationWithFix {
  private MissingGemNotificationWithFix() {
  }

  public static void checkGemExecPresenceOrInstall(@NotNull Module module, @NotNull Sdk sdk, @NotNull String gemName,
                                                   @NotNull Consumer<Boolean> onPresent) {
  }
}
