package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubIndexKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Indexing shared by the class-like stubs: the names of a heritage list go into an index. */
public final class JSClassStubImpl {
  private JSClassStubImpl() {
  }

  /** Records each name written in the list (as written, e.g. "a.B") under the key; no list, no entries. */
  public static void doIndex(@NotNull IndexSink sink, @Nullable JSReferenceList list, @NotNull StubIndexKey<String, JSClass> key) {
    if (list == null) return;
    for (String name : list.getReferenceTexts()) {
      if (name != null && !name.isEmpty()) sink.occurrence(key, name);
    }
  }
}
