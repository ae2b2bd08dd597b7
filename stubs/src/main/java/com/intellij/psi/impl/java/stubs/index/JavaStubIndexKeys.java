// Stand-in for the host: the names of the Java stub indexes.
package com.intellij.psi.impl.java.stubs.index;

import com.intellij.psi.PsiClass;
import com.intellij.psi.stubs.StubIndexKey;

public interface JavaStubIndexKeys {
  StubIndexKey<String, PsiClass> CLASS_SHORT_NAMES = StubIndexKey.createIndexKey("java.class.shortname");
  StubIndexKey<Integer, PsiClass> CLASS_FQN = StubIndexKey.createIndexKey("java.class.fqn");
}
