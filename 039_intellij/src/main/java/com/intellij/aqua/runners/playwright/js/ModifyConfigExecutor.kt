/*
 * Declares a run executor with its own executor ID and context action ID that reports itself as
 * inapplicable to every project and unsupported on targets.
 */
package com.intellij.aqua.runners.playwright.js

import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.project.Project

class ModifyConfigExecutor : DefaultRunExecutor() {
  override fun getId() = "Playwright.ModifyConfigFile.Executor"
  override fun getContextActionId() = "Playwright.ModifyConfigFile"
  override fun isApplicable(project: Project): Boolean {
    return false
  }

  override fun isSupportedOnTarget(): Boolean {
    return false
  }

}
