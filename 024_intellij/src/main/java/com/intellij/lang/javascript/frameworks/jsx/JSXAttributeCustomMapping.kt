package com.intellij.lang.javascript.frameworks.jsx

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class JSXAttributeCustomMapping {

  /**
   * The JSX name that a pasted HTML attribute unknown to its tag is renamed to, or null to leave it as written.
   * Nothing in the program adds a custom entry, so every name is left as written.
   */
  fun getMappedAttribute(name: String): String? = null

  companion object {

    /**
     * Lets Java callers use getMapping without going through Companion; the instance is a
     * project-level service.
     */
    @JvmStatic
    fun getMapping(project: Project): JSXAttributeCustomMapping {
      return project.service<JSXAttributeCustomMapping>()
    }

  }

}
