/*
 * Writes a create type name as ( ... ) statement with one indented line per attribute, giving its
 * escaped name and data type.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresDefType

private class CreateCompositeBlock(
  private val generator: PgCreatingGenerator, private val struct: PostgresDefType,
) : Runnable {
  override fun run() {
    val name = generator.currentScopeName(struct)
    generator.builder.append("create type $name as")
    generator.builder.append("(")
    generator.builder.indent()
    for (a in struct.attributes) {
      val n = generator.getScr(a.name)
      val t = a.dataType
      generator.builder.append("$n $t,")
    }
    // Each attribute line ends with a comma, so the one after the final attribute is removed
    // before closing.
    generator.builder.removeSuffixFromTheLastLine(',')
    generator.builder.unindent()
    generator.builder.append(")")
  }
}
