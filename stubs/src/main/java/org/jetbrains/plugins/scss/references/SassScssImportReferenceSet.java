// Stand-in for the host: the file references of a Sass/SCSS @import path.
package org.jetbrains.plugins.scss.references;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SassScssImportReferenceSet extends FileReferenceSet {
  public SassScssImportReferenceSet(@NotNull PsiElement element, @NotNull String text, @NotNull TextRange range,
                                    @Nullable FileType... fileTypes) {
    super(text, element, range.getStartOffset());
  }

  @Override
  public FileReference createFileReference(TextRange range, int index, String text) {
    return new SassScssImportReference(this, range, index, text);
  }
}
