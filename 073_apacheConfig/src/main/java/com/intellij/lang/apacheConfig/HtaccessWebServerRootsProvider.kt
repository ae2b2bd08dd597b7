/*
 * Maps a requested web server path to the fallback resource that the project's HTACCESS_PATH file
 * declares, looked up through WebServerPathToFileManager. Changes to a file named HTACCESS_PATH
 * clear the cache, and this provider never maps files back to paths.
 */
package com.intellij.lang.apacheConfig

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.builtInWebServer.FileResolver
import org.jetbrains.builtInWebServer.PathInfo
import org.jetbrains.builtInWebServer.PrefixlessWebServerRootsProvider
import org.jetbrains.builtInWebServer.WebServerPathToFileManager

internal class HtaccessWebServerRootsProvider : PrefixlessWebServerRootsProvider() {
  override fun isClearCacheOnFileContentChanged(file: VirtualFile): Boolean {
    return StringUtil.equals(file.nameSequence, HTACCESS_PATH)
  }

  override fun getPathInfo(file: VirtualFile, project: Project): Nothing? = null

  override fun resolve(path: String, project: Project, resolver: FileResolver): PathInfo? {
    // A request for HTACCESS_PATH itself gets no result, so the config file is never resolved
    // through its own fallback.
    if (path == HTACCESS_PATH) {
      return null
    }

    val htaccessFile = WebServerPathToFileManager.getInstance(project).findVirtualFile(HTACCESS_PATH) ?: return null
    // the fallback resource declared in .htaccess is used for paths that cannot be resolved otherwise
    // PSI may only be read inside a read action.
    val fallbackPath = runReadAction { FallbackResourceComputable<String?>(project, htaccessFile).compute() }
    // No fallback, or a fallback equal to the requested path, yields null, so a request for the
    // fallback cannot resolve to itself.
    if (fallbackPath == null || fallbackPath == path) {
      return null
    }
    return WebServerPathToFileManager.getInstance(project).getPathInfo(fallbackPath)
  }
}
