/*
 * Supplies one shared DB2 naming service, configured by its base class with two name patterns.
 */
package com.intellij.database.dialects.db2.generator

import com.intellij.database.Dbms
import com.intellij.database.dialects.base.generator.AbstractNamingService

object Db2NamingService : AbstractNamingService(Dbms.DB2, aptUpperCaseNamePattern, aptMixedCaseNamePattern)
