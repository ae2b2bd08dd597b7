/*
 * Widens the resolve scope of RBS files so that their references can reach declarations outside
 * the file's usual scope. For a file inside a module, the extra scope comes from
 * RbsRubysigsLibraryUtil for that module. For a file with no module, the extra scope is the whole
 * project restricted to the RBS language. Each scope is cached on the module or on the PSI file,
 * and the cache is dropped when project roots change.
 */
package com.intellij.lang.ruby.rbs.model.psi

import com.intellij.lang.LanguageMatcher
import com.intellij.lang.ruby.rbs.ruby.project.RbsRubysigsLibraryUtil
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootModificationTracker
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.ResolveScopeEnlarger
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.lang.ruby.rbs.RbsFileType
import com.intellij.lang.ruby.rbs.RbsLanguage

class RbsResolveScopeEnlarger : ResolveScopeEnlarger() {
  override fun getAdditionalResolveScope(file: VirtualFile, project: Project): SearchScope? {
    // Files of any other type get no extra scope.
    if (file.fileType != RbsFileType.INSTANCE) return null

    val module = ModuleUtilCore.findModuleForFile(file, project)
    if (module != null) {
      return cacheScope({ RbsRubysigsLibraryUtil.getRubysigsSearchScope(project, module) }, project, RUBYSIGS_SCOPE_KEY, module)
    } else {
      // A module-less file that has no PSI file falls through to null.
      val psiFile = PsiManager.getInstance(project).findFile(file)
      if (psiFile != null) {
        return cacheScope({
                            PsiSearchScopeUtil.restrictScopeToFileLanguage(project, GlobalSearchScope.allScope(project), LanguageMatcher.match(RbsLanguage.getInstance()))
                          }, project, RBS_SCOPE_KEY, psiFile)
      }
    }

    return null
  }

  private fun cacheScope(scopeSupplier: () -> SearchScope, project: Project, key: Key<CachedValue<SearchScope>>, dataHolder: UserDataHolder): SearchScope {
    return CachedValuesManager.getManager(project).getCachedValue(dataHolder, key, {
      val scope = scopeSupplier()
      // The project-root tracker drops the cached scope whenever roots change, so library changes
      // are picked up.
      val trackers = arrayOf<Any>(ProjectRootModificationTracker.getInstance(project))
      CachedValueProvider.Result.create(scope, *trackers)
    }, false)
  }
}
