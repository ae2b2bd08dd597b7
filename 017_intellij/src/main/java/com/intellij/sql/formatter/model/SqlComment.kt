/*
 * A sealed leaf block with no members of its own.
 */
package com.intellij.sql.formatter.model

 sealed class SqlComment : SqlLeafBlock() {
}
