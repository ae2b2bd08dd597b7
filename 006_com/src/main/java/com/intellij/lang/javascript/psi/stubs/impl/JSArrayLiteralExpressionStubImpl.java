/*
 * Stub for an array literal that keeps no data of its own beyond the base stub. Its only job is
 * indexing: it asks each framework indexing handler for a custom string key from the PSI and
 * records every non-null key.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSArrayLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSArrayLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSCustomStringIndex;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

public class JSArrayLiteralExpressionStubImpl extends JSStubBase<JSArrayLiteralExpression> implements JSArrayLiteralExpressionStub {

  public JSArrayLiteralExpressionStubImpl(final JSArrayLiteralExpression clazz, final StubElement parent) {
    super(clazz, parent, JSStubElementTypes.ARRAY_LITERAL_EXPRESSION);
  }

  public JSArrayLiteralExpressionStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.ARRAY_LITERAL_EXPRESSION);
  }

  @Override
  public JSArrayLiteralExpression createPsi() {
    return new JSArrayLiteralExpressionImpl(this);
  }

  public void index(final IndexSink sink) {
    // Every handler is asked, so one array literal can record several keys, and handlers that
    // return null add nothing.
    for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getIndexingHandlers()) {
      final String key = indexingHandler.getCustomStringIndexKey(getPsi());
      if (key != null) {
        // Each key is recorded as an occurrence in JSCustomStringIndex.
        sink.occurrence(JSCustomStringIndex.KEY, key);
      }
    }
  }
}
