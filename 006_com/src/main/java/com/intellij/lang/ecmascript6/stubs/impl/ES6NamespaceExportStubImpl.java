/*
 * Stub for an ES6 namespace export that adds no data of its own beyond what JSNamedObjectStubBase
 * stores. Both constructors delegate straight to the base, which handles the named-object data and
 * its serialization. createPsi wraps the stub in a namespace-export PSI element, and index is
 * overridden with an empty body, so this stub contributes no index keys.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6NamespaceExport;
import com.intellij.lang.ecmascript6.psi.impl.ES6NamespaceExportImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6NamespaceExportStub;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.stubs.impl.JSNamedObjectStubBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6NamespaceExportStubImpl extends JSNamedObjectStubBase<ES6NamespaceExport> implements ES6NamespaceExportStub {
  public ES6NamespaceExportStubImpl(@NotNull ES6NamespaceExport psi,
                                    @NotNull StubElement parent,
                                    @NotNull JSStubElementType<ES6NamespaceExportStub, ES6NamespaceExport> elementType) {
    super(psi, parent, elementType);
  }

  public ES6NamespaceExportStubImpl(@NotNull StubInputStream dataStream, @Nullable StubElement parentStub, @NotNull IStubElementType elementType)
    throws IOException {
    super(dataStream, parentStub, elementType);
  }

  /**
   * Always passes ES6StubElementTypes.NAMESPACE_EXPORT, whatever element type the stub was built
   * with.
   */
  @Override
  @NotNull
  public ES6NamespaceExport createPsi() {
    return new ES6NamespaceExportImpl(this, ES6StubElementTypes.NAMESPACE_EXPORT);
  }

  /**
   * The empty body replaces any indexing the base class would do, since super is not called.
   */
  @Override
  public void index(@NotNull IndexSink sink) {

  }
}
