/*
 * File-level stub for JavaScript that remembers the file's language, from which getType picks the
 * file element type, and carries the file's JSFileCachedData. It is built either from a live
 * JSFile or, with no PSI, from a language and cached data that have already been read.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.tree.IStubFileElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileStubImpl extends PsiFileStubImpl<JSFile> implements PsiFileStub<JSFile> {

  private final Language myLanguage;
  /**
   * Volatile, so data set by setCachedData after construction is seen by other threads reading the
   * stub.
   */
  @Nullable private volatile JSFileCachedData myData;

  public JSFileStubImpl(@NotNull final JSFile file) {
    super(file);
    myLanguage = file.getLanguage();
    // Only JSFileBaseImpl files can supply data already computed; when tryGetCachedData gives
    // null, JSFileStubBuilder fills it after its walk.
    if (file instanceof JSFileBaseImpl) {
      myData = ((JSFileBaseImpl)file).tryGetCachedData();
    }
  }

  public JSFileStubImpl(Language language, @NotNull JSFileCachedData cachedData) {
    // No PSI file backs this stub, so the cached data must be supplied up front.
    super(null);
    myLanguage = language;
    myData = cachedData;
  }

  @Override
  public IStubFileElementType getType() {
    return JSFileElementType.getByLanguage(myLanguage);
  }

  @Nullable
  public JSFileCachedData getCachedData() {
    return myData;
  }

  public void setCachedData(@NotNull JSFileCachedData cachedData) {
    myData = cachedData;
  }

  public Language getLanguage() {
    return myLanguage;
  }
}
