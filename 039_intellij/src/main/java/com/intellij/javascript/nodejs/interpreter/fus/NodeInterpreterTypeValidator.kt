package com.intellij.javascript.nodejs.interpreter.fus

/** The rule of the interpreter "type" field: only the type ids that getTypeId gives are recorded. */
internal class NodeInterpreterTypeValidator {
  fun getRuleId(): String = "node_interpreter_type"

  fun acceptValue(value: String): Boolean = value in INTERPRETER_TYPE_IDS
}
