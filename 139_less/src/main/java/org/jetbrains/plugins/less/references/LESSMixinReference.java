/*
 * Resolves a LESS mixin invocation to the mixin definitions it can stand for. multiResolve looks
 * up the invocation's full name in the mixin stub index within the element's resolving scope and
 * keeps each mixin that LESSUtil matches against the invocation and its namespace. Matches from
 * files imported by the invocation's file come first and are marked valid; the rest follow, marked
 * as resolved by name only. The reference range drops the first character of the full-name
 * identifier, renaming is delegated to the invocation element, and no completion variants are
 * offered.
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
import org.jetbrains.plugins.less.psi.LESSMixinInvocation;
import org.jetbrains.plugins.less.psi.stubs.LessMixinIndex;

public class LESSMixinReference extends PsiPolyVariantReferenceBase<LESSMixinInvocation> {

  public LESSMixinReference(LESSMixinInvocation element) {
    super(element);
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(myElement);
    final Collection<VirtualFile> importedFiles = CssUtil.getImportedFiles(myElement.getContainingFile(),
                                                                           myElement, false);
    // Two lists are kept so that imported-file matches can be placed ahead of name-only matches
    // without sorting.
    final Collection<ResolveResult> result = Lists.newLinkedList();
    final Collection<ResolveResult> resultResolvedByNameOnly = Lists.newLinkedList();

    final String invocationNamespace = myElement.getNamespace();
    LessMixinIndex.process(
        myElement.getFullName(),
        myElement.getProject(),
        scope,
        mixin -> {
          if (LESSUtil.isMixinMatchesWithInvocation(mixin, myElement, invocationNamespace)) {
            // A match is valid only when its containing file is among importedFiles; otherwise it
            // is still returned, but with validResult false.
            final boolean validResult = importedFiles.contains(mixin.getContainingFile().getVirtualFile());
            PsiElementResolveResult resolveResult = new PsiElementResolveResult(
                mixin.getTargetForReference(), validResult);
            if (validResult) {
              result.add(resolveResult);
            } else {
              resultResolvedByNameOnly.add(resolveResult);
            }
          }
          // Returning true keeps the index walk going, so every candidate with this name is
          // checked.
          return true;
        });

    // With one imported match A and one unimported match B, the array is [A valid, B invalid].
    result.addAll(resultResolvedByNameOnly);

    ResolveResult[] results = result.toArray(new ResolveResult[result.size()]);
    return results;
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    Object[] variants = ArrayUtil.EMPTY_OBJECT_ARRAY;
    return variants;
  }

  @Override
  protected TextRange calculateDefaultRangeInElement() {
    final PsiElement fullNameIdentifier = myElement.getFullNameIdentifier();
    // The range starts one character past the identifier's offset in its parent and spans its
    // length minus one; an identifier of length 5 at offset 2 gives start 3, length 4. A missing
    // or empty identifier yields EMPTY_RANGE.
    return fullNameIdentifier != null && fullNameIdentifier.getText().length() > 0 ? 
           TextRange.from(fullNameIdentifier.getStartOffsetInParent() + 1, fullNameIdentifier.getTextLength() - 1) : TextRange.EMPTY_RANGE;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    return myElement.setName(newElementName);
  }
}
