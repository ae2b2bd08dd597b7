/*
 * Finds, for one TypeScript version, an English diagnostic messages JSON file in the IDE system
 * directory and downloads it if it is missing. A DiagnosticTemplatesMemoryCache built over the
 * companion parser then turns that file into templates. getTemplates gets the path from
 * getDownloadedPath and hands it to the cache, and returns an empty list when there is no file.
 * The outcome for the last version asked for is kept in a volatile field. A version that returned
 * 404 is not requested again, and a failed download is retried only after the interval.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.JsonParser
import com.intellij.lang.javascript.boilerplate.GithubDownloadUtil
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.isFile
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@Service(Service.Level.PROJECT)
class DiagnosticTemplatesEnProvider {
  private val myCache: DiagnosticTemplatesMemoryCache = DiagnosticTemplatesMemoryCache(::getCodeToTemplate)
  private val myCacheSubdir = "typescript-diag-message-parser"
  /**
   * Wait in milliseconds after a failed download before the network is tried again for the same
   * version.
   */
  private val myDownloadRetryIntervalMs = 20000

  @RequiresBackgroundThread
  fun getTemplates(version: String, getCriteria: DiagnosticTemplatesMemoryCache.GetCriteria): List<String> {
    return getDownloadedPath(version)?.let { file -> myCache.getTemplates(file, getCriteria) } ?: emptyList()
  }

  companion object
  {
    // Builds a lazy sequence, so the file is read only when the cache iterates it. Each top-level
    // entry whose value is an object with a numeric "code" yields code paired with the key, so the
    // key is the template text. For example, {"Missing ;": {"code": 1005}} yields 1005 to "Missing
    // ;".
    fun getCodeToTemplate(file: Path): Sequence<Pair<Int, String>> {
      return sequence {
        val root = Files.newBufferedReader(file).use { JsonParser.parseReader(it) }

        if (!root.isJsonObject) {
          Logger.getInstance(DiagnosticTemplatesEnProvider::class.java).error("Not json object: $file")
          // A non-object root is logged and yields no pairs.
          return@sequence
        }

        for ((jsonKey, jsonVal) in root.asJsonObject.entrySet()) {
          if (jsonVal.isJsonObject &&
              jsonVal.asJsonObject.has("code") &&
              jsonVal.asJsonObject["code"].isJsonPrimitive &&
              jsonVal.asJsonObject["code"].asJsonPrimitive.isNumber) {
            yield(jsonVal.asJsonObject["code"].asInt to jsonKey)
          }
          else {
            // Malformed entries are logged and skipped, and parsing goes on with the next entry.
            Logger.getInstance(DiagnosticTemplatesEnProvider::class.java).error("In $file unexpected json value=$jsonVal with key=$jsonKey")
          }
        }
      }
    }
  }

  private class DownloadedFile(val version: String, val status: DownloadStatus)

  private sealed class DownloadStatus
  private class SuccessfullyDownloaded(val file: Path) : DownloadStatus()
  private object VersionNotFound : DownloadStatus()
  private class DownloadFailed(val whenMs: Long) : DownloadStatus()

  /**
   * Holds the outcome for only one version, so asking for a different version replaces it.
   */
  @Volatile
  private var myDownloadedFile: DownloadedFile? = null

  private fun getDownloadedPath(version: String): Path? {
    myDownloadedFile?.let { downloadedFile ->
      if (downloadedFile.version == version) {
        when (val status = downloadedFile.status) {
          is SuccessfullyDownloaded -> if (status.file.isFile) return status.file
          VersionNotFound -> return null
          is DownloadFailed -> {
            val retryAt = status.whenMs + myDownloadRetryIntervalMs
            // For example, a failure at time 1000 gives retryAt 21000, and until then null is
            // returned without any network access.
            if (retryAt > System.currentTimeMillis()) return null
          }
        }
      }
    }

    val customPath = PathManager.getSystemPath()
    val path = Paths.get(customPath, myCacheSubdir, "diagnosticMessages-en-$version.json")
    // A file left by an earlier run is reused without downloading.
    if (path.isFile) {
      myDownloadedFile = DownloadedFile(version, SuccessfullyDownloaded(path))
      return path
    }

    try {
      // The lock is on the shared companion, so downloads from every project's instance run one at
      // a time. The file check is repeated because another thread may have finished the download
      // while this one waited.
      synchronized(Companion) {
        if (!path.isFile) {
          GithubDownloadUtil.downloadAtomically(null, "https://raw.githubusercontent.com/microsoft/TypeScript/v$version/src/compiler/diagnosticMessages.json", path.toFile(), "microsoft", "TypeScript")
        }
      }
      myDownloadedFile = DownloadedFile(version, SuccessfullyDownloaded(path))
      return path
    }
    catch (e: IOException) {
      // A 404 means the tag does not exist, and it is remembered with no retry. Any other
      // IOException is treated as temporary.
      if ((e.cause as? HttpRequests.HttpStatusException)?.statusCode == 404) {
        myDownloadedFile = DownloadedFile(version, VersionNotFound)
      }
      else {
        myDownloadedFile = DownloadedFile(version, DownloadFailed(System.currentTimeMillis()))
      }
      return null
    }
  }
}
