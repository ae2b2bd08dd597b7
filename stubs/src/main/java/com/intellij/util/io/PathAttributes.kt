// Stand-in for the host: Kotlin shorthands for what a path names on disk.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** True when the path names an existing regular file. */
val Path.isFile: Boolean
  get() = Files.isRegularFile(this)

/** Creates the parent directories of the path, if any are missing; returns the path. */
fun Path.createParentDirectories(): Path {
  parent?.let { Files.createDirectories(it) }
  return this
}

/** True when the path names an existing directory. */
fun Path.isDirectory(): Boolean = Files.isDirectory(this)
