/*
 * Stub element type for ActionScript attribute lists. It makes the PSI wrapper for a parsed node,
 * builds a stub from that PSI, and rebuilds the same stub class from a serialized stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptAttributeListImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.impl.ActionScriptAttributeListStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class ActionScriptAttributeListElementType extends JSAttributeListElementType {
  public ActionScriptAttributeListElementType() {
    // The debug name ACTIONSCRIPT_ATTRIBUTE_LIST is fixed here, so every instance of this final
    // class carries the same name.
    super("ACTIONSCRIPT_ATTRIBUTE_LIST");
  }

  @Override
  @NotNull
  public JSAttributeListStub createStub(@NotNull final JSAttributeList psi, final StubElement<?> parentStub){
    // The stub gets this element type as well as the PSI and parent. The stub class is the same
    // one deserialize creates, so fresh and stored stubs agree.
    return new ActionScriptAttributeListStubImpl( psi, parentStub, this);
  }

  @Override
  public PsiElement construct(final ASTNode node){
    return new ActionScriptAttributeListImpl(node);
  }

  @Override
  @NotNull
  public JSAttributeListStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new ActionScriptAttributeListStubImpl(dataStream, parentStub, this);
  }
}
