/*
 * Resolves names through ES6 import/export statements and TypeScript modules. Each entry point
 * feeds a scope's declarations to a PsiScopeProcessor, then follows each `export * from`
 * declaration into the modules its from clause resolves to. Nested calls share a visited set so
 * that re-export cycles end. JSExportedElementsProcessor wraps the caller's processor so that it
 * receives only what a module exports, with export specifiers replaced by their targets.
 * TypeScript `export =` assignments redirect a resolved module to the elements they name. Other
 * helpers build module-path references for from-clause strings, find default exports and classify
 * functions and import elements.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierBase;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveHelper;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.psi.impl.TypeScriptExternalModuleReferenceImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PsiUtil {
  /**
   * Holds only the export declaration element type; processExportAllDeclarations uses it to pick
   * the direct export-declaration children of a scope.
   */
  public static final TokenSet DECLARATIONS = TokenSet.create(ES6ElementTypes.EXPORT_DECLARATION);

  /**
   * Walks the elements in iteration order and returns a one-element list with the first export
   * assignment that TypeScriptPsiUtil finds. For example, with [fileA, fileB] where only fileB has
   * one, the result is [fileB's assignment]. If none is found, the input collection itself is
   * returned, not a copy.
   */
  @NotNull
  public static Collection<PsiElement> getBindingAllPossibleExports(@NotNull final Collection<PsiElement> elements) {
    for (PsiElement element : elements) {
      final TypeScriptExportAssignment exportAssignment;
      if ((exportAssignment = TypeScriptPsiUtil.findExportAssignment(element)) != null) {
        return ContainerUtil.newArrayList((PsiElement)exportAssignment);
      }
    }
    return elements;
  }

  /**
   * Tries two steps in order: an explicit export default assignment among the descendants (the
   * first one returned wins), then a local resolve of the name "default". A result that is null or
   * not a JSElement gives null.
   */
  @Nullable
  public static JSElement findDefaultExport(@NotNull JSElement scopeElement) {
    final Collection<ES6ExportDefaultAssignment> defaultAssignments =
      JSStubBasedPsiTreeUtil.findDescendants(scopeElement, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT);

    if (!defaultAssignments.isEmpty()) {
      return defaultAssignments.iterator().next();
    }

    final SinkResolveProcessor<ResolveResultSink> resolveProcessor = new SinkResolveProcessor<ResolveResultSink>(
      new ResolveResultSink(scopeElement, "default"));
    // Local, type-context resolve restricted to exported symbols, so only an exported declaration
    // named default can be the result.
    resolveProcessor.setLocalResolve(true);
    resolveProcessor.setTypeContext(true);
    resolveProcessor.getAccessibilityProcessingHandler().setAcceptOnlyExportedSymbols();

    // scopeElement serves as both lastParent and place, so the whole scope is searched from its
    // own position.
    JSResolveUtil.processDeclarationsInScope(scopeElement, resolveProcessor, ResolveState.initial(), scopeElement, scopeElement);
    final PsiElement result = resolveProcessor.getResult();
    return result instanceof JSElement ? (JSElement)result : null;
  }

  /**
   * A null function, or one with no attribute list, counts as not async; otherwise the async
   * modifier decides.
   */
  public static boolean isAsyncContext(@Nullable final JSFunction parent) {
    if (parent != null) {
      final JSAttributeList attributeList = parent.getAttributeList();
      return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ASYNC);
    }
    return false;
  }

  /**
   * True only for a non-null function that reports itself as a generator.
   */
  public static boolean isGeneratorContext(@Nullable final JSFunction parent) {
    return parent != null && parent.isGenerator();
  }

  /**
   * Works in two phases. First the scope's ordinary declarations go through a filtering wrapper.
   * Then the declarations re-exported by `export *` are processed. A false result from either
   * phase, meaning the processor asked to stop, is returned at once, and the second phase is then
   * skipped.
   */
  public static boolean processES6DeclarationsInScope(@NotNull final JSElement scope,
                                                      @NotNull final PsiScopeProcessor processor,
                                                      @NotNull final ResolveState state,
                                                      @Nullable final PsiElement lastParent,
                                                      @NotNull final PsiElement place,
                                                      final boolean includeExportSpecifiers) {
    final JSResolveProcessorBase baseProcessor = new JSResolveProcessorBase(processor) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Export specifiers are dropped unless the caller asked for them; all other elements go
        // straight to the caller's processor.
        if (!includeExportSpecifiers && element instanceof ES6ExportSpecifier) {
          return true;
        }

        return processor.execute(element, state);
      }
    };

    if (!JSResolveUtil.processDeclarationsInScope(scope, baseProcessor, state, lastParent, place)) {
      return false;
    }

    // Passes no visited set at this top level; processExportAllDeclarations creates one lazily
    // when it first follows a module.
    return processExportAllDeclarations(scope, place, processor, null);
  }

  /**
   * Handles only direct children of owner that are `export * from` declarations. For each module
   * the from clause resolves to, it processes that module's exported declarations, passing visited
   * down. Trace for a cycle where A re-exports B and B re-exports A: A (no set yet), B is added, A
   * is added, then B is met again, returns false, and the walk ends.
   */
  private static boolean processExportAllDeclarations(@NotNull final JSElement owner,
                                                      final PsiElement place,
                                                      @NotNull final PsiScopeProcessor processor,
                                                      Collection<PsiElement> visited) {
    if (visited != null && !visited.add(owner)) return false;
    final PsiElement[] declarations = JSStubBasedPsiTreeUtil.getChildrenByType(owner, DECLARATIONS);

    // Guards a null child array; nothing to follow.
    if (declarations == null) return true;
    for (PsiElement declaration : declarations) {
      if (declaration instanceof ES6ExportDeclaration) {
        final ES6ExportDeclaration export = ((ES6ExportDeclaration)declaration);
        if (export.isExportAll()) {
          final ES6FromClause fromClause = export.getFromClause();
          if (fromClause != null) {
            final Collection<PsiElement> psiElements = getFromClauseResolvedReferences(fromClause);
            for (PsiElement resolveResult : psiElements) {
                // Skips non-JS results and a module that resolves back to owner itself, which
                // would otherwise recurse on the same scope.
                if ((resolveResult instanceof JSElement) && !(resolveResult.isEquivalentTo(owner))) {
                  // The set is created only when a module is actually followed, so calls that
                  // follow nothing allocate nothing.
                  if (visited == null) visited = ContainerUtil.newHashSet();
                  // Each followed module starts from a fresh state, with its own containing file
                  // as lastParent.
                  if (!processExportDeclarationInScope((JSElement)resolveResult, processor, ResolveState.initial(),
                                                       resolveResult.getContainingFile(), place, visited)) {
                    return false;
                  }
                }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Maps each module the from clause resolves to. A module without an export assignment is kept as
   * is. One with `export = Foo` is replaced by whatever the name Foo resolves to from the
   * assignment. If the assignment has no initializer reference name, the module contributes
   * nothing.
   */
  private static Collection<PsiElement> getFromClauseResolvedReferences(@NotNull final ES6FromClause fromClause) {
    final Collection<PsiElement> elements = fromClause.resolveReferencedElements();
    final Collection<PsiElement> newElements = ContainerUtil.newArrayListWithCapacity(elements.size());
    for (PsiElement element : elements) {
      final TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(element);
      if (exportAssignment == null) {
        newElements.add(element);
        continue;
      }
      final String name = exportAssignment.getInitializerReference();
      if (name != null) {
        final JSTypeResolveResult resolveResult = TypeScriptImportHandler.getInstance().resolveName(name, exportAssignment);
        for (PsiElement resolvedElement : resolveResult.getElements()) {
          newElements.add(resolvedElement);
        }
      }
    }
    return newElements;
  }

  /**
   * Collects candidate modules: the from clause's resolved modules if present, else defaultScope
   * when it is a JSElement, else nothing. Each JSElement is then processed by one of three routes:
   * a variable's type for type processors, the plain declarations of the local scope, or the
   * exports of another module.
   */
  public static void processSpecifier(@NotNull final ES6ImportExportSpecifier specifier,
                                      @NotNull final PsiScopeProcessor processor,
                                      @Nullable final PsiElement defaultScope) {
    final ES6ImportExportDeclaration declaration = specifier.getDeclaration();
    // A specifier without a declaration cannot be resolved; nothing is processed.
    if (declaration == null) return;
    final ES6FromClause fromClause = declaration.getFromClause();
    final Collection<PsiElement> elements;
    if (fromClause != null) {
      elements = getFromClauseResolvedReferences(fromClause);
    }
    else if (defaultScope != null && defaultScope instanceof JSElement) {
      elements = ContainerUtil.createMaybeSingletonList(defaultScope);
    }
    else {
      elements = null;
    }
    if (elements == null) {
      return;
    }
    for (PsiElement o : elements) {
      if (!(o instanceof JSElement)) {
        continue;
      }
      // Type processors get the variable's declared type instead of its members; a variable
      // without a type is skipped entirely.
      if ((processor instanceof JSTypeProcessor) && o instanceof JSVariable) {
        final JSType type = ((JSVariable)o).getType();
        if (type != null) {
          ((JSTypeProcessor)processor)
            .process(type, new JSEvaluateContext(o.getContainingFile()), o);
        }
        continue;
      }

      // Identity comparison: true for the element taken from defaultScope, so the specifier
      // resolves within its own scope.
      if (o == defaultScope) {
        // Carries the caller's name when there is one and skips export specifiers, so another
        // specifier is not returned in place of the real declaration; other elements go to the
        // caller's processor.
        final JSResolveProcessorBase result = new JSResolveProcessorBase(processor instanceof JSResolveProcessorBase ? ((JSResolveProcessorBase)processor).getName() : null) {
          @Override
          public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
            if (element instanceof ES6ExportSpecifier) {
              return true;
            }

            return processor.execute(element, state);
          }
        };
        JSResolveUtil.processDeclarationsInScope((JSElement)o, result, ResolveState.initial(), o.getContainingFile(), specifier);
      }
      else {
        processExportDeclarationInScope((JSElement)o, processor, ResolveState.initial(), null, specifier);
      }
    }
  }

  /**
   * Builds the dialect's completion processor with a sink for the specifier's reference name. It
   * is set to a local, type-context resolve that skips implicit declarations, so only real
   * declarations in the target scope match.
   */
  public static SinkResolveProcessor<? extends ResultSink> createSpecifierResolveProcessor(@NotNull final ES6ImportExportSpecifierBase base) {
    final String name = base.getReferenceName();
    //noinspection unchecked
    final SinkResolveProcessor<? extends ResultSink> resolveProcessor = JSDialectSpecificHandlersFactory.forElement(base).createCompletionItemProcessor(new ResolveResultSink(base, name), base.getContainingFile());
    resolveProcessor.setLocalResolve(true);
    resolveProcessor.setTypeContext(true);
    resolveProcessor.setSkipImplicitDeclarations(true);
    return resolveProcessor;
  }

  /**
   * A file has no enclosing export scope and gives null. Any other element gets its nearest
   * enclosing TypeScript module or JS file, cast to JSElement.
   */
  @Nullable
  public static JSElement getExportScope(@NotNull final PsiElement element) {
    return element instanceof PsiFile ? null : (JSElement)PsiTreeUtil.getParentOfType(element, TypeScriptModule.class, JSFile.class);
  }

  /**
   * The +1 skips the opening quote, so reference ranges start inside the literal. For example, a
   * literal at offset 7 in its parent gives references starting at offset 8. Without a child
   * string literal, no references are made.
   */
  public static PsiReference[] calcImportExportFromClauseReferences(@NotNull final PsiElement element,
                                                                    @Nullable final PsiReferenceProvider rawHintsProvider) {
    final Pair<String, PsiElement> pair = JSPsiImplUtils.getChildStringLiteralWithText(element);
    if (pair == null) {
      return PsiReference.EMPTY_ARRAY;
    }
    return createImportExportFromClauseReferences(element, pair.second.getStartOffsetInParent() + 1, pair.first, rawHintsProvider);
  }

  /**
   * Each applicable module reference contributor gets the unquoted text. The TypeScript external
   * module references get the original quoted text at the same offset. Results are merged with
   * contributor references first, in extension order, then the TypeScript ones.
   */
  public static PsiReference[] createImportExportFromClauseReferences(@NotNull final PsiElement host,
                                                                      final int offsetInHost,
                                                                      @NotNull final String text,
                                                                      @Nullable final PsiReferenceProvider rawHintsProvider) {
    final String unquotedText = StringUtil.unquoteString(text);
    PsiReference[] referenceArray = PsiReference.EMPTY_ARRAY;
    for (JSModuleReferenceContributor contributor : JSModuleReferenceContributor.EP_NAME.getExtensions()) {
      if (contributor.isApplicable(host)) {
        final PsiReference[] referencesFromProvider =
          contributor.getAllReferences(unquotedText, host, offsetInHost, rawHintsProvider);
        referenceArray = ArrayUtil.mergeArrays(referenceArray, referencesFromProvider);
      }
    }

    final PsiReference[] tsReferences;
    // TypeScript hosts get full external module references; other dialects get the simple variant.
    if (DialectDetector.isTypeScript(host)) {
      tsReferences = TypeScriptExternalModuleReferenceImpl.getExternalModuleReferences(host, text, offsetInHost);
    }
    else {
      tsReferences = TypeScriptExternalModuleReferenceImpl.getSimpleExternalModuleReferences(host, text, offsetInHost);
    }
    referenceArray = addReferences(referenceArray, tsReferences);

    return referenceArray;
  }

  /**
   * An identity check against the shared EMPTY_ARRAY skips the merge; any other array, even an
   * empty one, goes through mergeArrays.
   */
  private static PsiReference[] addReferences(@NotNull final PsiReference[] referenceArray, @NotNull final PsiReference[] tsReferences) {
    return tsReferences != PsiReference.EMPTY_ARRAY ? ArrayUtil.mergeArrays(referenceArray, tsReferences) : referenceArray;
  }

  /**
   * Public entry point; it starts without a visited set, so cycle tracking begins only when an
   * `export *` is followed.
   */
  public static boolean processExportDeclarationInScope(@NotNull final JSElement scope,
                                                        @NotNull final PsiScopeProcessor processor,
                                                        @NotNull final ResolveState state,
                                                        @Nullable final PsiElement lastParent,
                                                        @NotNull final PsiElement place) {
    return processExportDeclarationInScope(scope, processor, state, lastParent, place, null);
  }

  /**
   * Can run three passes. A non-TypeScript JS file first has its CommonJS "exports" and
   * "module.exports" namespace members enumerated within that one file. TypeScript scopes, or
   * files with ES6 syntax, then process their exported declarations and follow `export *`. Named
   * TypeScript lookups finally also search global names.
   */
  private static boolean processExportDeclarationInScope(@NotNull final JSElement scope,
                                                         @NotNull final PsiScopeProcessor processor,
                                                         @NotNull final ResolveState state,
                                                         @Nullable final PsiElement lastParent,
                                                         @NotNull final PsiElement place,
                                                         @Nullable final Collection<PsiElement> visited) {

    boolean incompleteMatch = false;
    if (scope instanceof JSFile && !DialectDetector.isTypeScript(scope)) {
      GlobalSearchScope fileScope = GlobalSearchScope.fileScope((JSFile)scope);

      final Processor<JSPsiElementBase> filteringProcessor = new Processor<JSPsiElementBase>() {
        @Override
        public boolean process(JSPsiElementBase member) {
          boolean wrapperWasProcessingFromIndices = false;
          try {
            // For an unnamed lookup, which enumerates every member, private members and names that
            // look private are skipped; named lookups see them all.
            if (processor instanceof ResolveProcessor) {
              if (((ResolveProcessor)processor).getName() == null) {
                if (member.getAccessType() == JSAttributeList.AccessType.PRIVATE ||
                    JSVisibilityUtil.seemsToBePrivateSymbol(member.getName())) {
                  return true;
                }
              }
              wrapperWasProcessingFromIndices = ((ResolveProcessor)processor).isProcessingFromIndices();
              ((ResolveProcessor)processor).setSkipImplicitDeclarations(true);
            }
            // Each member starts from a fresh state, independent of the caller's state.
            return processor.execute(member, ResolveState.initial());
          }
          finally {
            if (processor instanceof ResolveProcessor) {
              ((ResolveProcessor)processor).setSkipImplicitDeclarations(wrapperWasProcessingFromIndices);
            }
          }
        }
      };

      JSClassResolver.getInstance().processNamespaceMembers("exports", fileScope, filteringProcessor);
      JSClassResolver.getInstance().processNamespaceMembers("module.exports", fileScope, filteringProcessor);

      // Set when the file has an exports inner alias or no ES6 syntax. It makes the method return
      // true even if the ES6 pass below returned false.
      incompleteMatch = ((JSFile)scope).getExportsInnerAlias() != null || !((JSFile)scope).hasES6Syntax();
    }

    // Reuses the wrapper when the processor already is one. This avoids double wrapping, because
    // the recursion through processExportAllDeclarations passes this same wrapper back in.
    final JSExportedElementsProcessor simpleElementsProcessor = processor instanceof JSExportedElementsProcessor ? (JSExportedElementsProcessor)processor : new JSExportedElementsProcessor(processor);
    boolean result = true;

    boolean typeScript = DialectDetector.isTypeScript(scope);
    if (typeScript || scope instanceof JSFile && ((JSFile)scope).hasES6Syntax()) {
      // TypeScript uses the full scope walk with state, lastParent and place; ES6 JavaScript uses
      // a stub-based walk that is given none of them.
      result = typeScript
               ? JSResolveUtil.processDeclarationsInScope(scope, simpleElementsProcessor, state, lastParent, place)
               : JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, simpleElementsProcessor, false);

      if (result) {
        result = processExportAllDeclarations(scope, place, simpleElementsProcessor, visited);
      }
      // Only named lookups with a JSResolveProcessorBase reach globals, and they use the original
      // processor, so global names bypass the export filtering of the wrapper.
      if (result && DialectDetector.isTypeScript(scope) && simpleElementsProcessor.getName() != null &&
          (processor instanceof JSResolveProcessorBase)) {
        //lookup global names
        TypeScriptResolveHelper.processGlobalThings((JSResolveProcessorBase)processor, ResolveState.initial(), scope);
      }
    }

    return incompleteMatch || result;
  }

  /**
   * True for the three kinds of element that come from an import: an imported binding, an import
   * specifier alias, or a TypeScript import statement.
   */
  public static boolean isImportElement(final PsiElement item) {
    return item instanceof ES6ImportedBinding || item instanceof ES6ImportSpecifierAlias || item instanceof TypeScriptImportStatement;
  }

  /**
   * Wraps a delegate so that it receives only what a module exports. Export specifiers are
   * replaced by their resolve targets, and exported elements are forwarded. Unexported elements
   * are recorded as possible candidates when the delegate is a sink processor. The name comes from
   * the delegate when it is a JSResolveProcessorBase, otherwise it is null.
   */
  private static class JSExportedElementsProcessor extends JSResolveProcessorBase {
    /**
     * Receives every element this wrapper accepts; its false result stops the walk.
     */
    @NotNull private final PsiScopeProcessor myDelegate;

    public JSExportedElementsProcessor(@NotNull final PsiScopeProcessor delegateProcessor) {
      super(delegateProcessor instanceof JSResolveProcessorBase ? ((JSResolveProcessorBase)delegateProcessor).getName() : null);
      myDelegate = delegateProcessor;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      if (element instanceof ES6ExportSpecifier) {
        final ES6ImportExportDeclaration declaration = ((ES6ExportSpecifier)element).getDeclaration();
        if (declaration != null) {
          // A specifier whose declaration has no from clause is skipped here and the walk
          // continues. A specifier with no declaration at all still falls through to resolution.
          if (declaration.getFromClause() == null) {
            return true;
          }
        }
        // Each valid, non-null target is forwarded; a false result from the delegate stops at
        // once.
        final ResolveResult[] resolveResults = ((ES6ExportSpecifier)element).multiResolve(false);
        for (ResolveResult resolveResult : resolveResults) {
          if (resolveResult.isValidResult()) {
            final PsiElement resolvedElement = resolveResult.getElement();
            if (resolvedElement != null) {
              if (!myDelegate.execute(resolvedElement, state)) return false;
            }
          }
        }
      }
      else if (ES6ImportHandler.isExported(element)) {
        return myDelegate.execute(element, state);
      }
      else if (myDelegate instanceof SinkResolveProcessor) {
        ((SinkResolveProcessor)myDelegate).addPossibleCandidateResult(element, "javascript.element.need.to.be.exported");
      }
      return true;
    }
  }
}
