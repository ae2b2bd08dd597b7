/*
 * Tells the IDE which directories to exclude as webpack build output. If the config names an
 * output path, that path joined with the directory part of the output filename is excluded.
 * Otherwise, each webpack package found in the content roots at version 4 or later contributes the
 * dist directory under its module's grandparent directory.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.javascript.nodejs.CompletionModuleInfo
import com.intellij.javascript.nodejs.NodeModuleSearchUtil
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.text.SemVer

class WebPackExcludePolicy(private val project: Project): DirectoryIndexExcludePolicy {
  /**
   * Lowest version for which a default dist directory is assumed.
   */
  val four = SemVer("4", 4, 0, 0);

  override fun getExcludeUrlsForProject(): Array<String> {
    val config = WebPackConfigManager.getInstance(project).config()
    val path = config.output.path
    val filename = config.output.filename
    if(path == null) {
      val webpacks = ArrayList<CompletionModuleInfo>()
      NodeModuleSearchUtil.findModulesByNameInContentRoots(webpacks, "webpack", project, false, null)
      val excluded = ArrayList<String>()
      for(i in webpacks) {
        val webpack = NodePackage(i.absolutePath!!)
        // we can assume webpack 4 builds to dist dir by default.
        if(webpack.version.let { it != null && four <= it }) {
          i.virtualFile?.parent?.parent?.findChild("dist")?.let { excluded.add(it.url) }
        }
      }
      return excluded.toTypedArray()
    }
    // Example: filename "js/[name].js" gives slash 2 and filepath "js". A filename of "bundle.js",
    // a null filename, or one whose only slash is at index 0 gives an empty filepath, so only path
    // itself is excluded.
    val slash = filename?.lastIndexOf('/') ?: -1
    val filepath = if (slash > 0) filename!!.subSequence(0, slash) else ""
    // a placeholder such as [name] in the directory part leaves no fixed output directory
    if (filepath.contains("[")) {
      return emptyArray()
    }
    // With an empty filepath, the URL ends in the slash from "$path/".
    val s = VfsUtil.pathToUrl("$path/$filepath")
    return arrayOf(s)
  }
}
