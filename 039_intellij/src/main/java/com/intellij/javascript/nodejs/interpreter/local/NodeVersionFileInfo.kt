package com.intellij.javascript.nodejs.interpreter.local

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.SemVer

/** A project's Node version file (.nvmrc or .node-version) and its trimmed content. */
class NodeVersionFileInfo(val file: VirtualFile, val fileContent: String) {

  /**
   * How the file stands against the project interpreter's version: matched when that version is the
   * one the file names (or the installed one it resolves to), installed when an installed nvm
   * interpreter answers the file.
   */
  fun getNvmrcStatus(interpreterVersion: SemVer?): NvmrcStatus =
    getNvmrcStatus(interpreterVersion, NodeJsLocalInterpreterManager.findNvmDir())

  fun getNvmrcStatus(interpreterVersion: SemVer?, nvmDir: java.io.File?): NvmrcStatus {
    val installedVersion = nvmDir?.let { NodeJsLocalInterpreterManager.resolveNvmRcVersion(it, fileContent, 0) }
    val matched = interpreterVersion != null &&
                  (NodeJsLocalInterpreterManager.matchesVersionSpec(fileContent, interpreterVersion) ?: (installedVersion == interpreterVersion))
    return NvmrcStatus(matched, installedVersion != null)
  }
}

data class NvmrcStatus(val matched: Boolean, val installed: Boolean)
