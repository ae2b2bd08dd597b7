/*
 * Stub for an ES6 imported binding that adds one boolean flag, whether the import is a namespace
 * import, to the flag layout inherited from named-object stubs. The PSI constructor writes the
 * flag from the binding, the stream constructor leaves restoring it to the base class, and
 * isNamespaceImport reads it back.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportedBindingImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportedBindingStub;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSNamedObjectStubBase;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ES6ImportedBindingStubImpl extends JSNamedObjectStubBase<ES6ImportedBinding> implements ES6ImportedBindingStub {

  private static final BooleanStructureElement IS_NAMESPACE = new BooleanStructureElement();
  /**
   * The combined layout appends IS_NAMESPACE after the inherited flags; getFlagsStructure returns
   * it so the flag is written and read with the same layout.
   */
  private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSNamedObjectStubBase.FLAGS_STRUCTURE, IS_NAMESPACE);

  public ES6ImportedBindingStubImpl(ES6ImportedBinding psi, StubElement parent) {
    super(psi, parent, ES6ElementTypes.IMPORTED_BINDING);
    // The flag is taken from the PSI only here; a stub loaded from a stream gets it from the
    // stored flags.
    writeFlag(IS_NAMESPACE, psi.isNamespaceImport());
  }

  public ES6ImportedBindingStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, ES6ElementTypes.IMPORTED_BINDING);
  }

  @Override
  public ES6ImportedBinding createPsi() {
    return new ES6ImportedBindingImpl(this);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  /**
   * Left empty without calling super, so imported bindings add no entries to any stub index.
   */
  @Override
  public void index(IndexSink sink) {
  }

  @Override
  public boolean isNamespaceImport() {
    return readFlag(IS_NAMESPACE);
  }
}
