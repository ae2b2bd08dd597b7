/*
 * ActionScript classes use this stub element type. It pairs ActionScriptClassImpl PSI with
 * ActionScriptClassStubImpl stubs, which are built either from live PSI or from a stub stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptClassImpl;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.lang.javascript.psi.stubs.impl.ActionScriptClassStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ActionScriptClassElementType extends JSClassElementTypeBase<JSClass, JSClassStub<JSClass>> {
  public ActionScriptClassElementType() {
    super("ACTIONSCRIPT_CLASS");
  }

  @Override
  @NotNull
  public JSClassStub<JSClass> createStub(@NotNull final JSClass psi, final StubElement parentStub){
    // This type is handed to the stub so the stub records which element type produced it. The
    // stream constructor in deserialize receives it the same way.
    return new ActionScriptClassStubImpl( psi, parentStub, this);
  }

  @Override
  public PsiElement construct(final ASTNode node){
    // The PSI is made straight from the AST node, with no check on the node's contents.
    return new ActionScriptClassImpl(node);
  }

  @Override
  @NotNull
  public JSClassStub<JSClass> deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new ActionScriptClassStubImpl(dataStream, parentStub, this);
  }
}
