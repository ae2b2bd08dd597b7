/*
 * Holds the stub for a JS file: its file element type, the per-file cached data and the set of
 * referenced paths. One constructor reads these from a live JSFile, using JSFileElementTypes.FILE
 * when the file reports no element type; the other takes all three values directly and passes no
 * PSI to the superclass. The cached data can be replaced later through setCachedData.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl;
import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSFileStubImpl extends PsiFileStubImpl<JSFile> implements JSFileStub {

  private final @NotNull IFileElementType myFileElementType;
  /**
   * Volatile, so data set after construction is visible to other threads calling getCachedData; it
   * stays null for files that are not JSFileBaseImpl until set.
   */
  private volatile @Nullable JSFileCachedData myData;
  private final @Nullable Set<String> myReferencedPaths;

  public JSFileStubImpl(final @NotNull JSFile file) {
    super(file);
    IFileElementType fileElementType = file.getFileElementType();
    myFileElementType = fileElementType != null ? fileElementType : JSFileElementTypes.FILE;
    if (file instanceof JSFileBaseImpl) {
      myData = ((JSFileBaseImpl)file).tryGetCachedData();
    }
    myReferencedPaths = file.getReferencedPaths();
  }

  @SuppressWarnings("ConstantConditions")
  public JSFileStubImpl(final @NotNull IFileElementType fileElementType,
                        final @NotNull JSFileCachedData data,
                        final @NotNull Set<String> referencedPaths) {
    super(null);
    myFileElementType = fileElementType;
    myData = data;
    myReferencedPaths = referencedPaths;
  }

  public @NotNull IElementType getFileElementType() {
    return myFileElementType;
  }

  @Override
  public IElementType getElementType() {
    return getFileElementType();
  }

  public @Nullable JSFileCachedData getCachedData() {
    return myData;
  }

  public void setCachedData(final @NotNull JSFileCachedData data) {
    myData = data;
  }

  public @Nullable Set<String> getReferencedPaths() {
    return myReferencedPaths;
  }
}
