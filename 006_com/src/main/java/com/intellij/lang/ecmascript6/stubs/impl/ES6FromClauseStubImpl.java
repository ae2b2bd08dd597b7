/*
 * Keeps the module reference text of an ES6 `from` clause in a stub, taken from the parsed element
 * or read from the stub stream. serialize writes it after the base data and the stream constructor
 * reads it back in that same position. The value may be null, and the clause adds nothing to any
 * index.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.impl.ES6FromClauseImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FromClauseStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class ES6FromClauseStubImpl extends JSStubBase<ES6FromClause> implements ES6FromClauseStub {

  @Nullable private final String myReferencedText;

  public ES6FromClauseStubImpl(ES6FromClause psi, StubElement parent) {
    super(psi, parent, ES6StubElementTypes.FROM_CLAUSE);
    myReferencedText = psi.getReferenceText();
  }

  /**
   * The single name read here must match the single name written by serialize, after the base
   * data.
   */
  public ES6FromClauseStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, ES6StubElementTypes.FROM_CLAUSE);
    myReferencedText = dataStream.readNameString();
  }

  @Override
  public ES6FromClause createPsi() {
    return new ES6FromClauseImpl(this);
  }

  /**
   * Empty on purpose: from clauses produce no index keys.
   */
  @Override
  public void index(IndexSink sink) {

  }

  @Override
  @Nullable
  public String getReferenceText() {
    return myReferencedText;
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    dataStream.writeName(myReferencedText);
  }
}
