/*
 * Shared base for ES6 import and export specifiers whose PSI element is also its own reference,
 * with the reference range limited to the identifier-name child. The referenced name, the default
 * flag and the enclosing declaration are read from the stub when one exists, and from the AST
 * otherwise. Subclasses supply multiResolve with a visited collection. resolveOverAliases uses it
 * to replace each alias result with whatever that alias points at, recursing through a shared
 * visited set seeded with the starting specifier. bindToElement rewrites the name token in place,
 * and plain rename requests are rejected.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportExportSpecifierStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPolyVariantReferenceBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class ES6ImportExportSpecifierBase<T extends ES6ImportExportSpecifierStub>
  extends JSPolyVariantReferenceBase<T>
  implements BindablePsiReference, ES6ImportExportSpecifier, StubBasedPsiElement<T> {
  public ES6ImportExportSpecifierBase(ASTNode node) {super(node);}

  public ES6ImportExportSpecifierBase(T stub, IStubElementType type) {super(stub, type);}

  public ES6ImportExportSpecifierBase(T stub, com.intellij.psi.tree.IElementType type) {super(stub, type);}

  /** The node of the name a specifier without alias declares: its referenced name; null for another node. */
  @Nullable
  public static ASTNode getDeclarationNameElement(@NotNull ASTNode node) {
    PsiElement psi = node.getPsi();
    PsiElement name = psi instanceof ES6ImportExportSpecifierBase ? ((ES6ImportExportSpecifierBase<?>)psi).getReferenceNameElement() : null;
    return name != null ? name.getNode() : null;
  }

  /**
   * Walks the elements the declaration's from-clause resolves to and returns the first default
   * export found, as a single result. It returns an empty array when there is no declaration or
   * from-clause, when no target is a JSElement, or when none of them has a default export.
   */
  @NotNull
  protected static ResolveResult[] resolveDefaultExport(@NotNull ES6ImportExportSpecifierBase specifier) {
    final ES6FromClause clause = specifier.getDeclarationFromClause();
    if (clause != null) {
      for (PsiElement element : clause.resolveReferencedElements()) {
        if (element instanceof JSElement) {
          final JSElement defaultExport = ES6PsiUtil.findDefaultExport((JSElement)element);
          if (defaultExport != null) {
            return new ResolveResult[] {new JSResolveResult(defaultExport)};
          }
        }
      }
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  @Nullable
  protected ASTNode getReferenceElement() {
    // Returns the first child whose type is in IDENTIFIER_NAMES, or null when there is none;
    // callers such as getRangeInElement and bindToElement handle the null case themselves.
    return getNode().findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
  }

  @Override
  public TextRange getRangeInElement() {
    int startOffset;
    int length;
    ASTNode nameIdentifier = getReferenceElement();
    if (nameIdentifier != null) {
      // Offsets are made relative to this element: a specifier starting at 100 with a 3-character
      // name at 104 gives the range (4, 7). With no name child, the whole element text is the
      // range.
      startOffset = nameIdentifier.getTextRange().getStartOffset() - getNode().getStartOffset();
      length = nameIdentifier.getTextLength();
    }
    else {
      startOffset = 0;
      length = getTextLength();
    }
    return new TextRange(startOffset, startOffset + length);
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    TextRange rangeInElement = getRangeInElement();
    return getText().substring(rangeInElement.getStartOffset(), rangeInElement.getEndOffset());
  }

  @NotNull
  @Override
  public String getReferenceName() {
    // The stub path answers without loading the AST; the AST path falls back to the text under
    // getRangeInElement.
    final T stub = getStub();
    if (stub != null) {
      return stub.getReferencedName();
    }
    return getCanonicalText();
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
    // Any rename request through this reference fails; only bindToElement rewrites the name token.
    throw new IncorrectOperationException("Unexpected rename request");
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    // Targets that are not named elements leave the tree unchanged.
    if (!(element instanceof JSNamedElement)) return this;
    final String newName = ((JSNamedElement)element).getName();
    final ASTNode referenceElement = getReferenceElement();
    // The tree is edited only when there is a new name, an existing name token and different text,
    // so binding to the same name changes nothing.
    if (newName != null && referenceElement != null && !newName.equals(referenceElement.getText())) {
      Project project = getProject();
      // The replacement identifier is built for this element's language dialect, so the new token
      // matches the surrounding file.
      final ASTNode nameElement = JSChangeUtil
        .createNameIdentifier(project, newName, DialectDetector.languageDialectOfElement(this));
      getNode().replaceChild(referenceElement, nameElement);
    }
    return this;
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  @Nullable
  public ES6ImportExportDeclaration getDeclaration() {
    T stub = getStub();
    // With a stub, the declaration is found among the parent stubs without touching the AST.
    if (stub != null) return (ES6ImportExportDeclaration)stub.getParentStubOfType(ES6ImportExportDeclaration.class);
    return PsiTreeUtil.getParentOfType(this, ES6ImportExportDeclaration.class);
  }

  @Nullable
  protected ES6FromClause getDeclarationFromClause() {
    final ES6ImportExportDeclaration declaration = getDeclaration();
    return declaration != null ? declaration.getFromClause() : null;
  }

  @Override
  @NotNull
  public final ResolveResult[] multiResolve(final boolean incompleteCode) {
    // The public entry passes a null visited collection, so subclass implementations must accept
    // null here.
    return multiResolve(incompleteCode, null);
  }

  @Override
  public boolean isDefault() {
    final T stub = getStub();
    if (stub != null) {
      return stub.isDefault();
    }

    final ASTNode element = getReferenceElement();
    // Without a stub, the specifier is default only when its name token is the default keyword.
    return element != null && element.getElementType() == JSTokenTypes.DEFAULT_KEYWORD;
  }

  @NotNull
  protected abstract ResolveResult[] multiResolve(boolean incompleteCode, @Nullable Collection<ES6ImportExportSpecifier> visited);

  /**
   * Resolves once, then expands every alias result. A specifier alias is followed into the
   * specifier it names if that specifier was not yet visited, while any other aliased element
   * becomes a direct result. Example: A resolves to an alias of B, and B resolves to X, so A
   * yields X. If B was already visited, it contributes nothing. visited must be non-null because
   * add is called on it.
   */
  @NotNull
  protected ResolveResult[] resolveOverAliases(final Collection<ES6ImportExportSpecifier> visited) {
    final ResolveResult[] results = multiResolve(false, visited);
    final Collection<ResolveResult> newResults = ContainerUtil.newArrayList();

    for (ResolveResult result : results) {
      final PsiElement element = result.getElement();
      if (element instanceof ES6ImportExportSpecifierAlias) {
        final PsiElement aliasedElement = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();

        if (aliasedElement instanceof ES6ImportExportSpecifierBase) {
          // visited guards against cyclic alias chains
          if (visited.add((ES6ImportExportSpecifier)aliasedElement)) {
            final ResolveResult[] resolveOverAliases = ((ES6ImportExportSpecifierBase)aliasedElement).resolveOverAliases(visited);
            ContainerUtil.addAll(newResults, resolveOverAliases);
          }
        }
        else {
          newResults.add(new JSResolveResult(aliasedElement));
        }
      } else {
        // Results that are not aliases pass through unchanged.
        newResults.add(result);
      }
    }

    return ContainerUtil.toArray(newResults, new ResolveResult[newResults.size()]);
  }

  @Override
  @NotNull
  public ResolveResult[] resolveOverAliases() {
    final Collection<ES6ImportExportSpecifier> visited = new THashSet<ES6ImportExportSpecifier>();
    // Seeding with this stops a chain that leads back to the start.
    visited.add(this);
    return resolveOverAliases(visited);
  }

  @Nullable
  public PsiElement getReferenceNameElement() {
    final ASTNode element = getReferenceElement();
    return element != null ? element.getPsi() : null;
  }

  @NotNull
  public HighlightSeverity getUnresolvedReferenceSeverity() {
    // The severity is weak warning when the parent declaration's from-clause resolves to at least
    // one element, and information otherwise. The information case covers a parent that is not a
    // declaration, a missing from-clause, and a clause that resolves to nothing.
    boolean soft = false;
    PsiElement parent = getParent();

    if (parent instanceof ES6ImportExportDeclaration) {
      ES6FromClause fromClause = ((ES6ImportExportDeclaration) parent).getFromClause();
      if (fromClause != null) {
        Collection<PsiElement> elements = fromClause.resolveReferencedElements();
        if (! elements.isEmpty()) soft = true;
      }
    }

    return soft ? HighlightSeverity.WEAK_WARNING : HighlightSeverity.INFORMATION;
  }

  @Nullable
  public String getDeclaredName() {
    // An alias name, when present, takes precedence over the referenced name.
    ES6ImportExportSpecifierAlias alias = getAlias();
    if (alias != null) {
      return alias.getName();
    }
    return getReferenceName();
  }
}
