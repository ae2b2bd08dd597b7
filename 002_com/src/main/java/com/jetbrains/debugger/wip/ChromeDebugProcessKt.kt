package com.jetbrains.debugger.wip

import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData

/**
 * Only selected fields are compared, so two events that differ elsewhere still count as equal. Any
 * other event type returns false, even for the same instance.
 */
internal fun messagesEquals(m1: Any?, m2: Any?): Boolean {
  if (m1 is ConsoleAPICalledEventData) {
    if (m2 !is ConsoleAPICalledEventData) {
      return false
    }

    // Events of different console type or from different execution contexts are never equal.
    if (m1.type() != m2.type() || m1.executionContextId != m2.executionContextId) {
      return false
    }

    val args1 = m1.args()
    val args2 = m2.args()
    // Arguments are compared by value() alone, in order. A null list equals only another null
    // list.
    return if (args1 == null || args2 == null) args1 == args2 else listsAreEqual(args1, args2) { ac, arg -> ac.value() == arg.value() }
  }
  else if (m1 is EntryAddedEventData) {
    if (m2 !is EntryAddedEventData) {
      return false
    }

    val e1 = m1.entry()
    val e2 = m2.entry()

    return e1.lineNumber == e2.lineNumber &&
           e1.source() == e2.source() &&
           e1.level() == e2.level() &&
           e1.url == e2.url &&
           e1.text() == e2.text()
  }
  else if (m1 is ExceptionThrownEventData) {
    if (m2 !is ExceptionThrownEventData) {
      return false
    }

    val d1 = m1.exceptionDetails()
    val d2 = m2.exceptionDetails()
    // Exception details match on position and text only; the description is not compared.
    return d1.url == d2.url && d1.lineNumber == d2.lineNumber && d1.columnNumber == d2.columnNumber && d1.text() == d2.text()
  }
  else if (m1 is MessageAddedEventData) {
    if (m2 !is MessageAddedEventData) {
      return false
    }

    val d1 = m1.message()
    val d2 = m2.message()
    return d1.executionContextId == d2.executionContextId &&
           d1.line == d2.line &&
           d1.column == d2.column &&
           d1.level() == d2.level() &&
           d1.url == d2.url &&
           d1.text() == d2.text() && d1.parameters == d2.parameters
  }
  else {
    return false
  }
}

/**
 * Null lists are equal only to each other. Lists of different size are never equal, e.g. two
 * elements against three, and the comparator is not called.
 */
private inline fun <T> listsAreEqual(a1: List<T>?, a2: List<T>?, comparator: (T, T) -> Boolean): Boolean {
  if (a1 == null || a2 == null) {
    return a1 == a2
  }
  else if (a1.size != a2.size) {
    return false
  }
  else {
    return a1.indices.all { comparator(a1[it], a2[it]) }
  }
}
