/*
 * A queued Update, keyed by npm package, that starts the server download task. It does nothing
 * while definitions for that package are already installing, and it throttles repeats with a
 * per-package counter held in the service.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.lang.javascript.library.typings.TypeScriptExternalDefinitionsRegistry
import com.intellij.lang.javascript.library.typings.TypeScriptPackageName
import com.intellij.util.ui.update.Update
import java.util.concurrent.atomic.AtomicInteger

class ScheduleDownloadUpdate(
  private val npmPackage: TypeScriptPackageName,
  private val service: LspDownloadService,
): Update(npmPackage) {
  override fun run() {
    // This check runs before the counter is incremented, so skips made during installation are not
    // counted as attempts.
    if (TypeScriptExternalDefinitionsRegistry.getInstance().areExternalDefinitionsInstalling(npmPackage)) {
      return
    }
    // The counter persists across updates: attempts 1 to 10 schedule a download, 11 to 99 do not,
    // and then 100, 200 and so on do.
    val value = service.attempts.computeIfAbsent(npmPackage) { AtomicInteger(0) }.incrementAndGet()
    // after the first 10 attempts, retry only on every 100th one
    if (value <= 10 || value % 100 == 0) {
      scheduleLspServerDownloadingTask(service.project, npmPackage)
    }
  }
}
