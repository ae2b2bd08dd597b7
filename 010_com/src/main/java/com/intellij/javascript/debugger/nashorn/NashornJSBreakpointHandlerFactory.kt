/*
 * Creates a breakpoint handler for each Java debug process. When the project's JavaScript language
 * level is Nashorn, it also stores a lazily built source map handler on the process under
 * NASHORN_SOURCE_MAP_HANDLER_KEY. The lazy block collects the source maps found for the project
 * base directory into a preloaded list, decoding each one with a JavaScript source resolver tied
 * to the project. It then wraps that list in a NashornSourceMapHandler. The scan runs when the
 * lazy value is first read, not when the handler is created.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.JavaBreakpointHandler
import com.intellij.debugger.engine.JavaBreakpointHandlerFactory
import com.intellij.javascript.debugger.createJSSourceResolver
import com.intellij.javascript.debugger.sourcemap.PreloadedSourceMapList
import com.intellij.javascript.debugger.sourcemap.SourceMapCollector
import com.intellij.javascript.debugger.sourcemap.SourceMapDecoder
import com.intellij.lang.javascript.dialects.JSLanguageLevel
import com.intellij.lang.javascript.settings.JSRootConfiguration
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.Url
import com.intellij.util.Urls
import java.nio.file.Paths
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.sourcemap.decodeSourceMap

class NashornJSBreakpointHandlerFactory : JavaBreakpointHandlerFactory {
  override fun createHandler(process: DebugProcessImpl): JavaBreakpointHandler {
    if (JSRootConfiguration.getInstance(process.project).languageLevel == JSLanguageLevel.NASHORN) {
      process.putUserData(NASHORN_SOURCE_MAP_HANDLER_KEY, lazy {
        try {
          val sourceMapList = PreloadedSourceMapList()
          val sourceMapCollector = SourceMapCollector(sourceMapList,
                                                      object : SourceMapDecoder {
                                                        override fun decodeSourceMap(sourceMapData: CharSequence, baseUrl: Url, baseUrlIsFile: Boolean): SourceMap? {
                                                          return decodeSourceMap(sourceMapData) { sourceUrls, sourceContents ->
                                                            createJSSourceResolver(sourceUrls, baseUrl, true, true, true, process.project, sourceContents)
                                                          }
                                                        }
                                                      }, process.session.xDebugSession)
          val basePath = Paths.get(VfsUtil.toUri(process.project.baseDir))
          val baseUrl = Urls.newLocalFileUrl(process.project.baseDir)
          // The base directory is given both as a file system path and as a local file URL.
          sourceMapCollector.resolveSourcemaps(basePath, baseUrl)
          return@lazy NashornSourceMapHandler(process.project, sourceMapList)
        }
        catch (e: Exception) {
          Logger.getInstance(NashornJSBreakpointHandlerFactory::class.java).error(e)
          return@lazy null
        }
      })
    }
    // The handler is returned for every language level. Without the key, its breakpoints get no
    // mapped position.
    return NashornJSBreakpointHandler(process)
  }
}
