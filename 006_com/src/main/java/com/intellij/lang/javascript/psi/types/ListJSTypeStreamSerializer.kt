package com.intellij.lang.javascript.psi.types

import com.intellij.util.SmartList

import java.text.CharacterIterator

class ListJSTypeStreamSerializer<T>(private val elementSerializer: JSTypeSerializer.JSTypeStreamSerializer<T>) : JSTypeSerializer.JSTypeStreamSerializer<List<T>> {
  override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): List<T> {
    if (inputStream.current() == '\u001e') {
      inputStream.next(); // skip retrieved separator
      return emptyList()
    }
    val result = SmartList<T>()
    var separator = '\u0000'
    do {
      val item = elementSerializer.read(typeSource, inputStream)

      result.add(item)

      separator = inputStream.current()

      // Each element must be followed by a separator or the terminator, and both are consumed, so
      // the iterator ends just past the list.
      if (separator != '\u001f' && separator != '\u001e') {
        throw JSTypeSerializer.JSTypeDeserializationException("expected separator")
      }
      inputStream.next(); // skip retrieved separator
    }
    while (separator != '\u001e')

    return result
  }

  override fun write(value: List<T>, outputStream: StringBuilder) {
    if (value.isEmpty()) {
      outputStream.append('\u001e')
    }
    else {
      var first = true
      for (type in value) {
        if (!first) {
          outputStream.append('\u001f')
        }

        elementSerializer.write(type, outputStream)

        first = false
      }

      outputStream.append('\u001e')
    }
  }
}
