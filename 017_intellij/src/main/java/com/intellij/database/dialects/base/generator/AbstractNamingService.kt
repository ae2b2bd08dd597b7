package com.intellij.database.dialects.base.generator

import com.intellij.database.Dbms
import java.util.regex.Pattern

/**
 * How names of one DBMS are written in scripts. A name matching [plainNamePattern] is what the
 * server keeps for the name typed without quotes, so it is written bare; any other name is put in
 * double quotes (a quote in it doubled). [caseInsensitiveNamePattern] is the wider pattern of names
 * the server takes without quotes when the case is ignored.
 */
abstract class AbstractNamingService(
  val dbms: Dbms,
  val plainNamePattern: Pattern,
  val caseInsensitiveNamePattern: Pattern,
) {
  fun quoteIfNeeded(name: String): String =
    if (plainNamePattern.matcher(name).matches()) name else "\"" + name.replace("\"", "\"\"") + "\""

  companion object {
    /** An upper-case letter, then upper-case letters, digits and underscores. */
    @JvmStatic
    protected val aptUpperCaseNamePattern: Pattern = Pattern.compile("[A-Z][A-Z0-9_]*")

    /** A letter of either case, then letters, digits and underscores. */
    @JvmStatic
    protected val aptMixedCaseNamePattern: Pattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*")
  }
}
