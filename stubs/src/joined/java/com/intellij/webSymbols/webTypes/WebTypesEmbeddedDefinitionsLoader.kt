// Stand-in for the host: web-types that plug-ins ship for packages that do not ship their own.
package com.intellij.webSymbols.webTypes

import com.intellij.model.Pointer
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.util.text.SemVer
import com.intellij.webSymbols.webTypes.json.WebTypes
import java.util.Collections
import java.util.WeakHashMap

object WebTypesEmbeddedDefinitionsLoader {

  private val defaultScopes: MutableMap<Project, WebTypesSymbolsScopeBase> = Collections.synchronizedMap(WeakHashMap())

  /** The scope used where no package.json applies: the embedded definitions alone (none in the stand-in host). */
  @JvmStatic
  fun getDefaultWebTypesScope(project: Project): WebTypesSymbolsScopeBase =
    defaultScopes.getOrPut(project) { DefaultScope() }

  /** The stand-in host carries no plug-in with embedded web-types. */
  @JvmStatic
  fun getWebTypesEnabledPackages(project: Project): Set<String> = emptySet()

  @JvmStatic
  fun getPackagesEnabledByDefault(project: Project): Set<String> = emptySet()

  @JvmStatic
  fun forPackage(project: Project, packageName: String, packageVersion: SemVer?): Pair<PluginDescriptor, WebTypes>? = null

  private class DefaultScope : WebTypesSymbolsScopeBase() {
    override fun createPointer(): Pointer<DefaultScope> = Pointer.hardPointer(this)
  }
}
