package com.intellij.javascript.nodejs.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionPointUtil
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.ClearableLazyValue

/** A filter of the run configuration locations: the file types Node.js run configurations are made for. */
interface NodeRunConfigurationLocationFilter {
  val fileTypes: Collection<FileType>
}

/**
 * True only if at least one registered filter lists this file type.
 */
fun acceptFileType(fileType: FileType): Boolean {
  return allRegisteredFileTypes.contains(fileType)
}

val allRegisteredFileTypes: Set<FileType>
  get() = ALL_FILE_TYPES.value

private val EP_NAME = ExtensionPointName.create<NodeRunConfigurationLocationFilter>("NodeJS.runConfigurationLocationFilter")

// Recomputed whenever the extension point changes
private val ALL_FILE_TYPES: ClearableLazyValue<Set<FileType>> = ExtensionPointUtil.dropLazyValueOnChange(ClearableLazyValue.createAtomic<Set<FileType>> {
  // The union of every extension's file types. A type listed by several filters appears once.
  EP_NAME.extensionList.flatMapTo(HashSet<FileType>()) { it.fileTypes }
}, EP_NAME, null)
