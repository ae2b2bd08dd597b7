/*
 * Defines Oracle's naming service as a singleton built from two identifier patterns.
 */
package com.intellij.database.dialects.oracle.generator

import com.intellij.database.Dbms
import com.intellij.database.dialects.base.generator.AbstractNamingService
import java.util.regex.Pattern

object OraNamingService : AbstractNamingService(
  Dbms.ORACLE,
  Pattern.compile("\\p{IsUpper}[\\p{IsUpper}\\d\$#_]*"),
  Pattern.compile("\\p{IsAlphabetic}[\\p{IsAlphabetic}\\d\$#_]*")
)
