/*
 * Resolves a LESS namespace element to the parameterless mixins that can serve as that namespace.
 * It follows the same path as mixin invocation resolving: an index lookup by full name within the
 * resolving scope, a match check against the namespace enclosing this one, and a split into
 * imported-file results followed by name-only results. The reference range skips the element's
 * first character, renaming goes to the element, and completion variants are always empty.
 */
package org.jetbrains.plugins.less.references;

import com.google.common.collect.Lists;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.less.LESSUtil;
import org.jetbrains.plugins.less.psi.LESSMixin;
import org.jetbrains.plugins.less.psi.impl.LESSNamespace;
import org.jetbrains.plugins.less.psi.stubs.LessMixinIndex;

public class LESSNamespaceReference extends PsiPolyVariantReferenceBase<LESSNamespace> {

  public LESSNamespaceReference(LESSNamespace element) {
    super(element);
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(myElement);
    final Collection<VirtualFile> importedFiles = CssUtil.getImportedFiles(myElement.getContainingFile(),
                                                                           myElement, false);
    // This is the namespace that encloses this element, and it is passed to the matcher in place
    // of an invocation namespace.
    final String parentNamespace = myElement.getNamespace();
    final Collection<ResolveResult> result = Lists.newLinkedList();
    final Collection<ResolveResult> resultResolvedByNameOnly = Lists.newLinkedList();

    LessMixinIndex.process(
        myElement.getFullName(),
        myElement.getProject(),
        scope,
        (LESSMixin mixin) -> {
          // A mixin with parameters never qualifies, even when its name and namespace match.
          if (!mixin.hasParameters() && LESSUtil.isMixinMatchesWithInvocation(mixin, myElement, parentNamespace)) {
            // Mixins outside the imported files are still kept, but they are flagged invalid so
            // callers can tell they were found by name only.
            final boolean validResult = importedFiles.contains(mixin.getContainingFile().getVirtualFile());
            PsiElementResolveResult resolveResult = new PsiElementResolveResult(
                mixin.getTargetForReference(), validResult);
            if (validResult) {
              result.add(resolveResult);
            }
            else {
              resultResolvedByNameOnly.add(resolveResult);
            }
          }
          return true;
        });

    // Name-only results go after the valid ones, so the first entries of the array always come
    // from imported files when any exist.
    result.addAll(resultResolvedByNameOnly);

    ResolveResult[] results = result.toArray(new ResolveResult[result.size()]);
    return results;
  }

  @NotNull
  public Object[] getVariants() {
    Object[] variants = ArrayUtil.EMPTY_OBJECT_ARRAY;
    return variants;
  }

  @Override
  protected TextRange calculateDefaultRangeInElement() {
    // The range runs from offset 1 to the end of the element's text; text of length 3 gives start
    // 1 and length 2. Empty text yields EMPTY_RANGE.
    return myElement.getText().length() > 0 ? TextRange.from(1, myElement.getTextLength() - 1) : TextRange.EMPTY_RANGE;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    return myElement.setName(newElementName);
  }
}
