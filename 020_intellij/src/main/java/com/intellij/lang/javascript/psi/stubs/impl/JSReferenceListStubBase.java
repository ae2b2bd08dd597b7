/*
 * Holds a reference list as a stub: an array of names, built from the list's PSI expressions, from
 * given strings, or read back from a stub stream. serialize writes the base fields, then a count,
 * then each name, and readRefs reads them back in that same order. When built from PSI, only
 * reference expressions that JSSymbolUtil accepts as accurate are kept, in source order.
 * getReferenceTexts turns the names into strings on first use and caches the array; index adds
 * nothing.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.ArrayUtil;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public abstract class JSReferenceListStubBase<T extends JSReferenceList> extends JSStubBase<T> {

  /**
   * Names in list order; its length is the count that serialize writes and readRefs reads back.
   */
  private final StringRef[] myRefs;

  /**
   * Stays null until getReferenceTexts builds it for a non-empty list; an empty list never fills
   * it.
   */
  private String[] myCachedStringRefs;

  public JSReferenceListStubBase(StubInputStream dataStream, final StubElement parentStub, @NotNull JSStubElementType<? extends JSReferenceListStub, T> type)
    throws IOException {
    super(dataStream, parentStub, type);
    myRefs = readRefs(dataStream);
  }

  private static StringRef[] readRefs(StubInputStream dataStream) throws IOException {
    // The count comes right after the base stub fields, matching the order in serialize; a count
    // of zero gives an empty array and reads no names.
    int count = dataStream.readInt();
    StringRef[] refs = StringRef.createArray(count);
    if (count != 0) {
      for(int i=0;i<count;i++) {
        refs[i] = dataStream.readName();
      }
    }
    return refs;
  }

  public JSReferenceListStubBase(String[] strings,final StubElement parentStub, @NotNull JSStubElementType<? extends JSReferenceListStub, T> type) {
    super(parentStub, type);
    myRefs = convertToRefs(strings);
  }

  private static StringRef[] convertToRefs(String[] strings) {
    // An empty input shares the constant empty array instead of allocating one.
    if (strings.length == 0) return StringRef.EMPTY_ARRAY;

    StringRef[] refs = new StringRef[strings.length];
    for (int i = 0; i < strings.length; i++) {
      refs [i] = StringRef.fromString(strings[i]);
    }
    return refs;
  }

  public JSReferenceListStubBase(T psi, final StubElement parentStub, @NotNull JSStubElementType<? extends JSReferenceListStub, T> type) {
    super(psi, parentStub, type);
    final JSExpression[] expressions = psi.getExpressions();
    // Sized for every expression, but only the first currentEl slots get filled; for example,
    // three expressions where the second is not a reference give currentEl 2.
    String[] toStore = new String[expressions.length];
    int currentEl = 0;


    for (JSExpression expression : expressions) {
      if (expression instanceof JSReferenceExpression) {
        final JSReferenceExpression refExpression = (JSReferenceExpression)expression;

        if (JSSymbolUtil.isAccurateReferenceExpression(refExpression)) {
          toStore[currentEl++] = expression.getText();
        }
      }
    }

    // Copies only the filled prefix of toStore, so myRefs holds no unfilled slots.
    myRefs = StringRef.createArray(currentEl);
    for(int i=0;i<currentEl;i++) myRefs[i] = StringRef.fromString(toStore[i]);
  }

  public void index(IndexSink sink) {
    // reference lists add nothing to the index here
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    // Base fields go first because the stream constructor calls super before readRefs.
    super.serialize(dataStream);
    dataStream.writeInt(myRefs.length);
    for(StringRef s:myRefs) writeString(s, dataStream);
  }

  @NotNull
  public String[] getReferenceTexts() {
    // Returns the shared empty constant and leaves the cache untouched.
    if (myRefs.length == 0) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
    if (myCachedStringRefs != null) {
      return myCachedStringRefs;
    }
    String[] result = new String[myRefs.length];

    for(int i=0;i<result.length;i++) {
      StringRef ref = myRefs[i];
      result[i] = StringRef.toString(ref);
    }
    myCachedStringRefs = result;

    return result;
  }
}
