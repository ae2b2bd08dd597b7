/*
 * Keyword sequences that mark where a procedural block opens and closes, searched for by the block
 * statement when it splits its nodes.
 */
@file:JvmName("SqlBlockStatementBlockKt")

package com.intellij.sql.formatter.model

import com.intellij.psi.tree.IElementType
import com.intellij.sql.psi.SqlCommonKeywords
import com.intellij.sql.psi.SqlTokenType

/**
 * In each list the two-keyword forms come before the lone keyword, for example BEGIN TRY ahead of
 * BEGIN.
 */
internal val BLOCK_PREFIXES = arrayOf<Array<out IElementType>>(
  arrayOf(SqlCommonKeywords.SQL_BEGIN, SqlCommonKeywords.SQL_TRY),
  arrayOf(SqlCommonKeywords.SQL_BEGIN, SqlCommonKeywords.SQL_CATCH),
  arrayOf(SqlCommonKeywords.SQL_BEGIN))

internal val BLOCK_SUFFIXES = arrayOf<Array<out IElementType>>(
  arrayOf(SqlCommonKeywords.SQL_END, SqlCommonKeywords.SQL_TRY),
  arrayOf(SqlCommonKeywords.SQL_END, SqlCommonKeywords.SQL_CATCH),
  arrayOf(SqlCommonKeywords.SQL_END))

/**
 * Single-keyword sets naming the code-section boundaries.
 */
internal val CODE_SECTION_BLOCK_PREFIXES: Set<SqlTokenType> = setOf(SqlCommonKeywords.SQL_BEGIN)

internal val CODE_SECTION_BLOCK_SUFFIXES: Set<SqlTokenType> = setOf(SqlCommonKeywords.SQL_END)
