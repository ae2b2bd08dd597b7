package com.intellij.lang.javascript.flow

/** A place in a file, with one-based lines and columns. */
data class Location(val filePath: String, val line: Int, val column: Int, val lineEnd: Int, val columnEnd: Int)
