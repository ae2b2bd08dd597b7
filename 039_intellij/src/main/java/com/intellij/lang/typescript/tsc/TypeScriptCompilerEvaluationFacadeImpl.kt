/*
 * Asks a TypeScript language service (the compiler service or an LSP-based one) for the type of a
 * PSI element in a TypeScript or Vue file and turns the JSON reply into a JSType.
 * getTypeFromService commits documents for TypeScript files, maps the element range from injected
 * text to its host, converts offsets to line/character positions and sends the request. compute
 * picks a blocking strategy from the current thread and write-action state, and every request runs
 * under serviceTimeout. Replies carrying both a type id and a checker id go through a per-project
 * JsTypeCache. A reply of exactly those two fields that misses the cache triggers one retry with
 * forceReturnType set.
 */
package com.intellij.lang.typescript.tsc

import com.google.gson.JsonObject
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingVisitor
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.IsFromDispatchThread
import com.intellij.lang.typescript.compiler.IsFromSemanticHighlighting
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Position
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.Range
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs
import com.intellij.lang.typescript.lsp.BaseLspTypeScriptService
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.lang.typescript.tsc.gen.DefaultTscElementDeserializer
import com.intellij.lang.typescript.tsc.gen.LiteralType
import com.intellij.lang.typescript.tsc.gen.TscObjectBuilder
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeFlagsValues
import com.intellij.lang.typescript.tsc.gen.intersects
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.util.application
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class TypeScriptCompilerEvaluationFacadeImpl(internal val project: Project) : TypeScriptCompilerEvaluationFacade {
  /**
   * Shared by all requests of this facade, keyed by the pair (ideTypeCheckerId, typeId) taken from
   * service replies.
   */
  private val typeCache = JsTypeCache(project)
  override fun isEnabled(): Boolean {
    // Either mode turns evaluation on; they differ only in how getTypeFromService treats a null
    // result.
    return TypeScriptCompilerEvaluationEnabledState.ENABLED.isSelected ||
           TypeScriptCompilerEvaluationEnabledState.ENABLED_WITH_FALLBACK.isSelected
  }

  override fun getTypeFromService(element: PsiElement): JSType? {
    val virtualFile = TypeScriptService.getServiceAwareVirtualFile(element.containingFile) ?: return null
    if (!isAcceptedFile(virtualFile)) return null
    // Yields null when the block itself returns null or when serviceTimeout expires first.
    val typeFromService = compute {
      // Vue files are accepted but skip the commit step; only TypeScript files push their pending
      // changes to the service first.
      if (TypeScriptUtil.isTypeScriptFile(virtualFile)) {
        doCommitDocumentsToTypeScript(element, virtualFile)
      }
      val injectedLanguageManager = InjectedLanguageManager.getInstance(project)
      // injectedToHost maps a range inside an injected fragment to offsets in the host file, which
      // is what the service sees.
      doGetTypeFromService(element, virtualFile) { injectedLanguageManager.injectedToHost(element, it) }
    }
    // Only ENABLED replaces a missing type with any; under ENABLED_WITH_FALLBACK the null is
    // returned as is.
    if (typeFromService == null && TypeScriptCompilerEvaluationEnabledState.ENABLED.isSelected) {
      return JSAnyType.get(JSTypeSource.EMPTY_TS)
    }
    return typeFromService
  }

  private fun isAcceptedFile(virtualFile: VirtualFile): Boolean =
    virtualFile.extension == "vue" || TypeScriptUtil.isTypeScriptFile(virtualFile)

  private fun compute(block: suspend CoroutineScope.() -> JSType?): JSType? {
    val app = ApplicationManagerEx.getApplicationEx()
    // During a write action the request runs through executeSuspendingWriteAction, and the context
    // is marked IsFromDispatchThread.
    return if (app.isWriteActionInProgress) {
      computeSuspendingWriteAction(project) {
        runBlockingCancellable {
          withContext(coroutineContext + IsFromDispatchThread()) {
            computeBody(block)
          }
        }
      }
    }
    else if (app.isUnitTestMode) {
      // In unit test mode runBlockingMaybeCancellable is used, so no modal progress is shown.
      runBlockingMaybeCancellable { computeBody(block) } 
    } else if (application.isDispatchThread) {
      val message = JavaScriptBundle.message("typescript.language.service.getting.type.from.server")
      runWithModalProgressBlocking(project, message) {
        computeBody(block)
      }
    } else { 
      // Any other thread blocks with runBlockingCancellable, so cancelling the caller's progress
      // cancels the request.
      runBlockingCancellable { computeBody(block) }
    }
  }

  private fun computeSuspendingWriteAction(project: Project, action: () -> JSType?): JSType? {
    var res: JSType? = null
    (ApplicationManager.getApplication() as ApplicationImpl).executeSuspendingWriteAction(project, "") {
      // The callback returns nothing, so the result is passed out through res, which stays null
      // unless this line runs.
      res = action()
    }
    return res
  }

  private suspend fun computeBody(block: suspend CoroutineScope.() -> JSType?) : JSType? {
    // The thread-local flag is copied into the coroutine context as an IsFromSemanticHighlighting
    // element, so code running in the block can see it.
    val isFromSemanticHighlighting = JSSemanticHighlightingVisitor.IS_FROM_SEMANTIC_HIGHLIGHTING.get()
    if (isFromSemanticHighlighting) {
      return withContext(coroutineContext + IsFromSemanticHighlighting()) {
        withTimeoutOrNull(serviceTimeout, block)
      }
    }

    return withTimeoutOrNull(serviceTimeout, block)
  }

  companion object {
    val LOG = Logger.getInstance(TypeScriptCompilerEvaluationFacadeImpl::class.java)
  }

  internal suspend fun doCommitDocumentsToTypeScript(element: PsiElement, virtualFile: VirtualFile) {
    // The service and its update context are obtained inside a read action; the update itself is
    // awaited outside it.
    val (service, updateContext) = readAction {
      val service = TypeScriptCompilerService.getDefaultService(element.project)
      service to service.createUpdateContext(virtualFile)
    }
    service.update(updateContext)
  }

  internal suspend fun doGetTypeFromService(element: PsiElement,
                                            virtualFile: VirtualFile, mapRange: (TextRange) -> TextRange): JSType? {
    val filePath = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(virtualFile))
    val document = readAction { FileDocumentManager.getInstance().getDocument(virtualFile) } ?: return null
    // An element without a text range gives null; otherwise the range is first mapped through
    // mapRange.
    val range = readAction { element.textRange?.let(mapRange) } ?: return null
    val range1 =  Range(offset2Position(document, range.startOffset), offset2Position(document, range.endOffset))
    val args = TypeScriptGetElementTypeRequestArgs(null, range1)
    args.file = filePath
    return sendCommandAndDeserializeResponse(element, virtualFile, args)
  }

  /**
   * Converts a document offset to a zero-based line and column; for example, offset 14 on a line
   * starting at offset 10 gives character 4.
   */
  private fun offset2Position(document: Document, offset: Int): Position {
    val line = document.getLineNumber(offset)
    val character = offset - document.getLineStartOffset(line)
    return Position(line, character)
  }


  internal val serviceTimeout: Long
    get() {
      val timeout = JSLanguageServiceUtil.getTimeout().toLong()
      // A timeout of zero or less means no limit and becomes Long.MAX_VALUE.
      return if (timeout > 0) timeout else Long.MAX_VALUE
    }

  private suspend fun sendCommandAndDeserializeResponse(
    element: PsiElement,
    virtualFile: VirtualFile,
    args: TypeScriptGetElementTypeRequestArgs,
  ): JSType? {
    // Prefers the service bound to the file and falls back to the default compiler service.
    val service = readAction {
      TypeScriptService.getForFile(project, virtualFile)
      ?: TypeScriptCompilerService.getDefaultService(project)
    }

    // Any other service type yields null without sending a request.
    if (service !is BaseLspTypeScriptService && service !is TypeScriptCompilerService) return null
    val body = service.getElementType(args, virtualFile) ?: return null
    // id counts only when it is a numeric JSON primitive; otherwise typeId is null and the cache
    // is bypassed.
    val typeId = body["id"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.takeIf { it.isNumber }?.asInt
    // Both ids are needed to look up and store the type in the cache
    val ideTypeCheckerId = body["ideTypeCheckerId"]?.asJsonPrimitive?.asInt

    if (typeId != null && ideTypeCheckerId != null) {
      // A cache hit skips deserialization entirely.
      typeCache.getType(ideTypeCheckerId, typeId)?.let { return fallbackSource(it, element) }

      // For example, a reply of {id: 5, ideTypeCheckerId: 2} with no cached entry carries no type
      // data, so the request is repeated once with forceReturnType true; the second call cannot
      // retry again because forceReturnType is then set.
      if (body.size() == 2 && !args.forceReturnType) {
        // retry, forcing the service to return the type
        val newArgs = args.copy()
        newArgs.forceReturnType = true
        return sendCommandAndDeserializeResponse(element, virtualFile, newArgs)
      }
    }

    val type = deserializeType(body)
    if (type != null && typeId != null && ideTypeCheckerId != null) {
      // Stored only when both ids are present, so replies without ids are deserialized again every
      // time.
      typeCache.putType(ideTypeCheckerId, typeId, type)
    }
    return type?.let { fallbackSource(it, element) }
  }

  private suspend fun fallbackSource(jsType: JSType, element: PsiElement): JSType {
    return readAction {
      // Keeps an existing source element; otherwise the type gets a source built from the
      // requested element.
      if (jsType.sourceElement != null) jsType else jsType.withNewSource(JSTypeSourceFactory.createTypeSource(element, true))
    }
  }


  override suspend fun deserializeType(body: JsonObject): JSType? {
    val builder =
      DefaultTscElementDeserializer.deserialize(body, mutableListOf()) as TscObjectBuilder<*>
    val typeObject = builder.build() as Type

    val typeConverter = project.service<TypeScriptCompilerTypeConverter>()

    var typeToConvert = typeObject
    // For a literal type, its freshType is converted when it exists; otherwise the type itself is
    // converted.
    if (typeObject.flags intersects TypeFlagsValues.literal) {
      typeToConvert = (typeObject as LiteralType).freshType ?: typeObject
    }

    // The conversion runs inside a read action.
    val jsType = readAction {
      convertToJsType(typeConverter, typeToConvert)
    }
    // Statistics record the flags of the deserialized type, not those of the freshType that was
    // converted.
    application.service<TypeScriptCompilerServiceStatisticsCollector>().typeConverted(typeObject.flags, jsType)
    return jsType
  }
}
