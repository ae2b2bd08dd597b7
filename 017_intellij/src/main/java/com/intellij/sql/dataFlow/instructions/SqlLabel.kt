package com.intellij.sql.dataFlow.instructions

interface SqlLabel {
  val name: String
  val description: String?
  /** Null while the label is unbound. */
  val instruction: SqlInstruction?
}

/** The label's name followed by its description, if any. */
fun SqlLabel.getFullName(): String = description?.let { "$name ($it)" } ?: name
