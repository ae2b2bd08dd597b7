/*
 * Writes a create foreign data wrapper statement with the escaped name, then indented handler and
 * validator clauses only when those values are set, then the element's options through the
 * generator.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresForeignDataWrapper

private class CreateForeignDataWrapperBlock(
  private val generator: PgCreatingGenerator, private val element: PostgresForeignDataWrapper,
) : Runnable {

  override fun run() {
    generator.builder.phrase("create foreign data wrapper", generator.getScr(element.name))
    generator.builder.indent {
      element.handler?.let {
        // The handler's schema is passed along so maybeQualified can combine it with the name.
        generator.builder.phrase("handler", generator.maybeQualified(element.handlerSchema, it))
      }
      element.validator?.let {
        generator.builder.phrase("validator", generator.maybeQualified(element.validatorSchema, it))
      }
    }
    generator.appendOptions(element.options)
  }
}
