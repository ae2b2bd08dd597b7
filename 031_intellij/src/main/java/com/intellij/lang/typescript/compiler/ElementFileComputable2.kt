/*
 * Finds, for one virtual file, the first TypeScript service of the requested class that claims the
 * file and can be made available, and returns it as a PSI cached value. Injected-fragment windows
 * are logged as errors and predefined JS library files get null. The result is dropped when the
 * PSI modification count changes, including when it is null.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.PsiModificationTracker

internal class ElementFileComputable2<T : TypeScriptService>(private val project: Project, private val file: VirtualFile, private val serviceClass: Class<T>) : CachedValueProvider<T> {
    override fun compute(): CachedValueProvider.Result<T> {
        val service: T? = if (file is VirtualFileWindow) {
            Logger.getInstance(TypeScriptServiceHolder::class.java).error("VirtualFileWindow is not expected here, injected files need to be handled explicitly")
            null
        } else if (JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(file)) {
            null
        } else {
            // The search over project services runs inside a read action through
            // ElementFileComputable4.
            ReadAction.compute<T?, Throwable>(ElementFileComputable4<T?, Throwable>(project, file, serviceClass))
        }
        return CachedValueProvider.Result.create<T>(service, PsiModificationTracker.MODIFICATION_COUNT)
    }
}
