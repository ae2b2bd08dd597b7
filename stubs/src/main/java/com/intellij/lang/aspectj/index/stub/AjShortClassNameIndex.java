// Stand-in for the host: the stub index of AspectJ inter-type classes by short name.
package com.intellij.lang.aspectj.index.stub;

import com.intellij.lang.aspectj.psi.PsiInterTypeClass;
import com.intellij.psi.stubs.StubIndexKey;

public final class AjShortClassNameIndex {
  public static final StubIndexKey<String, PsiInterTypeClass> KEY = StubIndexKey.createIndexKey("aj.class.shortname");
}
