/*
 * Project service that indexes every registered bundler definition by id and answers lookups from
 * that map. The map is built lazily on first access and dropped whenever the extension point
 * changes, so the next call rebuilds it from current extensions; the service is the disposable
 * that scopes that change listener.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ClearableLazyValue

@Service
class WebBundlerDefinitionsProvider : Disposable {

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WebBundlerDefinitionsProvider = project.service()
  }

  private val definitions: ClearableLazyValue<Map<String, WebBundlerDefinition>> =
    ExtensionPointUtil.dropLazyValueOnChange(
      ClearableLazyValue.create {
        // associateBy keeps the last definition when two share an id.
        WebBundlerDefinition.EP_NAME.extensions.associateBy(WebBundlerDefinition::id)
      },
      WebBundlerDefinition.EP_NAME, this)

  fun findDefinitionById(bundlerId: String): WebBundlerDefinition? {
    return definitions.value[bundlerId]
  }

  fun getAllDefinitions(): Collection<WebBundlerDefinition> {
    return definitions.value.values
  }

  override fun dispose() {
  }
}
