package com.intellij.lang.javascript.flow

/** One Flow error: its level, its messages and the extra explanations below them. */
interface ErrorObject {
  val errorCategory: String
  val messages: List<MessageObject>
  val extra: List<ExtraMessageObject>?
}
