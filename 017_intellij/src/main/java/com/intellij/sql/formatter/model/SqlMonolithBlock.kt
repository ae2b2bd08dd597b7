package com.intellij.sql.formatter.model

/**
 * Leaf block treated as one unit. It adds nothing to SqlLeafBlock.
 */
class SqlMonolithBlock : SqlLeafBlock()
