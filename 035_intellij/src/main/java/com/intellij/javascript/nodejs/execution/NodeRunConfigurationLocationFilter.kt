/*
 * Keeps one lazily built set of the file types declared by all registered run configuration
 * location filter extensions. The set is dropped whenever that extension point changes, so the
 * next read rebuilds it.
 */
package com.intellij.javascript.nodejs.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.ExtensionPointUtil
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.ClearableLazyValue

private val EP_NAME = ExtensionPointName<NodeRunConfigurationLocationFilter>("NodeJS.runConfigurationLocationFilter")

private val ALL_FILE_TYPES: ClearableLazyValue<Set<FileType>> = ExtensionPointUtil
  .dropLazyValueOnChange(
    ClearableLazyValue.createAtomic<Set<FileType>> {
      // File types declared by several extensions appear once in the set.
      EP_NAME.extensionList.flatMapTo(HashSet()) { it.fileTypes }
    }, EP_NAME, null)

fun acceptFileType(fileType: FileType) = fileType in ALL_FILE_TYPES.value
fun getAllRegisteredFileTypes(): Set<FileType> = ALL_FILE_TYPES.value
