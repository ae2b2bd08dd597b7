/*
 * Writes a create server statement with the escaped name, optional quoted type and version lines,
 * the owning foreign data wrapper, and then the server's options.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresForeignServer

private class CreateForeignServerBlock(
  private val generator: PgCreatingGenerator, private val element: PostgresForeignServer,
) : Runnable {

  override fun run() {
    generator.builder.phrase("create server", generator.getScr(element.name))
    generator.builder.indent {
      element.type?.let { generator.builder.phrase("type", "'$it'") }
      element.version?.let { generator.builder.phrase("version", "'$it'") }
      // The parent supplies the wrapper name, and a server without one throws a
      // NullPointerException here.
      val dasParent = element.dasParent!!
      generator.builder.phrase("foreign data wrapper", generator.getScr(dasParent.name))
    }
    generator.appendOptions(element.options)
  }
}
