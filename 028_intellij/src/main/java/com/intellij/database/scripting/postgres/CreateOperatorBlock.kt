/*
 * Appends the already built operator creation command to the builder unchanged.
 */
package com.intellij.database.scripting.postgres

private class CreateOperatorBlock(private val generator: PgCreatingGenerator, private val cmd: String) : Runnable {
  override fun run() {
    generator.builder.append(cmd)
  }
}
