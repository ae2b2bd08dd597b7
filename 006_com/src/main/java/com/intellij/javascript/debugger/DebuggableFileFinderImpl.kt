/*
 * Maps between debugger URLs and IDE files for one requestor URL. Given a URL, it finds a
 * VirtualFile or Navigatable; given a file, it lists the remote URLs the file may be served at.
 * Each lookup handles local file system URLs directly, then asks registered FileUrlMapper
 * extensions in order and keeps the first non-null answer. As a last step it falls back to the
 * built-in web server when the URL authority matches the requestor's. Scheme and authority come
 * only from a non-local requestor and stay null otherwise, which switches off the web-server
 * fallback.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls
import com.jetbrains.javascript.debugger.FileUrlMapper
import org.jetbrains.builtInWebServer.WebServerPathToFileManager
import org.jetbrains.io.LocalFileFinder

open class DebuggableFileFinderImpl(private val project: Project, private val requestor: Url?) : DebuggableFileFinder {
  /**
   * Scheme and authority are both set or both null, so code that checks authority can rely on
   * scheme as well.
   */
  private val scheme: String?
  internal val authority: String?

  private val lazyFileUrlMappers: Lazy<Array<FileUrlMapper>?> = lazy { computeFileUrlMappers() }
  private val fileUrlMappers: Array<FileUrlMapper>?
    get() = lazyFileUrlMappers.value

  init {
    if (requestor != null && requestor.isInLocalFileSystem) {
      scheme = null
      authority = null
    }
    else if (requestor == null) {
      scheme = null
      authority = null
    }
    else {
      scheme = requestor.scheme
      authority = requestor.authority
    }
  }

  /**
   * Returns null rather than an empty array, so callers need only a null check; subclasses may
   * supply their own mappers.
   */
  protected open fun computeFileUrlMappers(): Array<FileUrlMapper>? {
    if (requestor != null && requestor.isInLocalFileSystem) {
      return null
    }

    var mappers: Array<FileUrlMapper>? = FileUrlMapper.EP_NAME.extensions
    if (mappers!!.isEmpty()) {
      mappers = null
    }
    return mappers
  }

  fun isDebuggable(file: VirtualFile, project: Project): Boolean {
    // a file not served by the built-in web server is debuggable only if some mapper knows a remote URL for it
    return (authority == null || WebServerPathToFileManager.getInstance(project).getPath(file) != null) ||
           !findRemoteUrlByExtensionMappers(file).isEmpty()
  }

  /**
   * Collects URLs from every mapper, not just the first, and creates the list only once some
   * mapper returns URLs.
   */
  private fun findRemoteUrlByExtensionMappers(file: VirtualFile): List<Url> {
    var result: MutableList<Url>? = null
    for (mapper in fileUrlMappers ?: return emptyList()) {
      val urls = mapper.getUrls(file, project, authority)
      if (!urls.isEmpty()) {
        if (result == null) {
          result = SmartList()
        }
        result.addAll(urls)
      }
    }
    return if (result == null) emptyList() else result
  }

  override fun findNavigatable(url: Url, project: Project): Navigatable? {
    if (url.isInLocalFileSystem) {
      val vFile = LocalFileFinder.findFile(url.path)
      return JsFileUtil.createNavigatable(project, vFile)
    }

    val mappers = fileUrlMappers
    if (mappers != null) {
      // The sequence is lazy, so mappers after the first non-null navigatable are never asked.
      val navigatable = mappers.asSequence().map { it.getNavigatable(url, project, requestor) }.filterIsInstance<Navigatable>().firstOrNull()
      if (navigatable != null) {
        return navigatable
      }
    }

    return JsFileUtil.createNavigatable(project, findFileByAuthority(url, project))
  }

  override fun findFile(url: Url, project: Project): VirtualFile? {
    if (url.isInLocalFileSystem) {
      val path = url.path
      // A local path on a missing Windows drive gives null without touching the file system.
      if (LocalFileFinder.windowsDriveExists(path)) {
        val localFileSystem = LocalFileSystem.getInstance()
        var file = localFileSystem.findFileByPath(path)
        if (file == null) {
          // The refresh finds files created since the last virtual file system scan.
          file = localFileSystem.refreshAndFindFileByPath(path)
        }
        return file
      }
      return null
    }

    val mappers = fileUrlMappers
    if (mappers != null) {
      val file = mappers.asSequence().map { it.getFile(url, project, requestor) }.filterIsInstance<VirtualFile>().firstOrNull()
      if (file != null) {
        return file
      }
    }

    return findFileByAuthority(url, project)
  }

  private fun findFileByAuthority(url: Url, project: Project): VirtualFile? {
    // Authorities are compared ignoring case, so "Localhost" matches "localhost".
    return if (authority == null || !authority.equals(url.authority, true)) null else WebServerPathToFileManager.getInstance(project).findVirtualFile(url.path)
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    val urls = findRemoteUrlByExtensionMappers(file)
    if (!urls.isEmpty()) {
      return urls
    }

    if (authority != null) {
      val path = WebServerPathToFileManager.getInstance(project).getPath(file)
      if (path != null) {
        // The web-server path has no leading slash, so "app/index.js" becomes "/app/index.js".
        return listOf(Urls.newUrl(scheme!!, authority, "/$path"))
      }
    }

    // As a last resort, a VM script reports its own script URL and any other file reports its file
    // URL.
    return if (file is VmScriptFile) listOf(file.script.url) else listOf(Urls.newFromVirtualFile(file))
  }

  override fun toString() = "DefaultFileFinder"
}
