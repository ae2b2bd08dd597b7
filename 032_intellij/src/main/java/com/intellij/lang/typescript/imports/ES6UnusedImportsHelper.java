package com.intellij.lang.typescript.imports;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6UnusedImportsHelper {
  /**
   * Result of one scan of a declaration; its sets and flags are only filled by fillUsages, which
   * getInfo calls.
   */
  public static class UnusedInfo {
    @NotNull
    private final ES6ImportDeclaration myDeclaration;
    /**
     * Default-import bindings that have no use; a hash set, so each binding appears once.
     */
    private final Collection<ES6ImportedBinding> myUnusedBindings;
    /**
     * Named specifiers that have no use, whether written with or without an alias.
     */
    private final Collection<ES6ImportSpecifier> myUnusedSpecifiers;
    /**
     * Set only when the declaration has at least one name and none of them is used.
     */
    private boolean myIsUnused;
    /**
     * Set when the declaration has neither specifiers nor bindings, as in import './polyfill';
     * myIsUnused then stays false.
     */
    private boolean mySideEffectImport;

    @NotNull
    public ES6ImportDeclaration getDeclaration() {
      return myDeclaration;
    }

    public Collection<ES6ImportedBinding> getUnusedBindings() {
      return myUnusedBindings;
    }

    public Collection<ES6ImportSpecifier> getUnusedSpecifiers() {
      return myUnusedSpecifiers;
    }

    public boolean isAllUnused() {
      return myIsUnused;
    }

    /**
     * Starts with empty sets and both flags false; a directly built instance stays like that,
     * since fillUsages is private.
     */
    public UnusedInfo(@NotNull ES6ImportDeclaration declaration) {
      myUnusedBindings = ContainerUtil.newHashSet();
      myUnusedSpecifiers = ContainerUtil.newHashSet();
      myDeclaration = declaration;
    }

    public boolean isSideEffectImport() {
      return mySideEffectImport;
    }

    /** Whether nothing of the declaration stays after removing its unused names. */
    public boolean isEmpty() {
      return myIsUnused;
    }

    private void fillUsages() {
      // unused only if all inner unused
      // load all usages
      boolean hasUsages = false;
      ES6ImportSpecifier[] specifiers = myDeclaration.getImportSpecifiers();
      for (ES6ImportSpecifier specifier : specifiers) {
        ES6ImportSpecifierAlias alias = specifier.getAlias();
        // && binds tighter than ||, so a specifier with an alias is judged by the alias name only,
        // and one without an alias is judged by resolving it.
        if (alias != null && isUnusedAlias(alias) || alias == null && isUnusedSpecifier(specifier)) {
          myUnusedSpecifiers.add(specifier);
        }
        else {
          // A single used name is enough to keep the declaration from being all unused.
          hasUsages = true;
        }
      }

      ES6ImportedBinding[] bindings = myDeclaration.getImportedBindings();
      for (ES6ImportedBinding binding : bindings) {
        if (isUnusedImportedBinding(binding)) {
          myUnusedBindings.add(binding);
        }
        else {
          hasUsages = true;
        }
      }

      // For import React, {a as b, c} from 'x' with only c used, React stays used, b is unused and
      // myIsUnused ends false.
      if (bindings.length > 0 || specifiers.length > 0) {
        myIsUnused = !hasUsages;
      }
      else {
        // case of side effect import
        mySideEffectImport = true;
      }
    }
  }

  /**
   * Runs the full scan on every call; nothing here caches the UnusedInfo itself.
   */
  @NotNull
  public static UnusedInfo getInfo(@NotNull ES6ImportDeclaration declaration) {
    UnusedInfo info = new UnusedInfo(declaration);
    info.fillUsages();
    return info;
  }

  private static boolean isUnusedAlias(@NotNull ES6ImportSpecifierAlias alias) {
    return isUnusedInContainerImpl(alias.getName(), alias);
  }

  private static boolean isUnusedSpecifier(@NotNull ES6ImportSpecifier specifier) {
    // try to reference specifier by original name
    // only for case without renaming: import {Child} from './myfile'
    ResolveResult[] results = specifier.multiResolve(false);
    // A specifier that resolves to nothing is treated as used, so it is never reported.
    if (results.length == 0) {
      return false;
    }
    PsiElement container = TypeScriptPsiUtil.getTopLevelContainer(specifier);
    if (container == null) return false;
    // A JSX tag whose first segment equals the specifier's name counts as a use before any
    // reference search is done.
    if (container instanceof JSElement) {
      Collection<String> tags = getUsedJSXTags((JSElement)container);
      if (tags.contains(specifier.getReferenceName())) return false;
    }

    for(ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (!isValid(result, element)) continue;
      Collection<PsiReference> references = getLocalReferences(element, container);
      for (PsiReference reference : references) {
        PsiElement referenceElement = reference.getElement();
        // A reference that is itself an import specifier in the same top-level container is
        // skipped and not counted as a use.
        if (referenceElement instanceof ES6ImportSpecifier) {
          //import {Component} from 'react';
          //class Component {}
          PsiElement containerForReference = TypeScriptPsiUtil.getTopLevelContainer(referenceElement);
          if (container == containerForReference) continue;
        }
        // A reference only counts if its name, resolved at its own position, reaches this
        // specifier; a same-named local declaration that shadows the import does not count.
        if (referenceElement != null &&
            isReferenceCanBeResolvedToSpecifier(referenceElement, specifier, reference.getCanonicalText())) {
          // import {GOOGLE} from './module';  GOOGLE.onchange();
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Accepts a result with a non-null element that is either valid or a JSResolveResult carrying
   * the problem key tested below.
   */
  private static boolean isValid(ResolveResult result, PsiElement element) {
    if (element == null) return false;
    if (result.isValidResult()) return true;
    if (result instanceof JSResolveResult) {
      JSResolveResult jsResolveResult = (JSResolveResult)result;
      String key = jsResolveResult.getResolveProblemKey();
      if (key == "javascript.element.need.to.be.included.to.config") {
        return true;
      }
    }
    return false;
  }

  private static boolean isUnusedImportedBinding(@NotNull ES6ImportedBinding binding) {
    // import React from 'React'; allow jsx usage
    String name = binding.getName();
    // The default binding named React is always kept, since JSX can rely on it without any written
    // reference.
    if ("React".equals(name)) {
      return false;
    }
    return isUnusedInContainerImpl(name, binding);
  }

  /**
   * Feeds the specifier to a sink built for the name at the reference, in type context and with
   * local resolve; execute returning false means processing stopped because the sink took the
   * specifier as a match.
   */
  private static boolean isReferenceCanBeResolvedToSpecifier(@NotNull PsiElement refElement, @NotNull PsiElement importSpecifier, @NotNull String name) {
    ResolveResultSink sink = new ResolveResultSink(refElement, name);
    SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<ResolveResultSink>(sink);
    processor.setTypeContext(true);
    processor.setLocalResolve(true);
    return !processor.execute(importSpecifier, ResolveState.initial());
  }

  /**
   * Gives false when there is no top-level container, so names outside one are never reported.
   */
  private static boolean isUnusedInContainerImpl(String name, @NotNull PsiElement refElement) {
    PsiElement container = TypeScriptPsiUtil.getTopLevelContainer(refElement);
    if (container == null) return false;
    // An empty or null name skips the JSX check and goes straight to the reference search.
    if (!StringUtil.isEmpty(name) && container instanceof JSElement) {
      Collection<String> tags = getUsedJSXTags((JSElement)container);
      if (tags.contains(name)) return false;
    }
    return getLocalReferences(refElement, container).isEmpty();
  }

  private static Collection<PsiReference> getLocalReferences(@NotNull PsiElement refElement, @NotNull PsiElement container) {
    LocalSearchScope scope = new LocalSearchScope(container);
    // Searches only inside the container, passing true as the third argument, and collects every
    // reference found.
    return ReferencesSearch.search(refElement, scope, true).findAll();
  }


  /**
   * Kept per container in a parameterized cached value under TAGS_JSX_KEY, so many imports in one
   * file share one tree walk.
   */
  public static Collection<String> getUsedJSXTags(JSElement element) {
    return CachedValuesManager.getManager(element.getProject())
      .getParameterizedCachedValue(element, TAGS_JSX_KEY, PROVIDER_JSX_TAGS, false, element);
  }

  private static Collection<String> calcUsedJSXTags(JSElement container) {
    final Collection<String> results = ContainerUtil.newHashSet();
    // JSX tags reach this visitor as literal expressions; for <Foo.Bar/> only "Foo" is added.
    container.accept(new JSRecursiveElementVisitor(){
      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        if (node instanceof XmlTag) {
          String name = ((XmlTag)node).getName();
          if (!StringUtil.isEmpty(name)) {
            List<String> strings = StringUtil.split(name, ".");
            if (strings.size() > 0) {
              results.add(ContainerUtil.getFirstItem(strings));
            }
          }

        }
        // Continuing into children lets nested tags be collected as well.
        super.visitJSLiteralExpression(node);
      }

      // Import declarations are not walked, so nothing inside them adds a tag name.
      @Override
      public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
        // skip
      }
    });
    return results;
  }


  private static ParameterizedCachedValueProvider<Collection<String>, JSElement> PROVIDER_JSX_TAGS =
    new ParameterizedCachedValueProvider<Collection<String>, JSElement>() {
      @Override
      @Nullable
      public CachedValueProvider.Result<Collection<String>> compute(JSElement param) {
        // The result is dropped when the type invalidation dependency changes.
        return CachedValueProvider.Result.create(calcUsedJSXTags(param), JSTypeUtils.getTypeInvalidationDependency());
      }
    };

  public final static Key<ParameterizedCachedValue<Collection<String>, JSElement>> TAGS_JSX_KEY = Key.create("typescript.possible.tags");

  /** Whether a "noinspection ES6UnusedImports" comment right before the declaration keeps its unused names. */
  public static boolean isES6SuppressedUnused(@NotNull ES6ImportDeclaration declaration) {
    return isSuppressedByCommentBefore(declaration);
  }

  /** Whether the "import x = ..." statement's name has no reference in its top-level container. */
  public static boolean isUnusedTypeScriptImport(@NotNull TypeScriptImportStatement statement) {
    return isUnusedInContainerImpl(statement.getName(), statement);
  }

  /** Whether a "noinspection ES6UnusedImports" comment right before the statement keeps it although unused. */
  public static boolean isTypeScriptSuppressedUnused(@NotNull TypeScriptImportStatement statement) {
    return isSuppressedByCommentBefore(statement);
  }

  /** Whether the comment right before the element (white space aside) is a "noinspection ES6UnusedImports" one. */
  private static boolean isSuppressedByCommentBefore(@NotNull PsiElement element) {
    // Only the nearest sibling that is not white space is checked; a comment further back has no
    // effect.
    PsiElement previous = element.getPrevSibling();
    while (previous instanceof com.intellij.psi.PsiWhiteSpace) previous = previous.getPrevSibling();
    if (!(previous instanceof com.intellij.psi.PsiComment)) return false;
    String text = previous.getText();
    return text != null && text.contains("noinspection") && text.contains("ES6UnusedImports");
  }
}
