/*
 * Writes a PostgreSQL create collation statement into the generator's builder, with either a
 * single locale setting or separate lc_collate and lc_ctype settings inside the parentheses.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.postgres.PostgresCollation

private class CreateCollationBlock(
  private val generator: PgCreatingGenerator, private val element: PostgresCollation, private val useLocale: Boolean, private val cType: String, private val collate: String,
) : Runnable {

  override fun run() {
    generator.builder.phrase("create collation", generator.ifNotExists(ObjectKind.COLLATION), generator.currentScopeName(element), "(")
    // With useLocale the cType value alone fills locale and collate goes unused.
    if (useLocale) {
      generator.builder.indent { generator.builder.phrase("locale", "=", "'$cType'") }
    }
    else {
      generator.builder.indent {
        generator.builder.phrase("lc_collate", "=", "'$collate'")
        // The comma belongs on the lc_collate line because lc_ctype follows it.
        generator.builder.addSuffixToTheLastLine(',')
      }
      generator.builder.indent {
        generator.builder.phrase("lc_ctype", "=", "'$cType'")
      }
    }
    generator.builder.append(")")
  }
}
