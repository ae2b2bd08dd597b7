/*
 * A separate SqlComment subtype that adds no members of its own.
 */
package com.intellij.sql.formatter.model

class SqlBlockComment : SqlComment() {
}
