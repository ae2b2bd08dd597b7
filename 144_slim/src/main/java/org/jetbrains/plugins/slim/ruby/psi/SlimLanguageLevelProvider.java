/*
 * Chooses the Slim language level for a file from the version of the slim gem in the file's
 * module. It falls back to the default level when there is no module, no gem, or a version of 2.0
 * or later.
 */
package org.jetbrains.plugins.slim.ruby.psi;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.text.VersionComparatorUtil;

import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.GemManager;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;
import org.jetbrains.plugins.slim.psi.SlimLanguageLevel;

public class SlimLanguageLevelProvider {

  public static SlimLanguageLevel getSlimLanguageLevel(Project project, VirtualFile virtualFile) {
    Module module;
    // Files with no real location, such as in-memory light files, have no owning module, so the
    // project's Ruby-enabled module is used instead.
    if (virtualFile == null || virtualFile instanceof LightVirtualFile) {
      module = RModuleUtil.getInstance().getModuleWithRubySupport(project);
    } else {
      module = ModuleUtilCore.findModuleForFile(virtualFile, project);
    }
    if (module != null) {
      GemInfo slimGem = GemManager.findGem(module, "slim");
      if (slimGem != null) {
        String version = slimGem.getVersion();
        // A version below 2.0, for example 1.3.9, maps to the 1.3 level; "2.0" itself compares
        // equal and keeps the default.
        if (VersionComparatorUtil.compare(version, "2.0") < 0) {
          return SlimLanguageLevel.SLIM_1_3;
        }
      }
    }
    return SlimLanguageLevel.DEFAULT;
  }
}
