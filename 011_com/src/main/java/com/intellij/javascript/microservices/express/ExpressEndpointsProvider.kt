/*
 * Exposes Express routes to the endpoints view, with PSI files as groups and ExpressMapping
 * entries as endpoints, both obtained from ExpressModel. Both the availability status and the
 * group listing depend on ExpressModel.hasExpressJs, and groups are listed only for a search-scope
 * filter. Presentation, validity and URL target data all come from each mapping's path, methods
 * and PSI pointer. Cached results are refreshed by the JavaScript PSI modification tracker.
 */
package com.intellij.javascript.microservices.express

import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.microservices.endpoints.EndpointType
import com.intellij.microservices.endpoints.EndpointTypes
import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.FrameworkPresentation
import com.intellij.microservices.endpoints.SearchScopeEndpointsFilter
import com.intellij.microservices.endpoints.presentation.HttpMethodPresentation
import com.intellij.microservices.url.Authority
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.microservices.utils.EndpointsViewUtils
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.ValueKey
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import icons.JavaScriptLanguageIcons

internal class ExpressEndpointsProvider : EndpointsProvider<PsiFile, ExpressMapping> {

  override val endpointType: EndpointType = EndpointTypes.HTTP_SERVER_TYPE

  override val presentation: FrameworkPresentation = FrameworkPresentation("Express", "Express", JavaScriptLanguageIcons.Nodejs.Express)

  /**
   * Endpoints are reported only when ExpressModel detects Express in the project; otherwise the
   * whole provider is unavailable.
   */
  override fun getStatus(project: Project): EndpointsProvider.Status = when {
    ExpressModel.hasExpressJs(project) -> EndpointsProvider.Status.HAS_ENDPOINTS
    else -> EndpointsProvider.Status.UNAVAILABLE
  }

  override fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<PsiFile> {
    // Other filter kinds carry no search scope, so they yield no groups at all.
    if (filter !is SearchScopeEndpointsFilter) return emptyList()
    if (!ExpressModel.hasExpressJs(project)) return emptyList()
    return ExpressModel.getEndpointGroups(project, filter.searchScope)
  }

  override fun getEndpoints(group: PsiFile): Iterable<ExpressMapping> = ExpressModel.getEndpoints(group.project, group)

  override fun isValidEndpoint(group: PsiFile, endpoint: ExpressMapping): Boolean {
    // A mapping is valid only while its pointer still resolves to a valid PSI element; an
    // unresolved pointer gives false.
    return endpoint.pointer.element?.isValid ?: false
  }

  /**
   * The view shows fullPath, while the URL target info below uses path.
   */
  override fun getEndpointPresentation(group: PsiFile, endpoint: ExpressMapping): ItemPresentation = 
    HttpMethodPresentation(endpoint.fullPath, endpoint.methods.toList(), endpoint.source, JavaScriptLanguageIcons.Nodejs.Express)

  override fun getEndpointData(group: PsiFile, endpoint: ExpressMapping, dataId: String): Any? {
    // Only the URL_TARGET_INFO key is computed here; any other key falls through to the common
    // endpoint keys, resolved against the mapping's element.
    val bi = ValueKey.match(dataId).ifEq(EndpointsProvider.URL_TARGET_INFO).thenGet { getUrlTargetInfo(endpoint) }
    return EndpointsViewUtils.orCheckCommonEndpointKeys(bi, endpoint.pointer.element)
  }

  override fun getModificationTracker(project: Project): ModificationTracker {
    // The tracker changes on JavaScript PSI edits, which invalidates cached groups and endpoints.
    return PsiManager.getInstance(project).modificationTracker.forLanguage(JavascriptLanguage.INSTANCE)
  }

  private fun getUrlTargetInfo(endpoint: ExpressMapping): Iterable<UrlTargetInfo> {
    // Yields no targets once the pointer stops resolving; otherwise one target with the HTTP
    // schemes, the fixed authority localhost:3000, the mapping's path and its methods.
    val endpointElement = endpoint.pointer.element ?: return emptyList()
    return listOf(ExpressUrlTargetInfo(
      UrlConstants.HTTP_SCHEMES, listOf(Authority.Exact("localhost:3000")), endpoint.path, endpoint.methods, endpointElement))
  }
}
