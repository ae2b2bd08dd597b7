/*
 * Tracks download state per server package for one project: a download is queued only when that
 * package's PackageDownloadInfo permits it, and the info is told when the queued task finishes.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.lang.javascript.library.typings.TypeScriptPackageName
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps track of downloading packages for LSP servers, per package.
 */
@Service(Service.Level.PROJECT)
class LspDownloadService(private val project: Project) : Disposable {

  private val downloadInfoMap = ConcurrentHashMap<TypeScriptPackageName, PackageDownloadInfo>()

  fun scheduleDownload(downloader: JSServiceDownloader) {
    val packageName = downloader.getPackageDescriptor().getServerPackage()
    // computeIfAbsent keeps a single info object per package even when several callers arrive at
    // once.
    val downloadInfo = downloadInfoMap.computeIfAbsent(packageName) { PackageDownloadInfo() }
    if (downloadInfo.isDownloadPermitted) {
      // The logged attempt number is the stored count plus one.
      log.info("Downloading LSP package ${downloader.getPackageDescriptor().getServerPackage()}, attempt #${downloadInfo.attempts.get() + 1}")
      scheduleLspServerDownloadingTask(project, downloader, onDownloadFinished = downloadInfo::onDownloadFinished)
    }
  }

  override fun dispose() {
  }
}
