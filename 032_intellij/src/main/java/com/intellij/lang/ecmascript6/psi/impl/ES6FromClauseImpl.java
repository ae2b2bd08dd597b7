/*
 * PSI element for the module specifier of an ES6 `from` clause. It builds references from the
 * quoted specifier text and caches them per element, and it treats the last reference as the main
 * one. resolveReferencedElements builds fresh references, resolves them, replaces each directory
 * with its index file and prefers TypeScript modules. That result stays cached until any PSI
 * change in the project. The specifier text comes from the stub when one exists, and otherwise
 * from the child string literal.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.JSModuleReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.stubs.ES6FromClauseStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FromClauseImpl extends JSStubElementImpl<ES6FromClauseStub> implements ES6FromClause, StubBasedPsiElement<ES6FromClauseStub> {
  public ES6FromClauseImpl(ASTNode node) {
    super(node);
  }

  public ES6FromClauseImpl(ES6FromClauseStub stub) {
    super(stub, ES6ElementTypes.FROM_CLAUSE);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6FromClause(this);
    }
    else {
      // Visitors that are not JavaScript visitors get only the generic visitElement call, not the
      // base class dispatch.
      visitor.visitElement(this);
    }
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // The cache depends only on this element, so the references are rebuilt when the clause itself
    // changes.
    return CachedValuesManager.getCachedValue(this, new CachedValueProvider<PsiReference[]>() {
      @Nullable
      @Override
      public Result<PsiReference[]> compute() {
        return Result.create(calcReferences(), ES6FromClauseImpl.this);
      }
    });
  }

  @NotNull
  private PsiReference[] calcReferences() {
    return ES6PsiUtil.calcImportExportFromClauseReferences(this, null);
  }

  @Override
  public PsiReference getReference() {
    // For a file path, the last reference is the segment that names the module itself; this is
    // null when there are no references.
    return ArrayUtil.getLastElement(getReferences());
  }

  @NotNull
  @Override
  public Collection<PsiElement> resolveReferencedElements() {
    return CachedValuesManager.getCachedValue(this, new CachedValueProvider<Collection<PsiElement>>() {
      @Nullable
      @Override
      public Result<Collection<PsiElement>> compute() {
        String referenceText = getReferenceText();
        if (StringUtil.isEmpty(referenceText)) {
          // A missing or empty specifier resolves to nothing, and that empty result is cached too.
          return Result.create(ContainerUtil.<PsiElement>emptyList(), PsiModificationTracker.MODIFICATION_COUNT);
        }

        // References are built fresh from the specifier text, starting at offset 0, instead of
        // reusing the cached ones from getReferences.
        PsiReference[] references = ES6PsiUtil.createImportExportFromClauseReferences(ES6FromClauseImpl.this, 0, referenceText, null);

        Collection<PsiElement> filteredResult = findReferencedModules(ES6FromClauseImpl.this, references);

        // The resolved modules usually live in other files, so the cache is tied to the global
        // modification count rather than to this element.
        return Result.create(filteredResult, PsiModificationTracker.MODIFICATION_COUNT);
      }
    });
  }

  /**
   * Null references are skipped, and the set drops duplicate targets that come from several
   * references.
   */
  public static Collection<PsiElement> findReferencedModules(PsiElement context, PsiReference[] references) {
    Set<PsiElement> results = new THashSet<PsiElement>();
    for (PsiReference reference : references) {
      if(reference == null) {
        continue;
      }

      // only the last segment of a file path reference denotes the module itself
      if (!(reference instanceof FileReference) || ((FileReference)reference).isLast()) {
        Collection<PsiElement> currentResults = JSResolveUtil.getResolvedElements(reference);
        // In TypeScript code, TypeScript extensions are tried when a reference resolves to a
        // directory.
        String[] extensions = DialectDetector.isTypeScript(context) ? TypeScriptUtil.TYPESCRIPT_EXTENSIONS : JSModuleReference.IMPLICIT_EXTENSIONS;
        for (PsiElement result : currentResults) {
          // A directory stands for its index file. The extensions are tried in order and the first
          // file found wins; a directory with no matching index file adds nothing.
          if (result instanceof PsiDirectory) {
            for (String ext : extensions) {
              PsiFile file = ((PsiDirectory)result).findFile("index" + ext);
              if (file != null) {
                results.add(file);
                break;
              }
            }
          } else {
            results.add(result);
          }
        }
      }
    }

    // If any result is a TypeScript module, only those modules are returned; otherwise every
    // resolved element is returned.
    Collection<PsiElement> filter = ContainerUtil.filter(results, TypeScriptPsiUtil.IS_TS_MODULE);
    return filter.isEmpty() ? results : filter;
  }

  @Override
  @Nullable
  public String getReferenceText() {
    // The stub keeps the specifier text, so reading it needs no parse.
    ES6FromClauseStub stub = getStub();

    if(stub != null) {
      return stub.getReferenceText();
    }

    Pair<String, PsiElement> unquoted = JSPsiImplUtils.getChildStringLiteralWithText(this);

    // This is null when the clause has no string literal child.
    return unquoted == null ? null : unquoted.first;
  }
}
