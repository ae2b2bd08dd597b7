/*
 * Converts IntelliJ offsets and files into LSP positions and file URIs, and URIs back into paths;
 * on case-insensitive file systems paths are lowercased so one file always yields one URI string.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Position
import java.io.File
import java.net.URI

internal val SAVE_DELAY = JSUtils.getSystemPropertySafely("idea.js.flow.save.delay", 2000)

fun getPositionByOffset(document: Document, offset: Int): Position {
  val line = document.getLineNumber(offset)
  // Both parts are zero-based: offset 25 on a line starting at 20 gives character 5.
  return Position(line, offset - document.getLineStartOffset(line))
}

fun toURI(file: VirtualFile): String {
  var path = canonicalizePath(file.path)
  if (!path.startsWith("/")) {
    path = "/$path"
  }
  return "file://$path"
}

fun canonicalizePath(uri: String): String {
  val path = if (SystemInfo.isFileSystemCaseSensitive) uri else StringUtil.toLowerCase(uri)
  return path.replace('\\', '/')
}

/**
 * Malformed or non-file URIs throw here rather than returning a path.
 */
fun toPath(uri: String): String = File(URI(uri)).normalize().path

const val LANGUAGE_ID = "javascript"
