/*
 * Translates positions between script files and source-mapped files for a Nashorn debug session,
 * using an optional preloaded source map list. getGeneratedPosition takes an editor position, asks
 * the map list for raw locations at that file and line, and turns the first one into a PSI-based
 * position. getSourceInfo goes from a JDI location in a script to the mapped source file, line and
 * column. Both resolve URLs through one shared file finder and return null whenever a piece is
 * missing.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.SourcePosition
import com.intellij.javascript.debugger.LocalFileSystemFileFinder
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.intellij.javascript.debugger.sourcemap.findMapping
import com.intellij.javascript.debugger.sourcemap.getRawLocations
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.LocalFileUrl
import com.intellij.util.UrlImpl
import com.intellij.xdebugger.XSourcePosition
import com.sun.jdi.Location
import org.jetbrains.debugger.SourceInfo

class NashornSourceMapHandler(val project: Project, val sourceMapList: PreloadedSourceMapList?) {
  /**
   * Created on first use, then reused by both lookups.
   */
  val fileFinder: LocalFileSystemFileFinder by lazy {
    LocalFileSystemFileFinder()
  }

  fun getGeneratedPosition(sourcePosition: XSourcePosition?): SourcePosition? {
    // With no source map list nothing can be mapped, so the result is null rather than an error.
    if (sourcePosition == null || sourceMapList == null) {
      return null
    }

    val rawLocations = getRawLocations(project, sourceMapList, listOf(UrlImpl(sourcePosition.file.path)), sourcePosition.file, sourcePosition.line)
    if (rawLocations.isNotEmpty()) {
      // Only the first raw location is used; any further ones are ignored.
      val location = rawLocations[0]
      // If the file is not found locally or has no PSI file, control falls through to the null
      // return.
      fileFinder.findFile(location.url, project)
        ?.let { PsiManager.getInstance(project).findFile(it) }
        ?.let {
          return SourcePosition.createFromLine(it, location.line)
        }
    }
    return null
  }

  fun getSourceInfo(generatedFile: VirtualFile?, generatedLocation: Location): SourceInfo? {
    if (generatedFile == null) {
      return null
    }

    // The map is looked up by the script's local path; a script with no map yields null.
    sourceMapList?.getByScript(LocalFileUrl(generatedFile.path))?.let {
      // JDI line numbers are 1-based, source map lines are 0-based
      val mapping = findMapping(it, generatedLocation.lineNumber() - 1, 0) ?: return null
      val source = it.sourceResolver.getSource(mapping) ?: return null
      val sourceFile = fileFinder.findFile(source, project) ?: return null
      return SourceInfo(sourceFile, mapping.sourceLine, mapping.sourceColumn, url = source)
    }
    return null
  }
}
