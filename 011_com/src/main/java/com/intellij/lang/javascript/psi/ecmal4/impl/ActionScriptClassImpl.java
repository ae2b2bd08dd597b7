package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSQualifiedObjectStubBase;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;

/**
 * PSI for an ActionScript class or interface: an interface is declared with the interface keyword, which a stub keeps in
 * its class-or-interface flags.
 */
public class ActionScriptClassImpl extends JSClassBase<JSClassStub<JSClass>> {
  public ActionScriptClassImpl(final ASTNode node) {
    super(node);
  }

  public ActionScriptClassImpl(@NotNull JSClassStub<JSClass> stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  @Override
  public boolean isInterface() {
    return isClassOrInterface() == JSElementBase.ClassOrInterface.INTERFACE;
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    JSClassStub<JSClass> stub = getStub();
    if (stub instanceof JSQualifiedObjectStubBase) return ((JSQualifiedObjectStubBase<?>)stub).isClassOrInterface();
    return getNode().findChildByType(JSTokenTypes.INTERFACE_KEYWORD) != null
           ? JSElementBase.ClassOrInterface.INTERFACE : JSElementBase.ClassOrInterface.CLASS;
  }

  /** The stubbed flag when a stub exists, so the tree need not be loaded; else computed from the documentation. */
  @Override
  public boolean isDeprecated() {
    JSClassStub<JSClass> stub = getStub();
    if (stub instanceof JSQualifiedObjectStubBase) return ((JSQualifiedObjectStubBase<?>)stub).isDeprecated();
    return JSDocumentationUtils.calculateDeprecated(this);
  }
}
