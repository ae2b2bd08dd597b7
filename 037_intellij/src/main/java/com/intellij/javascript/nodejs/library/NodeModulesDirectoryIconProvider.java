/*
 * Gives excluded node_modules directories the ordinary closed-folder icon when their library has
 * mappings, instead of the excluded look. getIcon handles only excluded PSI directories and passes
 * them to shouldShowNotExcludedIcon. That method accepts either such a node_modules dir itself, or
 * a scope dir inside one whose name the owning package.json lists as a dependency scope.
 * isNodeModulesDirWithMappings combines the directory-name test with the project's
 * NodeModulesDirectoryManager state.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.ide.IconProvider;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class NodeModulesDirectoryIconProvider extends IconProvider implements DumbAware {

  @Override
  public Icon getIcon(@NotNull PsiElement element, int flags) {
    if (element instanceof PsiDirectory) {
      PsiDirectory psiDirectory = (PsiDirectory) element;
      Project project = psiDirectory.getProject();
      VirtualFile dir = psiDirectory.getVirtualFile();
      boolean excluded = ProjectFileIndex.getInstance(project).isExcluded(dir);

      if (excluded && dir.isDirectory() && shouldShowNotExcludedIcon(project, dir)) {
        return PlatformIcons.DIRECTORY_CLOSED_ICON;
      }
    }
    // Returning null leaves the icon to other providers, so non-directories and directories not
    // matched above keep their usual icon.
    return null;
  }

  private static boolean shouldShowNotExcludedIcon(@NotNull Project project, @NotNull VirtualFile dir) {
    if (isNodeModulesDirWithMappings(project, dir)) {
      return true;
    }
    if (NodeModuleSearchUtil.isScopeDir(dir)) {
      VirtualFile nodeModulesDir = dir.getParent();

      if (isNodeModulesDirWithMappings(project, nodeModulesDir)) {
        VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);

        if (packageJson != null) {
          PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);

          // The scope dir's own name, such as "@types", is what is looked up among the
          // package.json dependency scopes.
          if (data.containsDependencyWithScope(dir.getName())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean isNodeModulesDirWithMappings(@NotNull Project project, @NotNull VirtualFile nodeModulesDir) {
    // The static name check runs first, so the project's manager is consulted only for dirs that
    // pass it.
    return NodeModulesDirectoryManager.isNodeModulesDir(nodeModulesDir) &&
           NodeModulesDirectoryManager.getInstance(project).isNodeModulesLibraryDirWithMappings(nodeModulesDir);
  }
}
