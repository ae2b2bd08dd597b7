/*
 * Appends the already built enum creation command to the builder unchanged.
 */
package com.intellij.database.scripting.postgres

private class CreateEnumBlock(private val generator: PgCreatingGenerator, private val cmd: String) : Runnable {
  override fun run() {
    generator.builder.append(cmd)
  }
}
