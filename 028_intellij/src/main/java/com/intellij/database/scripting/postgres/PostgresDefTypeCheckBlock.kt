/*
 * Appends the prebuilt check text to the generator's builder unchanged.
 */
package com.intellij.database.scripting.postgres

private class PostgresDefTypeCheckBlock(private val generator: PgCreatingGenerator, private val txt: String) : Runnable {
  override fun run() {
    generator.builder.append(txt)
  }
}
