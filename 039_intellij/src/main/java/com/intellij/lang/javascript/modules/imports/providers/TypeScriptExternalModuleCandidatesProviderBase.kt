/*
 * Builds a lazy index of the regular external TypeScript modules visible from the import place,
 * keyed by lowercased module name, and answers candidate lookups and name listings from it. The
 * scope comes from getExternalModulesScope, and getModuleName may rewrite or drop each name. The
 * index is built on the first call to processCandidates or getNames, then shared by later calls on
 * the same instance. Subclasses turn each matched module element into a JSImportCandidate.
 */
package com.intellij.lang.javascript.modules.imports.providers

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.modules.JSImportPlaceInfo
import com.intellij.lang.javascript.modules.imports.JSImportCandidate
import com.intellij.lang.javascript.modules.imports.JSImportCandidatesBase
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.containers.MultiMap
import java.util.Locale
import java.util.function.Predicate

abstract class TypeScriptExternalModuleCandidatesProviderBase(placeInfo: JSImportPlaceInfo) : JSImportCandidatesBase(placeInfo) {
  /**
   * Computed once per provider instance, so overridden scope or name hooks take effect only at
   * first access.
   */
  private val externalModuleNames by lazy { getExternalModuleNameMap() }

  override fun processCandidates(name: String, processor: JSCandidatesProcessor) {
    // Keys are stored lowercased with Locale.ROOT, so the lookup must match, e.g. "Lodash" finds
    // "lodash"; the original name still goes to createImportCandidate.
    val asciiLowerCase = name.lowercase(Locale.ROOT)
    // distinct drops a module element stored more than once under the same key, so it yields one
    // candidate.
    getExternalModulesForName(asciiLowerCase)
      .asSequence()
      .distinct()
      .map { createImportCandidate(name, it) }
      .forEach { processor.processCandidate(it) }
  }

  /**
   * The filter is tested against the lowercased keys, not the spelling the user typed.
   */
  override fun getNames(keyFilter: Predicate<in String>): Set<String> {
    return externalModuleNames
      .keySet()
      .asSequence()
      .filter { keyFilter.test(it) }
      .toSet()
  }

  /**
   * Returning null leaves the module out of the index.
   */
  protected open fun getModuleName(unquotedModuleName: String): String? {
    return unquotedModuleName
  }

  protected open fun getExternalModulesScope(place: PsiElement): GlobalSearchScope {
    return TypeScriptUtil.createScopeWithFilterByNodeModules(place)
  }

  protected abstract fun createImportCandidate(name: String, element: JSElement): JSImportCandidate

  private fun getExternalModulesForName(asciiLowerCase: String): Collection<JSElement> {
    return externalModuleNames.get(asciiLowerCase)
  }

  private fun getExternalModuleNameMap(): MultiMap<String, JSElement> {
    val modules = MultiMap.create<String, JSElement>()
    val context = myPlaceInfo.place
    val regularExternalModules =
      TypeScriptUtil.getAllRegularExternalModules(context.project, getExternalModulesScope(context))
    for (module in regularExternalModules) {
      // Modules without module text get no key and are skipped.
      val externalModuleText = module.externalModuleText ?: continue
      // Strips the surrounding quotes, e.g. "\"fs\"" becomes fs.
      val unquotedModuleText = StringUtil.unquoteString(externalModuleText)
      val moduleName = getModuleName(unquotedModuleText)
      // only names usable as identifiers are offered as candidates
      var nameIdentifier = moduleName?.lowercase(Locale.ROOT)
      // e.g. "my-lib" or "lodash.merge" fail the identifier test and are dropped, while "lodash"
      // is kept.
      if (nameIdentifier != null && !StringUtil.isJavaIdentifier(nameIdentifier)) {
        nameIdentifier = null
      }
      nameIdentifier?.let { modules.putValue(it, module) }
    }
    return modules
  }
}
