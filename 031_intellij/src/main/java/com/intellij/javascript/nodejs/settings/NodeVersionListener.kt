package com.intellij.javascript.nodejs.settings

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.util.text.SemVer

/**
 * Told by the Node settings view the interpreter now chosen and its version; both are null when
 * the interpreter is cleared, and the version alone is null when it could not be found.
 */
interface NodeVersionListener {
  suspend fun versionUpdated(interpreter: NodeJsInterpreter?, version: SemVer?)
}
