package com.intellij.lang.javascript.library.typings

/** The state TypeScriptExternalDefinitionsService keeps: typings package name to installed version. */
data class TypeScriptExternalDefinitionsServiceState(var packages: Map<String, String> = mapOf())

/** The state of a service that has no installed typings. */
internal val EMPTY_STATE: TypeScriptExternalDefinitionsServiceState = TypeScriptExternalDefinitionsServiceState()
