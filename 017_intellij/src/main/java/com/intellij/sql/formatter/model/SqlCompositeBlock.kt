/*
 * A range block that adds nothing to SqlRangeBlock's behaviour.
 */
package com.intellij.sql.formatter.model

 class SqlCompositeBlock : SqlRangeBlock()
