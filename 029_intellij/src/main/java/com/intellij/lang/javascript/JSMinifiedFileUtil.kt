/*
 * Decides whether a JavaScript file is minified. An explicit project library setting wins;
 * otherwise the answer comes from a cache checked against a modification stamp, then from
 * file-name conventions, then from a text heuristic. Unsaved documents are analyzed from their
 * in-memory text and cached on the document; other files are cached on the file by timestamp.
 * Remote files count only once downloaded, through their local copy. The token sets tell the
 * shared heuristic which tokens can sit next to each other without whitespace.
 */
@file:JvmName("JSMinifiedFileUtil")

package com.intellij.lang.javascript

import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.javascript.index.JSIndexedFileContent
import com.intellij.lang.javascript.index.withDocument
import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile
import com.intellij.openapi.vfs.impl.http.RemoteFileState
import com.intellij.psi.css.MinifiedFilesUtil
import com.intellij.psi.tree.TokenSet
import com.intellij.util.ThreeState
import org.jetbrains.annotations.ApiStatus

/**
 * Each cached pair holds the stamp the result was computed at and the result; a different current
 * stamp makes the entry stale.
 */
private val MINIFIED_STATUS_OF_DOCUMENT_KEY: Key<Pair<Long, Boolean>> = Key<Pair<Long, Boolean>>("js.minified.status.of.document")
private val MINIFIED_STATUS_OF_FILE_KEY = Key<Pair<Long, Boolean>>("js.cached.minified.of.file")

/**
 * Word-like operators are excluded because they need a separator after them, and so are line
 * comments, which need a newline.
 */
private val NO_WHITESPACE_REQUIRED_AFTER by lazy {
  TokenSet.orSet(TokenSet.andNot(JSTokenTypes.OPERATIONS, JSKeywordSets.IDENTIFIER_NAMES),
                 TokenSet.andNot(JSElementTypes.COMMENTS, TokenSet.create(JSTokenTypes.END_OF_LINE_COMMENT)),
                 TokenSet.create(
                   JSTokenTypes.LBRACE, JSTokenTypes.RBRACE,
                   JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET,
                   JSTokenTypes.LPAR, JSTokenTypes.RPAR,
                   JSTokenTypes.DOT, JSTokenTypes.SEMICOLON, JSTokenTypes.ANY_IDENTIFIER))
}
/**
 * Comments and string literals can also follow another token directly, so the "before" set adds
 * them.
 */
private val NO_WHITESPACE_REQUIRED_BEFORE by lazy {
  TokenSet.orSet(NO_WHITESPACE_REQUIRED_AFTER,
                 JSElementTypes.COMMENTS, JSTokenTypes.STRING_LITERALS)
}

private val STRING_LITERAL_TYPES by lazy {
  TokenSet.orSet(JSTokenTypes.STRING_LITERALS, 
                 TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART))
}

/**
 * Parses raw text with the JavaScript parser definition and caches nothing, so every call repeats
 * the full analysis.
 */
fun calculateIsMinified(content : CharSequence): Boolean {
  val def = LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE)
  
  return MinifiedFilesUtil.isMinified(content, def, NO_WHITESPACE_REQUIRED_BEFORE, 
                                      NO_WHITESPACE_REQUIRED_AFTER, STRING_LITERAL_TYPES)
}

@ApiStatus.Internal
fun isFileMinified(file: VirtualFile, project: Project): Boolean {
  // Only YES or NO from the library manager overrides the content check; any other state falls
  // through to analysis.
  val isExplicitlyCompact = JSLibraryManager.getInstance(project).getFileState(file)
  return when (isExplicitlyCompact) {
    ThreeState.YES -> true
    ThreeState.NO -> false
    else -> isFileContentMinified(JSIndexedFileContent(file, project))
  }
}

internal fun isFileContentMinified(fileContent: JSIndexedFileContent) : Boolean {
  var file = fileContent.file
  if (file.isDirectory || !file.isValid) return false

  if (file is HttpVirtualFile) {
    val fileInfo = (file as HttpVirtualFile).getFileInfo()
    if (fileInfo == null || fileInfo.getState() != RemoteFileState.DOWNLOADED) {
      return false
    }

    // A remote file not yet downloaded gives false without caching, so it is checked again after
    // download.
    file = fileInfo.getLocalFile() ?: return false
  }

  val cachedDocument = FileDocumentManager.getInstance().getCachedDocument(file)
  val documentTimeStamp = cachedDocument?.modificationStamp ?: -1L

  // Unsaved edits make the disk timestamp meaningless, so the document's own stamp and text are
  // used instead.
  if (cachedDocument != null && FileDocumentManager.getInstance().isDocumentUnsaved(cachedDocument)) {
    val value = MINIFIED_STATUS_OF_DOCUMENT_KEY.get(cachedDocument)

    if (value != null && value.first == documentTimeStamp) {
      return value.second
    }

    val isMinified = calculateIsMinified(cachedDocument.charsSequence)
    MINIFIED_STATUS_OF_DOCUMENT_KEY.set(cachedDocument, Pair(documentTimeStamp, isMinified))
    return isMinified
  }

  val oldValue = MINIFIED_STATUS_OF_FILE_KEY.get(file)
  val fileTimeStamp = file.timeStamp
  if (oldValue != null && oldValue.first == fileTimeStamp) {
    return oldValue.second
  }

  val isMinified = checkAndPersistFileContentMinified(fileContent, cachedDocument)
  MINIFIED_STATUS_OF_FILE_KEY.set(file, Pair(fileTimeStamp, isMinified))

  return isMinified
}

private fun checkAndPersistFileContentMinified(fileContent: JSIndexedFileContent, cachedDocument: Document?): Boolean {
  val fileName: String = fileContent.fileName
  // Any file that is not JavaScript by name is never minified.
  if (FileTypeRegistry.getInstance().getFileTypeByFileName(fileName) != JavaScriptFileType.INSTANCE) {
    return false
  }

  // ".min." is tested first, so "lib.min.dev.js" counts as minified and "react.dev.js" does not.
  if (fileName.contains(".min.") || fileName.contains(".chunk.")) {
    return true
  } else if (fileName.contains(".dev.")) {
    return false
  }

  // Otherwise the gist service decides from the content, using the cached document's text when
  // there is one.
  return ApplicationManager.getApplication().service<JSMinifiedFileGistService>()
    .getOrComputeMinified(fileContent.withDocument(cachedDocument))
}
