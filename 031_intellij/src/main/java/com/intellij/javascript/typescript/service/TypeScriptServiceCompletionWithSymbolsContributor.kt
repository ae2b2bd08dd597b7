/*
 * Supplies TypeScript completion from the language service's completion-with-symbols request, but
 * only when the registry flag is on and the caret sits at a property name or a qualified reference
 * in TypeScript code. fillCompletionVariants checks these conditions and builds a type-engine
 * request context. It then marks the completion process with a user-data key and launches
 * remainingContributorsJob in the service's coroutine scope while doComplete fetches, filters and
 * sorts the service items. If doComplete reports failure, the job is cancelled, the key is removed
 * and the other contributors run synchronously; otherwise the call waits for the job. addItems
 * turns items into lookup elements, through LSP processing when the service is LSP-based and
 * directly otherwise.
 */
package com.intellij.javascript.typescript.service

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementWeigher
import com.intellij.injected.editor.DocumentWindow
import com.intellij.javascript.typeEngine.tsType
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.completion.JSCompletionContributor
import com.intellij.lang.javascript.completion.JSPatternBasedCompletionContributor
import com.intellij.lang.javascript.completion.createLookupElementWithSymbol
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.ide.decorateTypeScriptServiceLookupElement
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionItem
import com.intellij.lang.typescript.lsp.BaseLspTypeScriptService
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.lang.typescript.resolve.TypeScriptCompilerTypeFilter
import com.intellij.lang.typescript.tsc.TypeScriptCompilerEvaluationFacadeImpl
import com.intellij.lang.typescript.tsc.TypeScriptTypeEngineRequestContext
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.lsp.api.customization.LspCompletionSupport
import com.intellij.platform.lsp.impl.completion.processCompletionItemsImpl
import com.intellij.polySymbols.completion.PolySymbolsCompletionProviderBase
import com.intellij.polySymbols.js.JS_PROPERTIES
import com.intellij.polySymbols.js.JS_STRING_LITERALS
import com.intellij.polySymbols.js.JS_SYMBOLS
import com.intellij.psi.PsiElement
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Alternative completion contributor providing also symbols via service's 'completionWithSymbols'.
 */
class TypeScriptServiceCompletionWithSymbolsContributor : CompletionContributor() {

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    // With the registry flag off this contributor adds nothing and leaves completion entirely to
    // other contributors.
    if (!Registry.`is`("typescript.service.powered.completion")) return
    val position = parameters.position
    if (!DialectDetector.isTypeScript(position)) return

    // Nothing happens when PolySymbols has already blocked further completion for JS properties,
    // symbols or string literals at this position.
    if (!PolySymbolsCompletionProviderBase.isFurtherCodeCompletionPreventedFor(
        parameters,
        JS_PROPERTIES, JS_SYMBOLS, JS_STRING_LITERALS,
      )) {
      val parent = parameters.position.parent
      // Accepts a property-name position or a qualified reference such as `a.b`, where `a` is the
      // qualifier; a bare `foo` reference has no qualifier and returns here.
      if (!((JSPatternBasedCompletionContributor.PROPERTY_NAME_PATTERN.accepts(parameters.position))
            || (JSPatternBasedCompletionContributor.REFERENCE_EXPRESSION_PATTERN.accepts(parameters.position)
                && (parent as? JSReferenceExpression)?.hasQualifier() == true))) {
        return
      }
      // Goes from the caret's reference to its grandparent and maps it from the completion copy
      // back to the original file, trying its parent as well; if neither maps, completion is
      // abandoned.
      val statementExp = parent.parent
      val originalElement = (CompletionUtil.getOriginalElement(statementExp)
                             ?: CompletionUtil.getOriginalElement(statementExp.parent)
                             ?: return)

      val project = originalElement.getProject()
      val tscFacade = project.service<TypeScriptCompilerEvaluationFacade>() as TypeScriptCompilerEvaluationFacadeImpl
      JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(originalElement) {
        // A null request context means no service is available for this element, so nothing is
        // added and other contributors are not triggered from here.
        val requestContext = tscFacade.prepareTypeEngineRequestContext(originalElement) ?: return@withTypeEvaluationLocation

        if (!requestContext.getService().supportsCompletionSymbols(requestContext.virtualFile)) return@withTypeEvaluationLocation

        val process = parameters.process
        // The user-data key below needs a CompletionProcessEx; any other process kind is logged as
        // an error and skipped.
        if (process !is CompletionProcessEx) {
          Logger.getInstance(TypeScriptServiceCompletionWithSymbolsContributor::class.java).error("Unexpected completion process: $process")
          return@withTypeEvaluationLocation
        }

        // The key marks this process as served by the service; it stays set on success and is
        // removed only on the fallback path.
        process.putUserData(TS_SERVICE_COMPLETION_WITH_SYMBOLS_USED_KEY, true)

        val remainingResults = ArrayList<LookupElement>()
        // Stays false until service items have been added; the launched job receives it together
        // with the shared remainingResults list.
        val serviceResultsPassed = AtomicBoolean()

        val service = project.service<TypeScriptServiceCompletionWithSymbolsService>()
        val remainingContributorsJob = service.cs.launch {
          remainingContributorsJob(result, parameters, serviceResultsPassed, remainingResults)
        }

        try {
          val serviceCompletionResult = doComplete(parameters, parent, originalElement, requestContext, result)

          // doComplete returns false only when a type filter rejects the qualifier's type. In that
          // case the async job is dropped and the remaining contributors run inline instead.
          if (!serviceCompletionResult) {
            remainingContributorsJob.cancel()
            process.removeUserData(TS_SERVICE_COMPLETION_WITH_SYMBOLS_USED_KEY)
            result.runRemainingContributors(parameters, true)
            return@withTypeEvaluationLocation
          }
          serviceResultsPassed.set(true)

          // Blocks until the job finishes while still honouring cancellation of the completion.
          ProgressIndicatorUtils.awaitWithCheckCanceled(remainingContributorsJob.asCompletableFuture())
        }
        finally {
          // Runs on both the normal path and exceptions, so the launched job never outlives this
          // call.
          if (!remainingContributorsJob.isCompleted) {
            remainingContributorsJob.cancel()
          }
        }
      }
    }
  }


  private fun doComplete(parameters: CompletionParameters, parent: PsiElement, originalElement: PsiElement, requestContext: TypeScriptTypeEngineRequestContext, result: CompletionResultSet): Boolean {
    val document: Document = parameters.editor.getDocument()
    val offsetInDocument = parameters.offset
    // The service works on the host file, so injected offsets are mapped; e.g. offset 5 in a
    // fragment that starts at host offset 100 becomes 105.
    val absoluteOffset =
      if (document is DocumentWindow) document.injectedToHost(offsetInDocument) else offsetInDocument

    val items: List<TypeScriptCompletionItem> = requestContext.getService().typeEvaluationSupport.getCompletionWithSymbols(originalElement, absoluteOffset, requestContext.virtualFile,
                                                                                                                          requestContext.projectFile)
    // An empty answer for `q.` is treated as failure only when `q` has a tsType and any registered
    // filter refuses it; a missing qualifier or type falls through to add nothing.
    if (items.isEmpty() && parent is JSReferenceExpression) {
      parent.qualifier?.let {
        val type = it.tsType ?: return@let
        val filters = TypeScriptCompilerTypeFilter.EP_NAME.getExtensionList()
        for (filter in filters) {
          if (!filter.isAcceptableType(type, it)) return false
        }
      }
    }
    // Items with a null insertText are always kept. An insertText is dropped outside a qualified
    // reference, and also when it starts with "[x" or "?.[x" (unquoted bracket access) or with
    // "(await ". Quoted forms such as "[\"a-b\"]" survive.
    val filtered = items.filter {
      val insertText = it.item.insertText
      !(insertText != null
        && (parent !is JSReferenceExpression || !parent.hasQualifier() || insertText.startsWith("[") && !insertText.startsWith("[\"") && !insertText.startsWith("['")
            || insertText.startsWith("?.") && !insertText.startsWith("?.[\"") && !insertText.startsWith("?.['")
            || insertText.startsWith("(await ")))
    }
    // The first N filtered items are kept in service order, where N comes from the registry.
    val filteredItems = filtered
      .take(Registry.get("typescript.service.completion.serviceItemsLimit").asInteger())

    // Ranks elements by the service's sortText; elements whose object is not a
    // TypeScriptCompletionItem weigh null.
    val lspSorter = object : LookupElementWeigher("lspSorter") {
      override fun weigh(element: LookupElement): Comparable<*>? {
        val item = element.getObject() as? TypeScriptCompletionItem
        return item?.item?.sortText
      }
    }
    // The sortText weigher is appended after the JS contributor's own sorter, so it only breaks
    // ties that sorter leaves.
    val resultWithSorter = result.withRelevanceSorter(JSCompletionContributor.createOwnSorter(parameters).weigh(lspSorter))

    addItems(requestContext.getService(), document, offsetInDocument, parameters, filteredItems, resultWithSorter)
    // Reports success even if filtering left no items.
    return true
  }

  private fun addItems(service: TypeScriptService, document: Document, offsetInDocument: Int, parameters: CompletionParameters, items: List<TypeScriptCompletionItem>, resultSet: CompletionResultSet) {
    // For an LSP service without a server or without an LspCompletionSupport customizer, no items
    // are added at all.
    if (service is BaseLspTypeScriptService) {
      val lspServer = service.server

      val completionCustomizer = lspServer?.descriptor?.lspCustomization?.completionCustomizer
      if (completionCustomizer is LspCompletionSupport && lspServer != null) {
        processCompletionItemsImpl(lspServer, document, offsetInDocument, resultSet, items) { item ->
          // symbol-based elements are added directly, the rest goes through the LSP processing
          val symbolLookupElement = createLookupElementWithSymbol(item, parameters)
          // Symbol-backed elements are added straight to the result, and the lambda hands back
          // null for them.
          if (symbolLookupElement != null) {
            resultSet.addElement(symbolLookupElement)
            null
          }
          else {
            completionCustomizer.createLookupElement(parameters, item.item)?.let(::decorateTypeScriptServiceLookupElement)
          }
        }
      }
    } else {
      // no additional metadata like text effect
      val elements = items.map { item -> createLookupElementWithSymbol(item, parameters) ?: TS_LSP_COMPLETION_SUPPORT.createLookupElement(parameters, item.item) }
      // Each item becomes either a symbol element or a plain element from
      // TS_LSP_COMPLETION_SUPPORT, and all of them are added as one batch.
      resultSet.addAllElements(elements)
    }
  }

}
