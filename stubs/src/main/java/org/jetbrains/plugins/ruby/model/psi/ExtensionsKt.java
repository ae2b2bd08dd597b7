// Stand-in for the Ruby plug-in: finding the symbol references that the element and its parents hold over a range.
package org.jetbrains.plugins.ruby.model.psi;

import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ExtensionsKt {
  private ExtensionsKt() {
  }

  public static @NotNull <T extends PsiSymbolReference> Collection<T> findSymbolReferencesInRange(@NotNull PsiElement element,
                                                                                                 @NotNull TextRange rangeInElement,
                                                                                                 @NotNull Class<T> referenceClass) {
    TextRange range = rangeInElement.shiftRight(element.getTextRange().getStartOffset());
    List<T> found = new ArrayList<>();
    for (PsiElement host = element; host != null; host = host.getParent()) {
      if (!(host instanceof PsiSymbolReferenceHost)) continue;
      for (PsiSymbolReference reference : ((PsiSymbolReferenceHost)host).getSymbolReferences()) {
        TextRange absolute = reference.getRangeInElement().shiftRight(reference.getElement().getTextRange().getStartOffset());
        if (referenceClass.isInstance(reference) && absolute.getStartOffset() <= range.getStartOffset()
            && range.getEndOffset() <= absolute.getEndOffset()) {
          found.add(referenceClass.cast(reference));
        }
      }
    }
    return found;
  }
}
