package com.intellij.lang.javascript.frameworks.jsx

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class JSXAttributeCustomMapping {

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
