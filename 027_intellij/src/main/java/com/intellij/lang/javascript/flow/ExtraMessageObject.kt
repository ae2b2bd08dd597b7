package com.intellij.lang.javascript.flow

/** An extra explanation of a Flow error: its messages and nested explanations. */
interface ExtraMessageObject {
  val messages: List<MessageObject>
  val children: List<ExtraMessageObject>?
}
