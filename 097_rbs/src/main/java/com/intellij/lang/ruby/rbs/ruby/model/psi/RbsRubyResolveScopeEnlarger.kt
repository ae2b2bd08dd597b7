/*
 * Widens the resolve scope of Ruby files so that RBS signatures can be resolved from them.
 * getAdditionalResolveScope picks one of three scopes. For files under the Ruby stubs root, it
 * uses the SDK's rbs gem directories, or the SDK's rubysigs directory when no such gem exists. For
 * files in a module, it uses that module's rubysigs scope. For any other file, it uses every
 * RBS-language file in the project. Each scope is built lazily through cacheScope and kept on the
 * PSI file or module until project roots change.
 */
package com.intellij.lang.ruby.rbs.ruby.model.psi

import com.intellij.lang.LanguageMatcher
import com.intellij.lang.ruby.rbs.ruby.project.RbsRubysigsLibraryUtil
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootModificationTracker
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.psi.PsiManager
import com.intellij.psi.ResolveScopeEnlarger
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.GlobalSearchScopes
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.lang.ruby.rbs.RbsLanguage
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex
import com.intellij.workspaceModel.ide.impl.legacyBridge.sdk.SdkBridgeImpl
import org.jetbrains.plugins.ruby.gem.util.RubyGemSearchService
import org.jetbrains.plugins.ruby.ruby.lang.RubyFileType
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil

class RbsRubyResolveScopeEnlarger : ResolveScopeEnlarger() {

  private val rubystubsRoot = RubySdkUtil.getRubystubsRoot()

  override fun getAdditionalResolveScope(file: VirtualFile, project: Project): SearchScope? {
    // Only Ruby files are enlarged; every other file type returns null and gets no extra scope.
    if (file.fileType != RubyFileType.RUBY) return null

    // The PSI file is used only as the cache holder for the file-level scopes below.
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    val entityStorage = WorkspaceModel.getInstance(project).currentSnapshot
    // getNioPath can return null, and the == true check then skips the stubs branch.
    val filePath = file.fileSystem.getNioPath(file)

    // For ruby stubs, rbs sigs should be traced through gem deps as well
    if (filePath?.startsWith(rubystubsRoot) == true) {
      // Looks up the workspace file set holding the file with every flag set; without one there is
      // no SDK to search, so no extra scope is given.
      val fileSet = WorkspaceFileIndex.getInstance(project).findFileSet(file, true, true,
                                                                        true, true, true,
                                                                        true, true)
                    ?: return null
      val sdk = SdkBridgeImpl.findSdk(entityStorage, fileSet) ?: return null
      // Each gem named rbs found for the SDK contributes its directory, and an empty list means
      // the gem is absent.
      val rbsRoots = RubyGemSearchService.getInstance().findGems(sdk, "rbs").map { it.file }

      return if (rbsRoots.isNotEmpty()) {
        cacheScope(
          { GlobalSearchScopes.directoriesScope(project, true, *rbsRoots.toTypedArray()) },
          project,
          RBS_ROOTS_RUBY_SCOPE_KEY,
          psiFile)
      } else {
        cacheScope( // if rbs gem was not found, try to find rubysigs
          {
            // If the rubysigs directory is not found in the VFS, the supplier yields null, so null
            // is cached and returned.
            RubySdkUtil.getRubysigsDir(sdk)
              .let { VfsUtil.findFile(it, false) }
              .let { if (it != null) GlobalSearchScopes.directoryScope(project, it, true) else null }
          },
          project,
          RUBYSIGS_SCOPE_RUBY_KEY,
          psiFile)
      }
    }

    val module = ModuleUtilCore.findModuleForFile(file, project)
    // The module scope is cached on the module rather than the file, so every file of one module
    // shares it.
    if (module != null) {
      return cacheScope(
        { RbsRubysigsLibraryUtil.getRubysigsSearchScope(project, module) },
        project,
        RUBYSIGS_SCOPE_RUBY_KEY,
        module)
    }
    // Files outside the stubs root and outside any module can resolve against any RBS-language
    // file in the project.
    return cacheScope(
      {
        PsiSearchScopeUtil.restrictScopeToFileLanguage(
          project,
          GlobalSearchScope.allScope(project),
          LanguageMatcher.match(RbsLanguage.getInstance()))
      },
      project,
      RBS_SCOPE_RUBY_KEY,
      psiFile)
  }

  /**
   * Returns the value cached on dataHolder under key, running scopeSupplier only when nothing is
   * cached or the cached value is out of date.
   */
  private fun cacheScope(scopeSupplier: () -> SearchScope?,
                         project: Project,
                         key: Key<CachedValue<SearchScope>>,
                         dataHolder: UserDataHolder): SearchScope? {
    return CachedValuesManager.getManager(project).getCachedValue(dataHolder, key, {
      // The root modification tracker invalidates the value whenever project roots change, so a
      // later call rebuilds the scope from scratch.
      CachedValueProvider.Result
        .create(scopeSupplier.invoke(), ProjectRootModificationTracker.getInstance(project))
    }, false)
  }
}
