package com.intellij.javascript.microservices

import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.patterns.JSPatterns
import com.intellij.lang.javascript.patterns.JSReferenceExpressionPattern
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSPsiReferenceElement
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.references.UrlPathContextProvider
import com.intellij.microservices.url.references.UrlPathReferenceInjector
import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.util.ProcessingContext
import com.intellij.util.castSafelyTo

class JSUrlPathReferenceContributor : PsiReferenceContributor() {
  /**
   * URL text may be only partly known at analysis time; each segment is kept as an exact match,
   * and the default root context accepts the HTTP schemes plus the HTTP method detected from the
   * expression.
   */
  private val injector = UrlPathReferenceInjector
    .forPartialStringFrom<JSExpression> { toPartiallyKnownString(it) }
    .withCustomPathSegmentExtractor { UrlPath.PathSegment.Exact(it) }
    .withDefaultRootContextProviderFactory {
      UrlPathContextProvider.supportingSchemes(
        UrlConstants.HTTP_SCHEMES,
        it.detectHttpMethod()
      )
    }

  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    val provider = JSUrlPathReferenceProvider(injector)
    // Only argument 0 of the call is treated as the URL, and it is saved so the provider can
    // rebuild references from the whole expression rather than from the single element.
    registrar.registerReferenceProvider(
      JSPatterns.jsExpression().inside(
        JSPatterns.jsArgument(
          JSPatterns.jsReferenceExpression().andOr(
            JSPatterns.jsReferenceExpression()
              .withReferenceNames(*UrlConstants.HTTP_METHODS.map { it.lowercase() }.toTypedArray())
              .andOr(
                httpRequestWithContext("axios.create", "baseURL", UrlConstants.HTTP_SCHEMES),
                JSPatterns.jsReferenceExpression().withNameStartingWith("axios"),
                JSPatterns.jsReferenceExpression().withNameStartingWith("$"),
              ),
            JSPatterns.jsReferenceExpression().withQualifiedName("fetch"),
            JSPatterns.jsReferenceExpression().withQualifiedName("axios"),
          ),
          0,
        ).save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION)
      ),
      provider
    )
    // Any literal nested in the value of a url property counts, and the whole property value is
    // saved as the full URL.
    registrar.registerReferenceProvider(
      JSPatterns.jsLiteralExpression()
        .inside(JSPatterns.jsExpression()
                  .withParent(JSPatterns.jsProperty().withName("url"))
                  .save(JSUrlPathReferenceProvider.FULL_URL_EXPRESSION)),
      provider
    )
  }

  // Matches calls on a variable initialized by [initializerCall]; the [contextFieldName] option of that call becomes the base URL.
  private fun httpRequestWithContext(
    initializerCall: String,
    contextFieldName: String,
    predefinedSchemes: List<String>,
  ): JSReferenceExpressionPattern =
    JSPatterns.jsReferenceExpression().with(object : PatternCondition<JSReferenceExpression>("JSReferenceExpression.contextualHttpResolve") {
      override fun accepts(t: JSReferenceExpression, context: ProcessingContext): Boolean {
        val qualifierInitializer = findQualifierInitializer(t) as? JSCallExpression

        // The qualifier must be initialized by exactly this dotted call; with no such initializer
        // the call does not match.
        if (!qualifierInitializer?.methodExpression.let {
            JSSymbolUtil.isAccurateReferenceExpressionName(it, *initializerCall.split(".").toTypedArray())
          }
        ) return false

        val declarationObject = qualifierInitializer?.arguments?.getOrNull(0) as? JSObjectLiteralExpression

        val baseUrlExpression = declarationObject?.findProperty(contextFieldName)?.value

        // The method option is read only from a string literal; any other value leaves it null.
        val method = declarationObject?.findProperty("method")?.value?.castSafelyTo<JSLiteralExpression>()?.stringValue

        // A missing or unparsable base URL stores nothing, so the provider falls back to its
        // default context.
        if (baseUrlExpression != null) {
          injector.toUrlPath(baseUrlExpression)?.let { rootPath ->
            context.put(
              JSUrlPathReferenceProvider.BASE_CONTEXT_PROVIDER,
              UrlPathContextProvider.supportingSchemes(predefinedSchemes, method).withAppended(rootPath)
            )
          }
        }

        // The call still matches when no base URL is found.
        return true
      }

      private fun findQualifierInitializer(referenceExpression: JSReferenceExpression): JSExpression? {
        val qualifierName = ((referenceExpression as? JSReferenceExpressionImpl)
          ?.resolveQualifier as? JSPsiReferenceElement)?.referenceName ?: return null

        // Resolution is local and by name only, and anything other than a variable yields null.
        val baseUrlDeclarationObject = (JSStubBasedPsiTreeUtil.resolveLocally(qualifierName, referenceExpression) as? JSVariable)
          ?.initializer
        return baseUrlDeclarationObject
      }
    })
}
