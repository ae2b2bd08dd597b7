/*
 * Stub for a JavaScript function expression that adds one boolean flag, whether the function is a
 * shorthand arrow function, to the flag layout inherited from the base function stub. The
 * PSI-based constructor lets the base class fill in the shared data and then records the flag. The
 * stream-based constructor leaves reading entirely to the base class, which learns the layout from
 * getFlagsStructure. isShorthandArrowFunction reads the flag back, and createPsi rebuilds a PSI
 * element from the stub.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.psi.tree.IElementType;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSFunctionExpressionStubImpl<PsiT extends JSFunctionExpression> extends JSFunctionStubBaseImpl<PsiT> implements JSFunctionExpressionStub<PsiT> {
  private static final BooleanStructureElement IS_SHORTHAND_ARROW_FUNCTION_FLAG = new BooleanStructureElement();
  protected static final FlagsStructure FLAGS_STRUCTURE;

  static {
    // Chaining the base structure keeps every inherited flag in the layout and adds the
    // arrow-function bit to it.
    FLAGS_STRUCTURE = new FlagsStructure(JSFunctionStubBaseImpl.FLAGS_STRUCTURE, IS_SHORTHAND_ARROW_FUNCTION_FLAG);
  }

  public JSFunctionExpressionStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    this(dataStream, parentStub, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  public JSFunctionExpressionStubImpl(PsiT function, StubElement parent, @NotNull IElementType elementType) {
    super(function, parent, elementType);
    // Written only after the base constructor has run, so the inherited fields are already filled
    // in.
    writeFlag(IS_SHORTHAND_ARROW_FUNCTION_FLAG, function.isShorthandArrowFunction());
  }

  protected JSFunctionExpressionStubImpl(StubInputStream dataStream,
                                         StubElement parentStub,
                                         @NotNull IElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    // Overridden so the base class reads and writes flags with the extended layout; without it the
    // arrow-function bit would not be part of the layout.
    return FLAGS_STRUCTURE;
  }

  @Override
  public PsiT createPsi() {
    // Always uses the FUNCTION_EXPRESSION element type, whatever type the stub was built with;
    // subclasses override this.
    return (PsiT) new JSFunctionExpressionImpl(this, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  @Override
  public boolean isShorthandArrowFunction() {
    return readFlag(IS_SHORTHAND_ARROW_FUNCTION_FLAG);
  }
}
