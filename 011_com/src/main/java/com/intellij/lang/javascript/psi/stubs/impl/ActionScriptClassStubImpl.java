/*
 * Keeps an ActionScript class or interface in the stub tree through the qualified-object stub
 * base. ActionScriptClassImpl reads the flags of that base for its class-or-interface and
 * deprecation answers, so it does not load the syntax tree.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptClassImpl;
import com.intellij.lang.javascript.psi.stubs.JSClassStub;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Stub for ActionScript classes and interfaces; built from PSI when indexing, or read back from a stub stream. */
public class ActionScriptClassStubImpl extends JSQualifiedObjectStubBase<JSClass> implements JSClassStub<JSClass> {
  public ActionScriptClassStubImpl(JSClass clazz, StubElement parent, @NotNull IStubElementType type) {
    super(clazz, parent, type);
  }

  public ActionScriptClassStubImpl(StubInputStream dataStream, StubElement parentStub, @NotNull IStubElementType type) throws IOException {
    super(dataStream, parentStub, type);
  }

  @Override
  public JSClass createPsi() {
    // Because this stub is a JSQualifiedObjectStubBase, the created ActionScriptClassImpl answers
    // isInterface and isDeprecated from it instead of searching for the interface keyword or
    // parsing the documentation.
    return new ActionScriptClassImpl(this, getStubType());
  }
}
