/*
 * Pairs a package name with an optional semantic version; toString renders it as name@version, or
 * name@* when no version is present.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.util.text.SemVer

data class TypeScriptPackageName(val name: String,
                                 val version: SemVer? = null) {
  override fun toString() = "$name@${version?.parsedVersion ?: "*"}"

  companion object {
    fun from(name: String, version: String?) = TypeScriptPackageName(name, SemVer.parseFromText(version))

    fun from(entry: Map.Entry<String, String>) = from(entry.key, entry.value)
  }
}
