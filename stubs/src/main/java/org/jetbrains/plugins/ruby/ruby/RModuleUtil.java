// Stand-in for the host: the Ruby plug-in's lookup of the Ruby SDK of a module or file (none here).
package org.jetbrains.plugins.ruby.ruby;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RModuleUtil {
  private static final RModuleUtil ourInstance = new RModuleUtil();

  public static @NotNull RModuleUtil getInstance() {
    // An application service in the host.
    RModuleUtil service = com.intellij.openapi.application.ApplicationManager.getApplication().getService(RModuleUtil.class);
    return service != null ? service : ourInstance;
  }

  public @Nullable Module getModuleWithRubySupport(@NotNull Project project) {
    return null;
  }

  public @Nullable Sdk findRubySdkForModule(@NotNull Module module) {
    return null;
  }

  public @Nullable Sdk findRubySdkForVirtualFile(@NotNull Project project, @NotNull VirtualFile file) {
    return null;
  }

  public @Nullable Project getProject(@Nullable Module module) {
    return module == null ? null : module.getProject();
  }
}
