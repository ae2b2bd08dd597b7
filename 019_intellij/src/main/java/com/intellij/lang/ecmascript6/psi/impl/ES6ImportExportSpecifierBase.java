/*
 * Implements the shared behaviour of an ES6 import or export specifier, which is both a syntax
 * element and a reference to the name it imports or exports. The referenced name is the last
 * identifier-like child token, so the reference range, the canonical text, renaming and the
 * default check all rely on that one lookup. When a green stub is present, the name, the default
 * flag and the enclosing declaration are read from the stub rather than from the syntax tree.
 * Default specifiers resolve through the declaration's from clause to the target module's default
 * export. resolveOverAliases follows alias results until it reaches non-alias targets.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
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
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ES6ImportExportSpecifierBase<T extends ES6ImportExportSpecifierStub<?>>
  extends JSPolyVariantReferenceBase<T> implements BindablePsiReference, ES6ImportExportSpecifier, StubBasedPsiElement<T> {

  public ES6ImportExportSpecifierBase(final ASTNode node) {
    super(node);
  }

  public ES6ImportExportSpecifierBase(final T stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @NotNull
  protected static ResolveResult[] resolveDefaultExport(@NotNull ES6ImportExportSpecifierBase specifier) {
    ES6FromClause from = specifier.getDeclarationFromClause();
    if (from != null) {
      for (PsiElement resolved : from.resolveReferencedElements()) {
        if (resolved instanceof JSElement) {
          JSElement export = ES6PsiUtil.findDefaultExport((JSElement)resolved);
          if (export != null) {
            return new ResolveResult[] {new JSResolveResult(export)};
          }
        }
      }
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  @Nullable
  protected ASTNode getReferenceElement() {
    return getReferenceElement(getNode());
  }

  @Nullable
  private static ASTNode getReferenceElement(@NotNull ASTNode importExportSpecifierNode) {
    // Scans backward from the last child and skips nodes that are not identifier names, including
    // alias subtrees. For "foo as bar" the alias node is skipped and the token "foo" is returned.
    // Returns null when no child qualifies.
    ASTNode last = importExportSpecifierNode.getLastChildNode();
    while (last != null && !JSKeywordSets.IDENTIFIER_NAMES.contains(last.getElementType())) {
      last = last.getTreePrev();
    }
    return last;
  }

  @Nullable
  public String getDeclaredName() {
    // The local name comes from the alias when there is one, so "foo as bar" declares "bar";
    // without an alias it is the referenced name itself.
    ES6ImportExportSpecifierAlias alias = getAlias();
    if (alias != null) {
      return alias.getName();
    }
    return getReferenceName();
  }

  @Nullable
  public static ASTNode getDeclarationNameElement(@NotNull ASTNode importExportSpecifierNode) {
    // An import alias is checked before an export alias. When neither exists, the name falls back
    // to the same token that the reference uses.
    ASTNode alias = importExportSpecifierNode.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER_ALIAS);
    if (alias == null) {
      alias = importExportSpecifierNode.findChildByType(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
    }
    if (alias != null) {
      return ES6ImportExportSpecifierAliasBase.findNameIdentifier(alias);
    }

    return getReferenceElement(importExportSpecifierNode);
  }

  @Override
  public TextRange getRangeInElement() {
    // Offsets are relative to this element. If the specifier "foo as bar" starts at file offset 10
    // and "foo" also starts at 10, the range is (0, 3). When no name token is found, the range
    // covers the whole element text.
    ASTNode last = getReferenceElement();
    int startOffset = 0;
    final int endOffset;
    if (last != null) {
      startOffset = last.getTextRange().getStartOffset() - getNode().getStartOffset();
      endOffset = startOffset + last.getTextLength();
    }
    else {
      endOffset = getTextLength();
    }
    return new TextRange(startOffset, endOffset);
  }

  @NotNull
  public String getCanonicalText() {
    TextRange range = getRangeInElement();
    return getText().substring(range.getStartOffset(), range.getEndOffset());
  }

  @NotNull
  @Override
  public String getReferenceName() {
    // The stub path returns the stored name without needing the syntax tree; only the tree path
    // derives the name from the reference range.
    T stub = getGreenStub();
    if (stub != null) {
      return stub.getReferencedName();
    }
    return getCanonicalText();
  }

  public PsiElement getElement() {
    return this;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    // Plain rename requests are rejected here; updating the referenced name goes through
    // bindToElement instead.
    throw new IncorrectOperationException("Unexpected rename request");
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // Targets that are not named elements leave the specifier unchanged.
    if (!(element instanceof JSNamedElement)) return this;
    String name = ((JSNamedElement)element).getName();

    ASTNode oldNameElement = getReferenceElement();
    // The token is replaced only when the name actually differs. It is built for this element's
    // language dialect so that the new token matches the surrounding tree.
    if (name != null && oldNameElement != null && !name.equals(oldNameElement.getText())) {
      ASTNode newNameElement = JSChangeUtil.createNameIdentifier(getProject(), name, DialectDetector.languageDialectOfElement(this));
      getNode().replaceChild(oldNameElement, newNameElement);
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
    // With a stub, the enclosing declaration is found by walking parent stubs; otherwise it is
    // found by walking PSI parents.
    T stub = getGreenStub();
    if (stub != null) {
      return (ES6ImportExportDeclaration)stub.getParentStubOfType(ES6ImportExportDeclaration.class);
    }
    return (ES6ImportExportDeclaration)PsiTreeUtil.getParentOfType(this, ES6ImportExportDeclaration.class);
  }

  @Nullable
  protected ES6FromClause getDeclarationFromClause() {
    ES6ImportExportDeclaration declaration = getDeclaration();
    if (declaration != null) {
      return declaration.getFromClause();
    }
    return null;
  }

  @Override
  public boolean isDefault() {
    // The tree path treats the specifier as default when its name token is the "default" keyword,
    // as in "default as x".
    T stub = getGreenStub();
    if (stub != null) {
      return stub.isDefault();
    }
    ASTNode element = getReferenceElement();
    return element != null && element.getElementType() == JSTokenTypes.DEFAULT_KEYWORD;
  }

  @NotNull
  public ResolveResult[] resolveOverAliases() {
    // Alias results are replaced by the element the alias points to. If that element is another
    // specifier, its own resolveOverAliases results are spliced in recursively; any other element
    // is wrapped as a new result. Non-alias results pass through unchanged, in their original
    // order.
    ResolveResult[] results = multiResolve(false);
    Collection<ResolveResult> newResults = ContainerUtil.newArrayList();
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (element instanceof ES6ImportExportSpecifierAlias) {
        PsiElement aliasedElement = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();
        if (aliasedElement instanceof ES6ImportExportSpecifierBase) {
          ResolveResult[] resolveOverAliases = ((ES6ImportExportSpecifierBase) aliasedElement).resolveOverAliases();
          ContainerUtil.addAll(newResults, resolveOverAliases);
        }
        else {
          newResults.add(new JSResolveResult(aliasedElement));
        }
      }
      else {
        newResults.add(result);
      }
    }
    ResolveResult[] toArray = ContainerUtil.toArray(newResults, new ResolveResult[newResults.size()]);
    return toArray;
  }

  @Nullable
  public PsiElement getReferenceNameElement() {
    ASTNode element = getReferenceElement();
    return element != null ? element.getPsi() : null;
  }

  @NotNull
  public HighlightSeverity getUnresolvedReferenceSeverity() {
    // The direct parent is used here, not getDeclaration. If the from clause resolves to at least
    // one element, an unresolved name is a weak warning. In every other case it is informational,
    // including when the parent is not a declaration or has no from clause.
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
}
