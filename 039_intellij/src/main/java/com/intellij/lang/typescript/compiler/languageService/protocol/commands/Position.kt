package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/** A zero-based line and column in a file, as the service protocol sends it. */
data class Position(val line: Int, val character: Int)
