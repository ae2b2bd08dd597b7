package com.intellij.lang.typescript.compiler

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.vfs.VirtualFile

// Finds the first available service of the given class that handles the file
internal class ElementFileComputable4<T, E : Throwable?>(private val project: Project, private val file: VirtualFile, private val serviceClass: Class<out TypeScriptService>) : ThrowableComputable<T, E> {
    /**
     * The cast is unchecked, and the result is null when no service matches.
     * ensureServiceAvailable runs only on services of serviceClass that handle the file.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compute(): T = TypeScriptServiceHolder.getAllForProject(project).firstOrNull { serviceClass.isInstance(it) && it.isServiceForFile(file) && it.ensureServiceAvailable() } as T
}
