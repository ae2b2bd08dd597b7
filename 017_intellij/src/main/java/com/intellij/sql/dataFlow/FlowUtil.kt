/*
 * Finds the instructions that no path from the entry point reaches, using a stack-based
 * depth-first walk over successors.
 */
package com.intellij.sql.dataFlow

import com.intellij.sql.dataFlow.instructions.SqlFlowGraph
import com.intellij.sql.dataFlow.instructions.SqlInstruction
import com.intellij.util.containers.Stack

fun SqlFlowGraph.findUnreachableInstructions(): Collection<SqlInstruction> {
  // Insertion order keeps the result in the graph's own instruction order.
  val unprocessed = LinkedHashSet(instructions)

  val stack = Stack<SqlInstruction>()
  stack.push(entryPoint)

  while (stack.isNotEmpty()) {
    val instruction = stack.pop()

    // remove succeeds only on the first visit, so cycles in the graph are expanded once and the
    // loop ends.
    if (unprocessed.remove(instruction)) {
      for (successor in instruction.successors) {
        stack.push(successor)
      }
    }
  }

  return unprocessed
}
