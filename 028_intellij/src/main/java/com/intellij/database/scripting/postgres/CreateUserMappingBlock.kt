/*
 * Writes a create user mapping statement for the escaped user, or for public when no user is set,
 * then an indented line naming the parent server, then the mapping's options.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresUserMapping

private class CreateUserMappingBlock(
  private val generator: PgCreatingGenerator, private val element: PostgresUserMapping,
) : Runnable {

  override fun run() {
    val userName = element.user?.let { generator.getScr(it) } ?: "public"
    generator.builder.phrase("create user mapping for", userName)

    generator.builder.indent {
      // A mapping without a parent server throws here.
      val dasParent = element.dasParent!!
      generator.builder.phrase("server", generator.getScr(dasParent.name))
    }
    generator.appendOptions(element.options)
  }
}
