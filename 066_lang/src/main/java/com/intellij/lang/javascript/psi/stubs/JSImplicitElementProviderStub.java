/*
 * Base for stubs of elements that provide implicit elements. It gives access to their stored
 * indexing data, which can be null.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.Nullable;

public interface JSImplicitElementProviderStub<T extends JSElement> extends JSStubElement<T> {
  @Nullable JSElementIndexingData getIndexingData();
}
