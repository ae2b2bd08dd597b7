/*
 * Resolves a LESS variable usage to its declarations, caching results through ResolveCache.
 * multiResolve hands off to innerResolve via a shared stateless resolver. A variable that names
 * its own declaration resolves straight to it. Otherwise declarations with the same name are
 * looked up in the variable index and kept if visible, with imported-file matches preferred.
 * Inside a mixin, "arguments" also resolves to a parameter list. Name-only matches are returned
 * only when no valid match exists, and several valid matches are narrowed by the override filter
 * when code is complete. Equality and hashing use the element and the range.
 */
package org.jetbrains.plugins.less.references;

import com.google.common.collect.Lists;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.less.LessLangUtil;
import org.jetbrains.plugins.less.psi.LESSMixin;
import org.jetbrains.plugins.less.psi.LESSVariableDeclaration;
import org.jetbrains.plugins.less.psi.impl.LESSVariableImpl;
import org.jetbrains.plugins.less.psi.impl.LessParameterList;
import org.jetbrains.plugins.less.psi.stubs.LessVariableIndex;

public class LESSVariableReference extends PsiPolyVariantReferenceBase<LESSVariableImpl> {
  @NonNls private static final String ARGUMENTS_VARIABLE_NAME = "arguments";
  /**
   * The resolver holds no state and only calls innerResolve, so one instance can serve every
   * reference passed through the cache.
   */
  private static final ResolveCache.PolyVariantResolver<LESSVariableReference> MY_RESOLVER = new ResolveCache.PolyVariantResolver<LESSVariableReference>() {
    @Override
    @NotNull
    public ResolveResult[] resolve(@NotNull LESSVariableReference reference, boolean incompleteCode) {
      ResolveResult[] results = reference.innerResolve(incompleteCode);
      return results;
    }
  };

  public LESSVariableReference(LESSVariableImpl lessVariable) {
    super(lessVariable);
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // The third argument asks the cache to guard against recursive resolving of the same
    // reference.
    ResolveResult[] results = ResolveCache.getInstance(myElement.getProject()).resolveWithCaching(this, MY_RESOLVER, true, incompleteCode);
    return results;
  }

  public ResolveResult[] innerResolve(boolean incompleteCode) {
    final String variableName = myElement.getName();

    // During completion the tree may be a copy, so the declaration is mapped back to its original
    // and can be compared by identity with the index results below.
    final LESSVariableDeclaration originalParentDeclaration = getParentVariableDeclaration();
    // When the variable is the direct child of a declaration, it is that declaration's own name,
    // and it resolves only to it, as a valid result.
    if (originalParentDeclaration != null && myElement.getParent() instanceof LESSVariableDeclaration) {
      return new ResolveResult[] {new PsiElementResolveResult(originalParentDeclaration, true)};
    }

    // The nearest enclosing mixin matters only for the implicit "arguments" variable.
    final LESSMixin mixin = PsiTreeUtil.getParentOfType(myElement, LESSMixin.class);
    final Collection<ResolveResult> result = Lists.newLinkedList();
    final Collection<ResolveResult> resultResolvedByNameOnly = Lists.newLinkedList();
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(myElement);

    // when the variable sits inside a parameter list, the arguments belong to the enclosing mixin
    final LessParameterList argumentList = PsiTreeUtil.getParentOfType(myElement, LessParameterList.class);

    Set<VirtualFile> importedFiles = CssUtil.getImportedFiles(myElement.getContainingFile(), myElement, false);

    LessVariableIndex.process(
        variableName,
        myElement.getProject(),
        scope,
        (LESSVariableDeclaration declaration) -> {
          // The declaration that encloses this usage is skipped, so a variable used in its own
          // declaration's value does not resolve to itself.
          if (originalParentDeclaration == declaration) {
            return true;
          }
          
          if (LessLangUtil.isVisibleDeclaration(declaration, myElement)) {
            // As with mixins, a visible declaration outside the imported files is kept separately
            // as a name-only result.
            final boolean validResult = importedFiles.contains(declaration.getContainingFile().getVirtualFile());
            PsiElementResolveResult resolveResult = new PsiElementResolveResult(declaration, validResult);
            if (validResult) {
              result.add(resolveResult);
            } else {
              resultResolvedByNameOnly.add(resolveResult);
            }
          }
          return true;
        });
    
    // Parameter lists added here count as valid results, so they stop the name-only fallback below
    // from being used.
    if (ARGUMENTS_VARIABLE_NAME.equals(variableName) && mixin != null) {
      if (argumentList == null) {
        addReferenceToAllMixinArguments(result, mixin);
      }
      else {
        // When the usage is itself inside a parameter list, the next mixin outward supplies the
        // list; if there is none, nothing is added.
        final LESSMixin parentMixin = PsiTreeUtil.getParentOfType(mixin, LESSMixin.class);
        if (parentMixin != null) {
          addReferenceToAllMixinArguments(result, parentMixin);
        }
      }
    }
    // find resolved elements by name only
    if (result.isEmpty()) {
      // This may be an empty array when neither list has entries.
      return resultResolvedByNameOnly.toArray(new ResolveResult[resultResolvedByNameOnly.size()]);
    }

    // case when we have ovorride references
    if (!incompleteCode && result.size() > 1) {
      // If the filter returns null, all valid results are returned unchanged.
      final ResolveResult singleResult = LessLangUtil.filterOverridedResults(result, myElement);
      if (singleResult != null) {
        return new ResolveResult[]{singleResult};
      }
    }

    return result.toArray(new ResolveResult[result.size()]);
  }

  /**
   * A mixin with no parameter list element adds nothing.
   */
  private static void addReferenceToAllMixinArguments(Collection<ResolveResult> result, LESSMixin mixin) {
    final LessParameterList argumentListOfParentMixin = mixin.getParameterListElement();
    if (argumentListOfParentMixin != null) {
      result.add(new PsiElementResolveResult(argumentListOfParentMixin, true));
    }
  }

  @Nullable
  private LESSVariableDeclaration getParentVariableDeclaration() {
    final LESSVariableDeclaration parentDeclaration = PsiTreeUtil.getParentOfType(myElement, LESSVariableDeclaration.class);
    return parentDeclaration != null ? (LESSVariableDeclaration) CompletionUtil.getOriginalElement(parentDeclaration) : null;
  }

  @Override
  protected TextRange calculateDefaultRangeInElement() {
    final String name = myElement.getName();
    // The range covers the last name.length() characters of the text; text "@width" (length 6)
    // with name "width" (length 5) gives 1 to 6. An empty name yields EMPTY_RANGE.
    return name.length() > 0 ? 
           new TextRange(myElement.getTextLength() - name.length(), myElement.getTextLength()) : TextRange.EMPTY_RANGE;
  }

  /**
   * Rename here only variable, i.e. '@width', but not variable declaration i.e. 'width'
   */
  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    return myElement.setName(newElementName);
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Only declarations count as targets, so a parameter list reached through "arguments" is never
    // reported as referenced by this usage.
    return element instanceof LESSVariableDeclaration && super.isReferenceTo(element);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LESSVariableReference that = (LESSVariableReference) o;

    // Two references are equal when they share the element and the range, which matches the fields
    // that hashCode combines.
    if (!myElement.equals(that.myElement)) return false;
    if (!getRangeInElement().equals(that.getRangeInElement())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // The null check keeps hashCode from throwing even though equals dereferences myElement.
    int result = myElement != null ? myElement.hashCode() : 0;
    result = 31 * result + getRangeInElement().hashCode();
    return result;
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    Object[] variants = ArrayUtil.EMPTY_OBJECT_ARRAY;
    return variants;
  }
}
