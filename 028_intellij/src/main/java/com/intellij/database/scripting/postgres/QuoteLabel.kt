/*
 * Wraps a label in single quotes as given, so red becomes 'red'.
 */
package com.intellij.database.scripting.postgres

private object QuoteLabel : Function1<String, String> {
  override fun invoke(p1: String) = "'$p1'"
}
