/*
 * Resolves names during deserialization by reading an integer index into a name table supplied at
 * construction, and keeps a namespace map keyed by integer.
 */
package com.intellij.lang.javascript.index;

import com.intellij.util.io.DataInputOutputUtil;

import gnu.trove.TIntObjectHashMap;

import java.io.DataInput;
import java.io.IOException;

class DeserializationContext {
  final DataInput inputStream;
  private final String[] myNames;
  final TIntObjectHashMap<JSNamespace> myNameSpaces = new TIntObjectHashMap<>();

  DeserializationContext(final DataInput _inputStream, final String[] names) {
    inputStream = _inputStream;
    myNames = names;
  }

  public String readName() throws IOException {
    final int i = DataInputOutputUtil.readINT(inputStream);
    // An index below zero or at or past the table length yields null instead of throwing.
    return i >= 0 && i < myNames.length ? myNames[i] : null;
  }
}
