/*
 * Parameter stub built from a JavaScript index proxy, created by the light function stub for each
 * parameter in the index. Rest, optional, type and initializer details come from the proxy's index
 * item, while deprecated, const and local are always false.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

class LightJSParameterStub extends StubBase<JSParameter> implements JSParameterStub {
  private final JSNamedElementProxy myProxy;

  LightJSParameterStub(JSNamedElementProxy proxy, StubElement parent) {
    // Created as a formal parameter under the given parent stub, which is the function's parameter
    // list stub.
    super(parent, JSElementTypes.FORMAL_PARAMETER);
    myProxy = proxy;
  }

  public boolean isRest() {
    return myProxy.getIndexItem().isRestParameter();
  }

  public boolean isOptional() {
    return myProxy.getIndexItem().isOptionalParameter();
  }

  public String getTypeString() {
    return myProxy.getIndexItem().getTypeString();
  }

  public boolean isTypeGuessed() {
    return myProxy.getIndexItem().isTypeGuessed();
  }

  public boolean isDeprecated() {
    return false;
  }

  public boolean isConst() {
    return false;
  }

  public String getInitializerText() {
    // The default value text comes from the index item, with no parse of the source.
    return myProxy.getIndexItem().getInitializerText();
  }

  public boolean isLocal() {
    return false;
  }

  @Override
  public String getQualifiedName() {
    return myProxy.getQualifiedName();
  }

  public JSParameter createPsi() {
    // Builds the PSI parameter straight on this stub.
    return new JSParameterImpl(this);
  }

  public String getName() {
    return myProxy.getName();
  }

  /**
   * Adds nothing to any stub index, and the next method writes no data.
   */
  public void index(IndexSink sink) {
  }

  public void serialize(StubOutputStream dataStream) throws IOException {}
}
