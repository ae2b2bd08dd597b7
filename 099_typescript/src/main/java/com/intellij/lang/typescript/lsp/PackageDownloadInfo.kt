package com.intellij.lang.typescript.lsp

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The download state of one LSP server package: at most one download runs at a time, and after the
 * first 10 attempts a download is retried only on every 100th request.
 */
internal class PackageDownloadInfo {
  /** The downloads of this package that have finished. */
  val attempts: AtomicInteger = AtomicInteger(0)
  private val requests = AtomicInteger(0)
  private val downloading = AtomicBoolean(false)

  /**
   * True when a download may start now; the download then counts as running until [onDownloadFinished].
   */
  val isDownloadPermitted: Boolean
    get() {
      if (downloading.get()) return false
      val request = requests.incrementAndGet()
      if (attempts.get() >= 10 && request % 100 != 0) return false
      return downloading.compareAndSet(false, true)
    }

  fun onDownloadFinished() {
    attempts.incrementAndGet()
    downloading.set(false)
  }
}
