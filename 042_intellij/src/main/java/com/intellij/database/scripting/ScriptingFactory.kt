/*
 * Declares, per database engine, whether a script category or refactoring applies to an object
 * kind, the current scripting version for a kind, and how to create a scripting service for a
 * model.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicModel
import org.jetbrains.dekaf.Rdbms

interface ScriptingFactory {
  fun isSupported(category: ScriptCategory, rdbms: Rdbms, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean
  fun isRefactoringSupported(rdbms: Rdbms, kind: ObjectKind): Boolean
  fun getCurrentScriptingVersion(rdbms: Rdbms, kind: ObjectKind): Int
  fun createScriptingService(model: BasicModel): ScriptingService
}
