package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;

/** The stub of an import specifier alias: a qualified stub with nothing of its own. */
public interface ES6ImportSpecifierAliasStub extends JSQualifiedStub<ES6ImportSpecifierAlias> {
}
