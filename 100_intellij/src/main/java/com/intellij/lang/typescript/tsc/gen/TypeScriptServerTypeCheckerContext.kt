package com.intellij.lang.typescript.tsc.gen

/** Which project and which type checker of the service process a type request is about. */
data class TypeScriptServerTypeCheckerContext(val ideProjectId: Int, val ideTypeCheckerId: Int)
