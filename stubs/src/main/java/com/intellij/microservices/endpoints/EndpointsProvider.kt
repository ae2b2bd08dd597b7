// Stand-in for the host: an extension that lists a framework's endpoints, in groups, for the endpoints view.
package com.intellij.microservices.endpoints

import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker

/**
 * Lists a framework's endpoints, group by group, for the endpoints view, and providers are found
 * through EP_NAME. Unless a provider overrides getEndpointData, it gives null for every data id.
 */
interface EndpointsProvider<Group : Any, Endpoint : Any> {
  val endpointType: EndpointType

  val presentation: FrameworkPresentation

  fun getStatus(project: Project): Status

  fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<Group>

  fun getEndpoints(group: Group): Iterable<Endpoint>

  fun isValidEndpoint(group: Group, endpoint: Endpoint): Boolean

  fun getEndpointPresentation(group: Group, endpoint: Endpoint): ItemPresentation

  fun getEndpointData(group: Group, endpoint: Endpoint, dataId: String): Any? = null

  fun getModificationTracker(project: Project): ModificationTracker

  enum class Status { UNAVAILABLE, AVAILABLE, HAS_ENDPOINTS }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EndpointsProvider<*, *>> = ExtensionPointName.create("com.intellij.microservices.endpointsProvider")

    @JvmField
    val URL_TARGET_INFO: DataKey<Iterable<UrlTargetInfo>> = DataKey.create("endpoint.urlTargetInfo")
  }
}
