/*
 * Finds the PSI file for the given virtual file and returns getFallbackResource's result for it,
 * or null when no PSI file exists, cast to T.
 */
package com.intellij.lang.apacheConfig

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

class FallbackResourceComputable<T>(val project: Project, val htaccessVirtualFile: VirtualFile) : Computable<T> {
    override fun compute(): T {
        val htaccessPsiFile = PsiManager.getInstance(project).findFile(htaccessVirtualFile)
        @Suppress("UNCHECKED_CAST") val fallbackResource =
            if (htaccessPsiFile != null) getFallbackResource(htaccessPsiFile) else null
        // T is erased, so this cast checks nothing here: a null or mismatched value only fails
        // where the caller uses it as T.
        return fallbackResource as T
    }
}
