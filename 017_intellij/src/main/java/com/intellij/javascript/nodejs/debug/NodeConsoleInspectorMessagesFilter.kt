/*
 * Hides Node inspector banner lines that follow a port-search marker in console text. The marker
 * is cut out, and each marker adds one pending skip to each of two atomic counters. A later
 * "Debugger listening on" line, or a "For help" line with the inspector docs link, is removed from
 * the marker to the line end only while its counter is above zero. Because the counters persist
 * between `apply` calls, the marker and the messages may arrive in separate chunks. Cut ranges are
 * collected in text order, and the kept gaps are joined into the result.
 */
package com.intellij.javascript.nodejs.debug

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.SmartList
import java.nio.CharBuffer
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.UnaryOperator

class NodeConsoleInspectorMessagesFilter : UnaryOperator<String?> {

  private val skipInspectorHelpMessages = AtomicInteger(0)
  private val skipDebuggerListeningMessages = AtomicInteger(0)

  override fun apply(text: String?): String? {
    if (text == null) return null
    val charBuffer = CharBuffer.wrap(text)
    // Each range spans one line without its `\n`.
    val lines = StringUtil.getWordIndicesIn(text, setOf('\n'))
    val excludeRanges: MutableList<TextRange> = SmartList<TextRange>()
    for ((index, lineRange) in lines.withIndex()) {
      val line = charBuffer.subSequence(lineRange.startOffset, lineRange.endOffset)
      // `indexOfAny` finds the earliest of any prefix.
      var startIndex = line.indexOfAny(PREFIXES, 0, false)
      if (startIndex != -1) {
        var skipPrefixMatched = false
        // The port search marker is dropped and the next "listening" and "help" messages are hidden as well
        if (line[startIndex] == SKIP_PREFIX[0]) {
          val range = TextRange.from(lineRange.startOffset + startIndex, SKIP_PREFIX.length)
          excludeRanges.add(range)
          startIndex += SKIP_PREFIX.length
          skipInspectorHelpMessages.incrementAndGet()
          skipDebuggerListeningMessages.incrementAndGet()
          skipPrefixMatched = true
        }
        // Without a marker the first letter is enough, since `indexOfAny` already matched a whole
        // prefix there. After a marker, the text that follows must be checked in full.
        if (prefixMatches(line, startIndex, DEBUGGER_LISTENING_PREFIX, !skipPrefixMatched)
            && getAndDecrementIfPositive(skipDebuggerListeningMessages) > 0) {
          // The counter is consumed only when the prefix matches. A marker with no message leaves
          // a pending skip for later chunks.
          skipToEndOfLine(index, lines, text, excludeRanges, startIndex)
        }
        else if (prefixMatches(line, startIndex, FOR_HELP_PREFIX, !skipPrefixMatched)
                 && line.contains("https://nodejs.org/en/docs/inspector")
                 && getAndDecrementIfPositive(skipInspectorHelpMessages) > 0) {
          skipToEndOfLine(index, lines, text, excludeRanges, startIndex)
        }
      }
    }
    if (excludeRanges.isEmpty()) {
      return text
    }
    // Ranges are ascending and do not overlap, so the gaps are copied in order. For example, with
    // "A\nDebugger listening on x\n" and one pending skip, the result is "A\n".
    val result = StringBuilder()
    var prevRangeEndOffset = 0
    for (excludeRange in excludeRanges) {
      result.append(charBuffer.subSequence(prevRangeEndOffset, excludeRange.startOffset))
      prevRangeEndOffset = excludeRange.endOffset
    }
    result.append(charBuffer.subSequence(prevRangeEndOffset, text.length))
    return result.toString()
  }

  private fun prefixMatches(line: CharSequence, startIndex: Int, prefix: String, checkOnlyFirstLetter: Boolean): Boolean {
    return startIndex < line.length && (if (checkOnlyFirstLetter) line[startIndex] == prefix[0] else line.startsWith(prefix, startIndex))
  }

  private fun skipToEndOfLine(
    i: Int,
    lines: List<TextRange>,
    text: String,
    excludeRanges: MutableList<TextRange>,
    startIndex: Int,
  ) {
    // The cut runs to the next line's start, so the line's `\n` goes too. On the last line it runs
    // to the end of the text.
    val endIndex = if (i < lines.size - 1) lines.get(i + 1).startOffset else text.length
    val range = TextRange.create(lines.get(i).startOffset + startIndex, endIndex)
    excludeRanges.add(range)
  }

  private fun getAndDecrementIfPositive(value: AtomicInteger): Int {
    // Returns the old value and never drops below zero, so a result above zero means a skip was
    // consumed.
    return value.getAndUpdate { v -> if (v > 0) v - 1 else v }
  }
}
