package com.intellij.javascript.nodejs.execution.runConfiguration

import com.intellij.javascript.nodejs.execution.AbstractNodeTargetRunProfile
import com.intellij.openapi.application.ApplicationManager
import org.jdom.Element
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps the settings that extensions store in a Node run configuration's element. No extension is known here, so
 * their elements are kept as read and written back unchanged: a configuration round-trips the settings of
 * extensions that are not loaded.
 */
class NodeRunConfigurationExtensionsManager {
  private val extensionElements: MutableMap<AbstractNodeTargetRunProfile, List<Element>> =
    Collections.synchronizedMap(WeakHashMap())

  fun readExternal(configuration: AbstractNodeTargetRunProfile, element: Element) {
    extensionElements[configuration] = element.getChildren(EXTENSION_TAG).map { (it as Element).clone() as Element }
  }

  fun writeExternal(configuration: AbstractNodeTargetRunProfile, element: Element) {
    element.removeChildren(EXTENSION_TAG)
    extensionElements[configuration]?.forEach { element.addContent(it.clone() as Element) }
  }

  companion object {
    const val EXTENSION_TAG: String = "extension"

    @JvmStatic
    fun getInstance(): NodeRunConfigurationExtensionsManager =
      ApplicationManager.getApplication().getService(NodeRunConfigurationExtensionsManager::class.java)
  }
}
