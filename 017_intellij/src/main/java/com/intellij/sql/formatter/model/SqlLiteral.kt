/*
 * Leaf block type that inherits all its behaviour from SqlLeafBlock.
 */
package com.intellij.sql.formatter.model

class SqlLiteral : SqlLeafBlock()
