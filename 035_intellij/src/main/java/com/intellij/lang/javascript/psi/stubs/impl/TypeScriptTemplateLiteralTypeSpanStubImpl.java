/*
 * Stub for a single span of a TypeScript template literal type, holding only its casing as a flag.
 * The PSI-based constructor packs the casing into the flags while building the stub, the stream
 * constructor leaves all reading to the base class, and getCasing unpacks the flag again.
 * createPsi rebuilds the span element from this stub.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateCasing;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTemplateLiteralTypeSpanImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeSpanStub;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTemplateLiteralTypeSpanStubImpl extends JSStubBase<TypeScriptTemplateLiteralTypeSpan> implements
                                                                                                            TypeScriptTemplateLiteralTypeSpanStub {

  /**
   * Enum-valued flag carrying the span's casing; it is the only element of FLAGS_STRUCTURE below,
   * which getFlagsStructure hands to the base.
   */
  private static final EnumStructureElement<TypeScriptTemplateCasing> CASING_FLAG
    = new EnumStructureElement<>(TypeScriptTemplateCasing.class);

  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(CASING_FLAG);

  public TypeScriptTemplateLiteralTypeSpanStubImpl(@NotNull TypeScriptTemplateLiteralTypeSpan psi,
                                                   StubElement parent,
                                                   @NotNull IStubElementType elementType) {
    super(psi, parent, elementType);
    writeFlag(CASING_FLAG, psi.getCasing());
  }

  public TypeScriptTemplateLiteralTypeSpanStubImpl(@NotNull StubInputStream dataStream,
                                                   StubElement parentStub,
                                                   @NotNull IStubElementType elementType)
    throws IOException {
    // Nothing beyond the base data is read here; this class has no serialize override and keeps
    // the casing only as a flag.
    super(dataStream, parentStub, elementType);
  }

  @Override
  public TypeScriptTemplateLiteralTypeSpan createPsi() {
    return new TypeScriptTemplateLiteralTypeSpanImpl(this, TypeScriptStubElementTypes.TEMPLATE_LITERAL_TYPE_SPAN);
  }

  @NotNull
  @Override
  public TypeScriptTemplateCasing getCasing() {
    TypeScriptTemplateCasing casing = readFlag(CASING_FLAG);
    return casing;
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  /**
   * Span stubs add no entries to any index.
   */
  public void index(IndexSink sink) {

  }
}
