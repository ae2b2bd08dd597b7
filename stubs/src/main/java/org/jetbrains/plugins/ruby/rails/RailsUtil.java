// Stand-in for the host: the Ruby plug-in's Rails helpers.
package org.jetbrains.plugins.ruby.rails;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RailsUtil {
  /** The script of that name in the Rails application's script folder, when it is there. */
  public static @Nullable String getRailsScriptExecutablePath(@NotNull Module module, @NotNull String scriptName) {
    com.intellij.openapi.vfs.VirtualFile home = org.jetbrains.plugins.ruby.rails.facet.RailsFacetUtil.getRailsAppHomeDir(module);
    com.intellij.openapi.vfs.VirtualFile script = home == null ? null : home.findFileByRelativePath("script/" + scriptName);
    return script == null ? null : script.getPath();
  }

  public static boolean isRails3OrNewerApplication(@Nullable Module module) {
    return false;
  }

  /** Whether the file lies under the Rails application's assets or views; the stand-in host knows no Rails application. */
  public static boolean isAssetsOrViewFile(@NotNull com.intellij.openapi.vfs.VirtualFile file, @NotNull com.intellij.openapi.project.Project project) {
    return false;
  }

  /** Whether the file lies in the app's channel client directory (app/assets/javascripts/channels); the stand-in host knows no Rails application. */
  public static boolean isUnderChannelClientDirectory(@Nullable com.intellij.psi.PsiFile file) {
    return false;
  }
}
