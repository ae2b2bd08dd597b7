/*
 * Decides whether a JavaScript file is minified and caches the boolean per file in a VirtualFile
 * gist. getOrComputeMinified puts the indexed content in a thread-local before querying the gist,
 * since the gist calculator receives only the file and reads the content back from there. Text
 * comes from preloaded content or a LightVirtualFile when present; otherwise a 4096-byte prefix is
 * read from disk. A prefix that looks minified but may be cut short is checked again with a larger
 * limit set in the registry.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.index.JSIndexedFileContent
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.DiskQueryRelay
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.gist.GistManager
import com.intellij.util.gist.VirtualFileGist
import com.intellij.util.io.BooleanDataDescriptor
import com.intellij.util.ui.EDT

private val LOG = Logger.getInstance(JSMinifiedFileGistService::class.java)

/**
 * Size of the first disk read, and the lower bound for the extended limit.
 */
private const val FILE_READ_LIMIT_BYTES = 4096

@Service
class JSMinifiedFileGistService {
  private val gist: VirtualFileGist<Boolean>

  init {
    gist = GistManager.getInstance()
      .newVirtualFileGist("js.minified.store", 1, BooleanDataDescriptor.INSTANCE) { _, file ->
        isJavaScriptFileMinified(file)
      }
  }

  // Hands the current file content to the gist calculator, which only receives the file.
  private val contextFileContent: ThreadLocal<JSIndexedFileContent> = ThreadLocal()

  fun getOrComputeMinified(fileContent: JSIndexedFileContent): Boolean {
    contextFileContent.set(fileContent)
    try {
      // When the gist returns null, the answer is computed directly from fileContent and not
      // cached.
      val data = gist.getFileData(null, fileContent.file)
                 ?: return isJavaScriptFileMinified(fileContent)
      return data
    }
    finally {
      // Cleared in finally so that a later gist computation on this thread cannot read stale
      // content, even if the lookup throws.
      contextFileContent.remove()
    }
  }

  private fun isJavaScriptFileMinified(file: VirtualFile): Boolean {
    val fileContent = contextFileContent.get() ?: throw IllegalStateException("Missing JSIndexedFileContent")
    // Stops a file from being cached with a result that was computed from another file's content.
    if (fileContent.file != file) {
      throw IllegalStateException("Wrong JSIndexedFileContent")
    }
    return isJavaScriptFileMinified(fileContent)
  }

  private fun isJavaScriptFileMinified(fileContent: JSIndexedFileContent): Boolean {
    fileContent.preloadedFileContent?.let {
      return calculateIsMinified(it)
    }

    (fileContent.file as? LightVirtualFile)?.let {
      return calculateIsMinified(it.content)
    }

    // On the EDT the file is read directly; elsewhere the read goes through the DiskQueryRelay so
    // it can be cancelled.
    if (EDT.isCurrentThreadEdt()) {
      return isJavaScriptFileMinifiedBlockingIO(fileContent.file)
    }
    else {
      return cancellableComputation.accessDiskWithCheckCanceled(Pair(fileContent.file, getProjectForFile(fileContent)))
    }
  }

  private fun getProjectForFile(fileContent: JSIndexedFileContent): Project {
    // Each fallback step keeps the project non-null for the relay.
    return fileContent.project
           ?: ProjectLocator.getInstance().guessProjectForFile(fileContent.file)
           ?: ProjectManager.getInstance().defaultProject
  }

  private fun isJavaScriptFileMinifiedBlockingIO(file: VirtualFile): Boolean {
    val initialContentPrefix = DelegatingCharSequence(readFileContentPrefix(file, FILE_READ_LIMIT_BYTES))
    val initialMinified = calculateIsMinified(initialContentPrefix)

    if (initialMinified) {
      val reliable = isDetectionReliable(initialContentPrefix, file, FILE_READ_LIMIT_BYTES)

      LOG.debug { "Detected JavaScript minified file (reliable: $reliable): ${file.path}" }

      if (!reliable) {
        // Defaults to 262,144 bytes and is clamped to between 4096 and 1,048,576 bytes.
        val extendedFileReadLimit = Registry.intValue("js.minified.detection.limit.bytes", 256 * 1024)
          .coerceIn(FILE_READ_LIMIT_BYTES, FILE_READ_LIMIT_BYTES * 256)
        // If the clamp leaves the limit at 4096, the initial result is kept.
        if (extendedFileReadLimit > FILE_READ_LIMIT_BYTES) {
          val extendedContentPrefix = readFileContentPrefix(file, extendedFileReadLimit)
          val extendedMinified = calculateIsMinified(extendedContentPrefix)
          LOG.debug { "Extended JavaScript minified file status: $extendedMinified, limit=$extendedFileReadLimit, ${file.path}" }
          return extendedMinified
        }
      }
    }

    return initialMinified
  }

  private fun readFileContentPrefix(file: VirtualFile, limitBytes: Int): CharSequence {
    return try {
      LoadTextUtil.loadText(file, limitBytes)
    }
    catch (e: Exception) {
      // When the read fails, the prefix is empty and the check runs on empty text.
      LOG.debug(e) { "Failed to read file content (${file.path}, prefix: $limitBytes)" }
      ""
    }
  }

  private fun isDetectionReliable(fileContentPrefix: DelegatingCharSequence, file: VirtualFile, readPrefixBytes: Int): Boolean {
    // Reliable when the text is short (under 1024 chars for a 4096-byte read), when detection
    // stopped before the last char, or when the whole file fits in the prefix; for example, a
    // 10,000-byte file whose prefix was scanned to the end counts as unreliable.
    return fileContentPrefix.length < readPrefixBytes / 4 ||
           fileContentPrefix.maxAccessedIndex < fileContentPrefix.length - 1 ||
           file.length <= readPrefixBytes
  }

  private val cancellableComputation = DiskQueryRelay<Pair<VirtualFile, Project>, Boolean> { params ->
    val (file, project) = params
    ProjectLocator.withPreferredProject(file, project).use {
      return@DiskQueryRelay isJavaScriptFileMinifiedBlockingIO(file)
    }
  }
}
