/*
 * Turns a JavaScript string expression into a PartiallyKnownString, where literal text is known
 * and everything else is unknown. Template strings keep their string ranges as known parts, and
 * each gap between two ranges becomes an unknown part. Binary expressions are flattened into
 * operands: literals are known and other operands unknown. Any other expression gives null.
 */
package com.intellij.javascript.microservices

import com.intellij.lang.javascript.psi.JSBinaryExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementManipulators
import com.intellij.psi.util.PartiallyKnownString
import com.intellij.psi.util.StringEntry
import com.intellij.util.SmartList

/**
 * Returns null for expressions that are neither templates, literals nor binary expressions.
 */
fun toPartiallyKnownString(jsExpression: JSExpression): PartiallyKnownString? {
  return when (jsExpression) {
    is JSStringTemplateExpression -> toPartiallyKnownString(jsExpression)
    is JSLiteralExpression -> PartiallyKnownString(ElementManipulators.getValueText(jsExpression), jsExpression,
                                                   ElementManipulators.getValueTextRange(jsExpression))
    is JSBinaryExpression -> PartiallyKnownString(flattenJsBinaryExpression(jsExpression)
                                                    .mapTo(SmartList<StringEntry>()) { operand ->
                                                      if (operand is JSLiteralExpression)
                                                        // Each literal operand keeps its own value text and
                                                        // range; non-literal operands carry only their value
                                                        // text range.
                                                        StringEntry.Known(ElementManipulators.getValueText(operand), operand,
                                                                          ElementManipulators.getValueTextRange(operand))
                                                      else
                                                        StringEntry.Unknown(operand, ElementManipulators.getValueTextRange(operand))
                                                    })
    else -> null
  }
}

private fun toPartiallyKnownString(jsStringTemplateExpression: JSStringTemplateExpression): PartiallyKnownString {
  val ranges = jsStringTemplateExpression.stringRanges
  // Capacity is twice the range count because each string range can be followed by at most one gap
  // entry.
  val entries = ArrayList<StringEntry>(ranges.size * 2)
  val text = jsStringTemplateExpression.text
  ranges.forEachIndexed { index, range ->
    val subText = range.substring(text)
    entries += StringEntry.Known(subText, jsStringTemplateExpression, range)
    val next = ranges.getOrNull(index + 1)
    if (next != null) {
      // the gap between two string parts is an interpolated expression
      val diff = next.startOffset - range.endOffset
      if (diff > 0) entries += StringEntry.Unknown(jsStringTemplateExpression, TextRange.from(range.endOffset, diff))
    }
  }
  return PartiallyKnownString(entries)
}

/**
 * Recurses only into the left operand, so a left-nested chain such as a + b + c, parsed as (a + b)
 * + c, yields a, b and c in source order. A right operand is yielded whole even if it is itself
 * binary, and null operands are skipped.
 */
private fun flattenJsBinaryExpression(root: JSBinaryExpression): Sequence<JSExpression> {
  return sequence {
    root.lOperand?.let {
      if (it is JSBinaryExpression) yieldAll(flattenJsBinaryExpression(it))
      else yield(it)
    }
    root.rOperand?.let { yield(it) }
  }
}
