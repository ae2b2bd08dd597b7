/*
 * A separate SqlIdentifier subtype that adds no members of its own.
 */
package com.intellij.sql.formatter.model

class SqlAlias : SqlIdentifier()
