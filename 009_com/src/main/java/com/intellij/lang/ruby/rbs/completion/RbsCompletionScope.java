package com.intellij.lang.ruby.rbs.completion;

/**
 * Where a completion item comes from; carried by {@link RbsWeighedLookupElement}.
 */
enum RbsCompletionScope {
  KEYWORD,
  TYPE_VARIABLE,
  LOCAL,
  TOP_LEVEL_CORE_TYPE_ALIAS,
  CORE,
  OTHER
}
