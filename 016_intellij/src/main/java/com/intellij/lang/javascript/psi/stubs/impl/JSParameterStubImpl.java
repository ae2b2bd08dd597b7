/*
 * Stub for a JavaScript function parameter that adds optional and rest flags on top of the
 * variable stub's flags, and opts out of member, qualified-name and implicit-element indexing. The
 * flags come either from the PSI parameter or from the arguments of the name-based constructor.
 * The stream constructor reads nothing beyond the base class, since this class adds only flags and
 * does not override serialize.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSParameterStubImpl extends JSVariableStubBaseImpl<JSParameter> implements JSParameterStub {

  private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_REST_FLAG = new BooleanStructureElement();

  /**
   * Extends the variable stub's flag layout with two flags; getFlagsStructure returns this, so
   * both flags belong to this stub's layout.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSVariableStubBaseImpl.FLAGS_STRUCTURE, IS_OPTIONAL_FLAG, IS_REST_FLAG);

  public JSParameterStubImpl(final JSParameter psi, final StubElement parent, @NotNull IElementType type) {
    super(psi, parent, type);
    writeFlag(IS_OPTIONAL_FLAG, psi.isOptional());
    writeFlag(IS_REST_FLAG, psi.isRest());
  }

  public JSParameterStubImpl(final StubInputStream dataStream, final StubElement parentStub, @NotNull final IElementType type)
    throws IOException {
    super(dataStream, parentStub, type);
  }

  /**
   * Parameters are not reported as members.
   */
  protected boolean doIndexMember() {
    return false;
  }

  /**
   * No qualified-name entry is made for a parameter, whatever the qualifier.
   */
  protected boolean doIndexQualifiedName(final String qualifier, final String fullQualifiedName) {
    return false;
  }

  public JSParameterStubImpl(final String name, final boolean rest, final String typeFromComment, final String initializer,
                             final StubElement parentStub) {
    // A rest parameter's type is always recorded as "Array". With rest true and typeFromComment
    // "string", the stub stores "Array"; with rest false, it stores "string" unchanged.
    super(name, false, rest ? "Array":typeFromComment, initializer, null, parentStub, JSContext.UNKNOWN, JSAttributeList.AccessType.PACKAGE_LOCAL,
          JSStubElementTypes.FORMAL_PARAMETER);
    // A parameter counts as optional exactly when it has an initializer: initializer "0" gives
    // optional true, and null gives false.
    writeFlag(IS_OPTIONAL_FLAG, initializer != null);
    writeFlag(IS_REST_FLAG, rest);
  }

  public JSParameter createPsi() {
    return new JSParameterImpl(this);
  }

  public boolean isRest() {
    return readFlag(IS_REST_FLAG);
  }

  public boolean isOptional() {
    return readFlag(IS_OPTIONAL_FLAG);
  }

  /**
   * A parameter declares no implicit elements, so it carries no indexing data.
   */
  @Override
  public JSElementIndexingData getIndexingData() {
    return null;
  }

  @Override
  @NotNull
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }
}
