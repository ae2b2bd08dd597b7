package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;

/** The stub of an export specifier alias: a qualified stub with nothing of its own. */
public interface ES6ExportSpecifierAliasStub extends JSQualifiedStub<ES6ExportSpecifierAlias> {
}
