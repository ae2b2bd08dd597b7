package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.ES7Decorator;
import com.intellij.psi.stubs.NamedStub;

/** The stub of a decorator: its name and the indexing data it provides. */
public interface ES7DecoratorStub extends JSImplicitElementProviderStub<ES7Decorator>, NamedStub<ES7Decorator> {
}
