package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/** A span of a file between two positions, as the service protocol sends it. */
data class Range(val start: Position, val end: Position)
