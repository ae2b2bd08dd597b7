/*
 * Appends the prebuilt domain command, then, in an indented coding section, the default expression
 * when present and one check per entry in checks, in list order.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresDefType

private class CreateDomainBlock(
  private val generator: PgCreatingGenerator, private val cmd: String, private val d: PostgresDefType,
) : Runnable {

  override fun run() {
    generator.builder.append(cmd)
    generator.coding(indent = true) {
      if (d.defaultExpression != null) {
        generator.builder.append("default ${d.defaultExpression}")
      }
      for (check in d.checks) {
        generator.generatePostgresDefTypeCheck(check)
      }
    }
  }
}
