/*
 * Runs JSImportGraphSearchCandidateBatcher over files named by paths relative to a root and
 * compares its batches with expectations, either as nested or as flattened lists of relative
 * paths. Paths are resolved to VirtualFiles, the batcher's iterator is drained into lists, and
 * each file is mapped back to a path relative to the root. A null result from the batcher stays
 * null, so callers can expect null. Another helper instead drains the batcher on a pooled thread
 * inside a read action, only to check that it finishes in time.
 */
package com.intellij.lang.javascript.findUsages

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.SearchCandidateBatcher
import com.intellij.testFramework.common.DEFAULT_TEST_TIMEOUT_MS
import com.intellij.testFramework.common.timeoutRunBlocking
import kotlinx.coroutines.Dispatchers
import org.assertj.core.api.Assertions.assertThat
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.TimeUnit

@TestOnly
internal object JSSearchCandidateBatcherTestSupport {

  @Suppress("SpellCheckingInspection")
  const val EXPERIMENTAL_CANDIDATES_BATCHING_KEY: String = "typescript.experimental.find.usages.candidates.batching"

  fun assertBatches(
    project: Project,
    root: VirtualFile,
    queryPaths: List<String>,
    candidatePaths: List<String>,
    expected: List<List<String>>?,
  ) {
    assertThat(batchRelativePaths(project, root, queryPaths, candidatePaths)).isEqualTo(expected)
  }

  fun assertFlattenedBatches(
    project: Project,
    root: VirtualFile,
    queryPaths: List<String>,
    candidatePaths: List<String>,
    expected: List<String>,
  ) {
    val batches = batchRelativePaths(project, root, queryPaths, candidatePaths)
    // Flattening drops batch boundaries, so this checks only the order of candidates, and a null
    // result compares as null.
    assertThat(batches?.flatten()).isEqualTo(expected)
  }

  // Drains the batcher on a pooled thread under a blocking read action; fails if it exceeds the test timeout.
  fun assertDrainsWithoutHangingUnderReadAction(
    project: Project,
    root: VirtualFile,
    queryPaths: List<String>,
    candidatePaths: List<String>,
  ) {
    val queryFiles = queryPaths.map { root.file(it) }
    val candidateFiles = candidatePaths.map { root.file(it) }
    val application = ApplicationManager.getApplication()
    val future = application.executeOnPooledThread {
      runReadActionBlocking {
        batcher.batchCandidateFiles(project, queryFiles, candidateFiles)?.toList()
      }
    }
    // get throws TimeoutException once the timeout passes, which fails the test, and the drained
    // batches are discarded.
    future.get(DEFAULT_TEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
  }

  /**
   * A single batcher instance serves every helper in this object.
   */
  private val batcher = JSImportGraphSearchCandidateBatcher()

  private fun batchRelativePaths(
    project: Project,
    root: VirtualFile,
    queryPaths: List<String>,
    candidatePaths: List<String>,
  ): List<List<String>>? {
    val queryFiles = queryPaths.map { root.file(it) }
    val candidateFiles = candidatePaths.map { root.file(it) }
    // Runs the batcher in a coroutine on the default dispatcher, bounded by the test timeout.
    return timeoutRunBlocking(context = Dispatchers.Default) {
      batcher.batchCandidateFiles(project, queryFiles, candidateFiles)?.let { batches ->
        batches.toList().map { batch ->
          batch.map { file -> file.relativeTo(root) }
        }.toList()
      }
    }
  }

  /**
   * Fails with the missing path when the test project has no such file.
   */
  private fun VirtualFile.file(relativePath: String): VirtualFile =
    checkNotNull(findFileByRelativePath(relativePath)) { "Missing test file: $relativePath" }

  private fun VirtualFile.relativeTo(root: VirtualFile): String =
    checkNotNull(VfsUtilCore.getRelativePath(this, root, '/')) { "File is outside the test project: $path" }

  /**
   * Consumes the iterator, so calling this again on the same iterator yields nothing, and an empty
   * iterator gives an empty list.
   */
  private fun SearchCandidateBatcher.CandidateFilesBatchesIterator.toList(): List<List<VirtualFile>> {
    val result = mutableListOf<List<VirtualFile>>()
    while (hasNext()) {
      result += next()
    }
    return result
  }
}
