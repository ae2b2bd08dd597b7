package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicSchema
import kotlin.Pair

interface ScriptingService {
  /**
   * Produces the script for one task. Refactoring groups go through makeRefactoringScript instead.
   */
  fun makeScript(task: ScriptingTask): ScriptingResult

/**
 * Creates a script for a group of object refactorings.
 */
  fun makeRefactoringScript(elementPairsToProcess: Iterable<Pair<BasicElement, BasicElement>>, schema: BasicSchema?): ScriptingResult
}
