/*
 * Stub for a call expression that records two booleans: whether the call is a require call and
 * whether it is a define call. The PSI constructor asks the element for both and writes them as
 * flags appended to the base flags structure. The stream constructor reads no extra data and no
 * serialize override writes any, so these values travel only through the flags, which the two
 * getters read.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"UnusedDeclaration"})
public class JSCallExpressionStubImpl extends JSPossiblyStoredStubImpl<JSCallExpression> implements JSCallExpressionStub {

  private static final BooleanStructureElement IS_REQUIRE_CALL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_DEFINE_CALL_FLAG = new BooleanStructureElement();
  // Extends the base class's flags structure with the two call-kind flags, and getFlagsStructure
  // returns the result.
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSPossiblyStoredStubImpl.FLAGS_STRUCTURE, IS_REQUIRE_CALL_FLAG,
                                                                           IS_DEFINE_CALL_FLAG);

  public JSCallExpressionStubImpl(final JSCallExpression element, final StubElement parent) {
    super(element, parent, JSStubElementTypes.CALL_EXPRESSION);
    writeFlag(IS_REQUIRE_CALL_FLAG, element.isRequireCall());
    writeFlag(IS_DEFINE_CALL_FLAG, element.isDefineCall());
  }

  public JSCallExpressionStubImpl(final StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.CALL_EXPRESSION);
  }

  @Override
  public JSCallExpression createPsi() {
    return new JSCallExpressionImpl(this);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  public boolean isRequireCall() {
    return readFlag(IS_REQUIRE_CALL_FLAG);
  }

  @Override
  public boolean isDefineCall() {
    return readFlag(IS_DEFINE_CALL_FLAG);
  }
}
