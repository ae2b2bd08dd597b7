package com.intellij.javascript.testing.vitest.config

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment
import com.intellij.lang.javascript.psi.JSArgumentList
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope

/**
 * Vitest's own config files (vitest.config.* and the vite.config.* that Vitest also reads) and the `test` section
 * of the config object they export.
 */
object VitestConfig {
  private val CONFIG_FILE_BASE_NAMES = listOf("vitest.config", "vite.config")
  private val CONFIG_FILE_EXTENSIONS = listOf("ts", "mts", "cts", "js", "mjs", "cjs")
  private const val TEST_PROPERTY = "test"
  private const val NODE_MODULES = "/node_modules/"

  /** Every name a config file may have, e.g. "vitest.config.ts" or "vite.config.mjs". */
  val CONFIG_FILE_NAMES: List<String> = CONFIG_FILE_BASE_NAMES.flatMap { base -> CONFIG_FILE_EXTENSIONS.map { "$base.$it" } }

  @JvmStatic
  fun isConfigFile(file: PsiFile?): Boolean {
    val name = file?.virtualFile?.name ?: file?.name ?: return false
    return name in CONFIG_FILE_NAMES
  }

  /**
   * Whether the property is the `test` section of the exported config: `export default { test: ... }` or
   * `export default defineConfig({ test: ... })` (any call that takes the object literal as its argument). With
   * [checkConfigFile] the containing file must also be a config file.
   */
  @JvmStatic
  fun isTestProperty(property: JSProperty, checkConfigFile: Boolean): Boolean {
    if (property.name != TEST_PROPERTY) return false
    val objectLiteral = property.parent as? JSObjectLiteralExpression ?: return false
    val exportedObject = when (val parent = objectLiteral.parent) {
      is ES6ExportDefaultAssignment -> true
      is JSArgumentList -> {
        val call = parent.parent as? JSCallExpression
        call != null && call.methodExpression is JSReferenceExpression && call.parent is ES6ExportDefaultAssignment
      }
      else -> false
    }
    return exportedObject && (!checkConfigFile || isConfigFile(property.containingFile))
  }

  /** The config files of the project outside node_modules, in the order of [CONFIG_FILE_NAMES]. */
  @JvmStatic
  fun listPossibleConfigFilesInProject(project: Project): List<VirtualFile> {
    val scope = GlobalSearchScope.projectScope(project)
    return CONFIG_FILE_NAMES
      .flatMap { FilenameIndex.getVirtualFilesByName(project, it, scope) }
      .filter { !it.path.contains(NODE_MODULES) }
  }
}
