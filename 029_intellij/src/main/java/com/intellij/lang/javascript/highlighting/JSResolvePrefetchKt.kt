/*
 * Resolves JavaScript references in the highlighted text on a small bounded pool. isPrefetchUseful
 * gates the work on the accuracy setting and the session's minimum severity. prefetch collects
 * references from every PSI root of the view provider, puts the priority part first, and blocks
 * while resolveAll spreads them over at most PARALLELISM coroutines sharing one counter.
 */
@file:JvmName("JSResolvePrefetchKt")

package com.intellij.lang.javascript.highlighting

import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.javascript.JSTypeEngineEvaluation
import com.intellij.javascript.advancedSettings.highlightingAccuracy
import com.intellij.javascript.advancedSettings.JSSemanticHighlightingAccuracy
import com.intellij.lang.javascript.JSKeywordSets
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Half the processors, clamped to 1..4: with 16 cores this is min(4, 8) = 4, and with 1 core it is
 * 0, raised to 1.
 */
private val PARALLELISM = minOf(4, (Runtime.getRuntime().availableProcessors() / 2).coerceAtLeast(1))

/**
 * One dispatcher shared by all prefetch calls, so together they never run more than PARALLELISM
 * tasks at once.
 */
private val PREFETCH_DISPATCHER: CoroutineDispatcher =
  Dispatchers.Default.limitedParallelism(PARALLELISM)

internal val LOG = Logger.getInstance(JSResolvePrefetch::class.java)

internal fun isPrefetchUseful(psiFile: PsiFile, holder: HighlightInfoHolder): Boolean {
  if (highlightingAccuracy.level < JSSemanticHighlightingAccuracy.Basic.level) {
    return false
  }
  val minimumSeverity = holder.annotationSession.minimumSeverity
  // A null severity, or one at or below the symbol-type level, means symbol-type highlights are
  // wanted. Even then, prefetch runs only when a built-in type engine context exists.
  if (minimumSeverity == null || minimumSeverity <= HighlightInfoType.SYMBOL_TYPE_SEVERITY) {
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(psiFile) {
      JSTypeEngineEvaluation.getBuiltInTypeEngineContext() != null
    }
  }
  return false
}

internal fun prefetch(psiFile: PsiFile, holder: HighlightInfoHolder) {
  val session = holder.annotationSession
  val priorityRange = session.highlightRange
  // The overlap of the priority range with the highlight range, or empty when they are disjoint.
  // Its references are queued first.
  val inPriorityStartSymbolPreferablyVisibleRange = session.priorityRange.intersection(priorityRange) ?: TextRange.EMPTY_RANGE

  val rootFiles = psiFile.viewProvider.allFiles
  val inPriorityStartSymbolPreferablyVisibleRangeIds = collectReferences(rootFiles, inPriorityStartSymbolPreferablyVisibleRange)
  // Drops references overlapping the priority part, since those were already collected.
  val inPriorityOutOfPriorityRangeIds = collectReferences(rootFiles, priorityRange).filterNot {
    inPriorityStartSymbolPreferablyVisibleRange.intersects(it.textRange)
  }

  if (inPriorityStartSymbolPreferablyVisibleRangeIds.isEmpty() && inPriorityOutOfPriorityRangeIds.isEmpty()) {
    return
  }

  runBlockingCancellable {
    withContext(PREFETCH_DISPATCHER) {
      // Workers take references in list order, so the reversed priority references are handed out
      // first.
      resolveAll(inPriorityStartSymbolPreferablyVisibleRangeIds.asReversed() +
                 inPriorityOutOfPriorityRangeIds.asReversed(), psiFile)
    }
  }
}

private fun collectReferences(roots: List<PsiFile>, range: TextRange): List<JSReferenceExpression> {
  if (range.isEmpty) return emptyList()

  val result = mutableListOf<JSReferenceExpression>()
  for (root in roots) {
    val rootRange = range.intersection(root.textRange) ?: continue
    if (rootRange.isEmpty) continue
    for (element in CollectHighlightsUtil.getElementsInRange(root, rootRange.startOffset, rootRange.endOffset)) {
      // Keeps only identifier tokens whose parent is a reference expression that the semantic
      // highlighter accepts.
      if (PsiUtilCore.getElementType(element) !in JSKeywordSets.IDENTIFIER_NAMES) continue
      val expr = element.parent as? JSReferenceExpression ?: continue
      if (JSSemanticHighlightingVisitor.isAcceptableReferenceForHighlighting(expr)) {
        result.add(expr)
      }
    }
  }
  return result
}

private suspend fun resolveAll(references: List<JSReferenceExpression>, psiFile: PsiFile) {
  if (references.isEmpty()) return
  coroutineScope {
    val cursor = AtomicInteger()
    // Never more workers than references: 2 references start 2 coroutines even when PARALLELISM is
    // 4.
    repeat(minOf(PARALLELISM, references.size)) {
      launch {
        JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(psiFile) {
          while (true) {
            ensureActive()
            // getAndIncrement gives each index to exactly one worker, so each reference is
            // attempted once.
            val index = cursor.getAndIncrement()
            if (index >= references.size) return@withTypeEvaluationLocation
            resolveOne(references[index])
          }
        }
      }
    }
  }
}

private fun resolveOne(reference: JSReferenceExpression) {
  try {
    // Skips references invalidated since collection. Index-not-ready errors are dropped silently
    // and other failures are logged, so the remaining references still run, while cancellation
    // propagates.
    if (!reference.isValid) return
    reference.multiResolve(false)
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (_: IndexNotReadyException) {
  }
  catch (e: Throwable) {
    LOG.error(e)
  }
}
