package com.intellij.lang.typescript.documentation

import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiElement
import java.util.concurrent.Future

/** Used for all services. Given a PsiElement, gets a textual quickInfo from last used service.
 *
 * Allows calling `getServiceResult` multiple times, uses the result (e.g. text and doc) for multiple purposes.
 */
internal class TypeScriptServiceQuickInfoFetcher {
  private var requestElement: PsiElement? = null
  private var future: Future<TypeScriptQuickInfoResponse>? = null

  fun getServiceResult(element: PsiElement): String? {
    val response = requestServiceQuickInfo(element) ?: return null
    return response.displayString
  }

  fun getParsedServiceInfo(element: PsiElement): TypeScriptServiceQuickInfoParser.ParsedInfo? {
    val serviceResult = getServiceResult(element) ?: return null
    return TypeScriptServiceQuickInfoParser.parseServiceTextAsInfo(serviceResult)
  }

  fun getServiceDocumentation(element: PsiElement): String? {
    val response = requestServiceQuickInfo(element) ?: return null
    return response.documentation
  }

  /**
   * Returns null on the dispatch thread so the UI never waits on the service. One fetcher serves
   * one element: the first call starts the request, and later calls reuse the stored future, each
   * waiting up to 500 ms.
   */
  private fun requestServiceQuickInfo(rawElement: PsiElement): TypeScriptQuickInfoResponse? {
    if (ApplicationManager.getApplication().isDispatchThread) {
      return null
    }
    // Normalized before the comparison below, so different raw elements that adjust to the same
    // identifier count as the same request.
    val element = normalizeElement(rawElement)
    future?.let { oldFuture ->
      // prior future, return it or null
      if (element != requestElement) {
        val error =
          "two different PsiElements used for quickInfo in the same session; previous: $requestElement, current: $element"
        Logger.getInstance(TypeScriptServiceQuickInfoFetcher::class.java).error(error)
        return null
      }
      return JSLanguageServiceUtil.awaitFuture(oldFuture, 500)
    }
    // first time, obtain the future
    val file = TypeScriptService.getServiceAwareVirtualFile(element) ?: return null
    val service = TypeScriptService.getForFile(element.project, file) ?: return null
    val newFuture = service.getQuickInfoAt(element, file) ?: return null
    // save the future, return it
    requestElement = element
    future = newFuture
    return JSLanguageServiceUtil.awaitFuture(newFuture, 500)
  }

  // (this method is to be called from BGT)
  private fun normalizeElement(element: PsiElement): PsiElement {
    return TypeScriptCompilerService.adjustIntoIdentifier(element)
  }
}
