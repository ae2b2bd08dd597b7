/*
 * Holds the completion-symbols request arguments: a file path, a position in it, and an optional
 * project file name that may be null.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

internal data class TypeScriptGetCompletionSymbolsRequestArgs(val file: String,
                                                             val position: Position,
                                                             val projectFileName: String?) : JSLanguageServiceObject
