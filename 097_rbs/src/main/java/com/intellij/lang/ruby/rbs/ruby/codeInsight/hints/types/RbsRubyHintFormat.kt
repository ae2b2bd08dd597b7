package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types

import com.intellij.codeInsight.hints.declarative.HintFormat

/**
 * How the RBS type hints of Ruby code are drawn.
 */
internal object RbsRubyHintFormat {
  val default: HintFormat = HintFormat()
}
