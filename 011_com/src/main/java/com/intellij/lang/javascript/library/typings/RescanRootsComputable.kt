/*
 * Wraps a project roots change as a Computable so the typings service can hand it to
 * runWriteAction. It changes nothing itself and only asks the platform to rescan dependencies if
 * needed.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.EmptyRunnable

internal class RescanRootsComputable(private val service: TypeScriptExternalDefinitionsService) : Computable<Unit> {
    override fun compute() {
      (ProjectRootManagerEx.getInstanceEx(service.project)).makeRootsChange(
        EmptyRunnable.getInstance(), RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED)
    }
}
