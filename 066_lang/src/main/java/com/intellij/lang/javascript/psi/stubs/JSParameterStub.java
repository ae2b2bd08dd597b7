/*
 * Parameter stub that combines variable stub data and indexing data with rest and optional flags.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSParameter;

public interface JSParameterStub extends JSVariableStubBase<JSParameter>, JSVariableStub<JSParameter>, JSImplicitElementProviderStub<JSParameter> {
  boolean isRest();

  boolean isOptional();
}
