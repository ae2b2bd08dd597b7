package com.intellij.database.scripting

/**
 * Rewrites the scenario where one operation (op1) must run before another (op2) and the order
 * cannot be kept; a backward fixer is offered the edges of a cycle only.
 */
interface EdgeFixer {
  fun isBackward(): Boolean = false

  /** The scenario is worked out again after this fixer changed it. */
  fun requiresResolve(): Boolean = false

  /** Returns true when it changed the scenario. */
  fun fix(root: Operation, op1: Operation, op2: Operation): Boolean
}
