package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.util.text.SemVer
import com.intellij.webSymbols.webTypes.json.WebTypes
import java.util.concurrent.ConcurrentHashMap

/**
 * Web-types published on npm for packages that do not ship their own. Only definitions already
 * loaded are served: nothing is fetched from the registry here.
 */
internal object WebTypesNpmLoader {

  private val loaded: MutableMap<String, List<WebTypes>> = ConcurrentHashMap()

  /** The packages with npm-published web-types. */
  val webTypesEnabledPackages: Set<String>
    get() = loaded.keys

  /**
   * The loaded web-types of the package: for a known version the one written for that version (or
   * one without a version), otherwise the last loaded.
   */
  fun forPackage(packageName: String, packageVersion: SemVer?): WebTypes? {
    val candidates = loaded[packageName] ?: return null
    if (packageVersion == null) return candidates.lastOrNull()
    return candidates.lastOrNull { it.version == packageVersion.rawVersion }
           ?: candidates.lastOrNull { it.version == null }
  }
}
