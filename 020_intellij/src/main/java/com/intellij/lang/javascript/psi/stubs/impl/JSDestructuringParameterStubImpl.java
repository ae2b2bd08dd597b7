/*
 * Builds its flags structure from just the optional and rest flags, with no base structure. The
 * PSI constructor passes 0 as the last argument to the base constructor and copies both flags from
 * the element. The stream constructor reads nothing itself, so both values come back only through
 * the flags, which isOptional and isRest read directly.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.impl.JSDestructuringParameterImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stub that keeps only whether the parameter is optional and whether it is a rest parameter. It writes no
 * extra stream data and adds no index entries.
 */
public class JSDestructuringParameterStubImpl extends JSDestructuringElementStubImpl<JSDestructuringParameter> {

  private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_REST_FLAG = new BooleanStructureElement();

  /**
   * Unlike the other stubs here, this structure is not appended to a parent class's flags
   * structure.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_OPTIONAL_FLAG, IS_REST_FLAG);

  public JSDestructuringParameterStubImpl(JSDestructuringParameter psi, StubElement parent) {
    super(psi, parent, JSStubElementTypes.DESTRUCTURING_PARAMETER, 0);
    writeFlag(IS_OPTIONAL_FLAG, psi.isOptional());
    writeFlag(IS_REST_FLAG, psi.isRest());
  }

  public JSDestructuringParameterStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, JSStubElementTypes.DESTRUCTURING_PARAMETER);
  }

  public JSDestructuringParameter createPsi() {
    return new JSDestructuringParameterImpl(this);
  }

  /**
   * Deliberately empty, and it does not call super.index either.
   */
  public void index(IndexSink indexSink) {

  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  public boolean isOptional() {
    return readFlag(IS_OPTIONAL_FLAG);
  }

  public boolean isRest() {
    return readFlag(IS_REST_FLAG);
  }
}
