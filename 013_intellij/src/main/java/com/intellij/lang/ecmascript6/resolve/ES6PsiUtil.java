/*
 * Resolves names across ES6 and TypeScript module boundaries: it finds a module's default export,
 * resolves import and export specifiers against the modules their from clause points at, and walks
 * everything a scope exports. resolveSymbolInModules hands each module to processExportedSymbols.
 * That method wraps a dialect processor in JSDelegatingModuleElementsProcessor, which records the
 * alias types met while processExportDeclarationInScope walks the module. When no valid result
 * comes back, resolveWithAliases searches those recorded aliases instead.
 * processExportDeclarationInScope and processExportAllDeclarations call each other for re-exports
 * and require() chains, sharing one visited set so that a scope already walked is not walked
 * again.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSReferenceExpressionResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.processors.JSCandidateResultProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessorBase;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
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
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PsiUtil {

  public static final int TAGGED_TEMPLATE_IMPLICIT_PARAMETERS_COUNT = 1;
  /**
   * Element-type filter used by processExportAllDeclarations to pick the export declaration
   * children of a module before checking each one for the export-all form.
   */
  public static final TokenSet DECLARATIONS = TokenSet.create(ES6ElementTypes.EXPORT_DECLARATION);
  /**
   * The name "default" is routed specially: resolveSymbolInModules sends it to
   * resolveDefaultExport instead of a name-matching sink, and findDefaultExport's fallback
   * processor walks declarations under this name.
   */
  public static final String DEFAULT_NAME = "default";

  /**
   * Returns the export assignment of the first element that has one, or the elements themselves otherwise.
   */
  @NotNull
  public static Collection<PsiElement> getBindingAllPossibleExports(@NotNull Collection<PsiElement> elements) {
    // The first element that has an export assignment wins and the rest are not examined; that
    // single assignment replaces the whole collection. Example: for [a, b] where only b has an
    // export assignment E, the result is [E]; when neither has one, the input collection itself is
    // returned.
    for (PsiElement element : elements) {
      TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(element);
      if (exportAssignment != null) {
        return ContainerUtil.newArrayList(exportAssignment);
      }
    }
    return elements;
  }

  @Nullable
  public static JSElement findDefaultExport(@NotNull final PsiElement scopeElement) {
    // First stage: look for a direct default export assignment among the file or module children;
    // only if none exists does the declaration walk below run.
    final Stream<? extends PsiElement> stream =
      JSStubBasedPsiTreeUtil.getFilteredFileOrModuleChildrenStream(scopeElement, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT, ES6ExportDefaultAssignment.class);
    // findAny takes any match, so when several default assignments exist, which one is returned is
    // not fixed by this code.
    final Optional<? extends PsiElement> exportDefaultAssignment = stream.findAny();
    if (exportDefaultAssignment.isPresent()) {
      PsiElement element = exportDefaultAssignment.get();
      return element instanceof JSElement ? ((JSElement)element) : null;
    }
    final Ref<PsiElement> resultElement = Ref.create();

    // Fallback stage: walk declarations under the name "default" and stop, by returning false, at
    // the first export specifier, specifier alias or exported default binding.
    JSResolveProcessorBase processor = new JSResolveProcessorBase(DEFAULT_NAME) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (element instanceof ES6ExportSpecifierAlias || element instanceof ES6ExportSpecifier || element instanceof ES6ExportedDefaultBinding) {
          resultElement.set(element);
          return false;
        }

        return true;
      }
    };
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(scopeElement, processor, false);

    final PsiElement result = resultElement.get();
    if (!(result instanceof JSElement)) {
      return null;
    }
    else if (result instanceof ES6ExportSpecifier) {
      final ResolveResult[] resultResultsForSpecifier = ((ES6ExportSpecifier)result).multiResolve(false);
      final PsiElement item = ContainerUtil.getFirstItem(JSResolveResult.toElements(resultResultsForSpecifier));
      return item instanceof JSElement ? ((JSElement)item) : null;
    }
    else {
      return (JSElement)result;
    }
  }

  public static boolean isAsyncContext(@Nullable JSFunction parent) {
    return JSPsiImplUtils.hasModifier(parent, JSAttributeList.ModifierType.ASYNC);
  }

  @Contract("null -> false")
  public static boolean isAwaitExpression(@Nullable PsiElement expression) {
    // An await is recognised as a prefix expression whose operator token is the await keyword; any
    // other expression, or null, gives false.
    return expression instanceof JSPrefixExpression && ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD;
  }

  public static boolean isGeneratorContext(@Nullable JSFunction parent) {
    return parent != null && parent.isGenerator();
  }

  /**
   * Walks every export-all declaration that has a from clause in an external module (ES6 file,
   * module embedded content or non-internal TypeScript module) and processes the exports of each
   * module it resolves to. Returns false as soon as a nested walk returns false; non-module owners
   * and owners without export declarations give true.
   */
  public static boolean processExportAllDeclarations(@NotNull JSElement owner,
                                                     @NotNull JSModuleElementsProcessor processor,
                                                     Collection<PsiElement> visited) {
    if (!isExternalModule(owner)) {
      return true;
    }
    PsiElement[] children = JSStubBasedPsiTreeUtil.getChildrenByType(owner, DECLARATIONS);
    if (children == null) {
      return true;
    }
    for (PsiElement child : children) {
      if(!(child instanceof ES6ExportDeclaration)) continue;
      final ES6ExportDeclaration decl = (ES6ExportDeclaration) child;
      if(!decl.isExportAll()) continue;
      final ES6FromClause clause = decl.getFromClause();
      if (clause != null) {
        final Collection<PsiElement> elements = getFromClauseResolvedReferences(clause);
        for (PsiElement element : elements) {
          // special case A.ts: export * from './A' - shouldn't go to this branch
          if (element instanceof JSElement && !element.isEquivalentTo(owner)) {
            // The visited set is created lazily here and passed into the recursion, so a cycle
            // such as A re-exporting B which re-exports A ends when visited.add returns false for
            // a scope seen before.
            if (visited == null) {
              visited = ContainerUtil.newHashSet();
            }
            if (!processExportDeclarationInScope((JSElement)element, processor, null, visited)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Resolves the from clause to modules, replacing each module that has a TypeScript export
   * assignment with the elements its initializer name resolves to. Example: a module with an
   * assignment naming Foo contributes Foo's elements instead of the module; a module whose
   * assignment has no initializer reference contributes nothing.
   */
  private static Collection<PsiElement> getFromClauseResolvedReferences(@NotNull ES6FromClause clause) {
    final Collection<PsiElement> elements = clause.resolveReferencedElements();
    final Collection<PsiElement> result = ContainerUtil.newArrayListWithCapacity(elements.size());
    for (PsiElement element : elements) {
      final TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(element);
      if (exportAssignment == null) {
        result.add(element);
        continue;
      }

      final String name = exportAssignment.getInitializerReference();
      if (name == null) {
        continue;
      }

      // The initializer name is resolved relative to the export assignment itself, so it is looked
      // up in the scope of the assigning module.
      final JSTypeResolveResult aliasType = TypeScriptImportHandler.getInstance().resolveName(name, exportAssignment);
      result.addAll(aliasType.getElements());
    }

    return result;
  }

  @NotNull
  public static ResolveResult[] resolveDefaultExport(@Nullable ES6ImportExportDeclaration importExport) {
    // A null declaration or a missing from clause yields an empty module list, which makes the
    // result EMPTY_ARRAY.
    final ES6FromClause fromClause = importExport != null ? importExport.getFromClause() : null;
    final Collection<PsiElement> modules = fromClause != null ? fromClause.resolveReferencedElements() : ContainerUtil.emptyList();
    return resolveDefaultExport(modules);
  }

  @NotNull
  private static ResolveResult[] resolveDefaultExport(@NotNull Collection<PsiElement> modules) {
    // Modules are tried in order and the first one with a default export wins, so at most one
    // result is returned; non-JSElement modules are skipped.
    for (PsiElement module : modules) {
      if (module instanceof JSElement) {
        final JSElement defaultExport = findDefaultExport(module);
        if (defaultExport != null) {
          return new ResolveResult[]{new JSResolveResult(defaultExport)};
        }
      }
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolInModule(@NotNull String name, @NotNull PsiElement context, @NotNull JSElement usageScope) {
    return resolveSymbolInModules(name, context, ContainerUtil.list(usageScope));
  }

  @NotNull
  private static ResolveResult[] resolveSymbolInModules(@NotNull String name, @NotNull PsiElement context, @NotNull Collection<PsiElement> modules) {
    if (StringUtil.equals(name, DEFAULT_NAME)) {
      return resolveDefaultExport(modules);
    }

    // One sink collects matches for the name across all modules, because each per-module processor
    // built in processExportedSymbols writes into it.
    final ResolveResultSink sink = new ResolveResultSink(context, name, true);
    final List<JSType> possibleAliases = processExportedSymbols(context, modules, sink);

    // noneMatch is also true for an empty result array, so both no results and only invalid
    // results fall through to the alias search when aliases were collected.
    final ResolveResult[] results = sink.getResultsAsResolveResults();
    // Fall back to the inner aliases when no valid result was found
    return Arrays.stream(results).noneMatch(ResolveResult::isValidResult) && !possibleAliases.isEmpty()
           ? resolveWithAliases(name, context, possibleAliases)
           : results;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolForSpecifier(@NotNull ES6ImportExportSpecifier specifier) {
    // A specifier with a from clause is resolved against the modules that clause names, which
    // includes the "default" shortcut; one without a from clause is resolved in its own scope
    // through processSpecifier. A missing name or declaration gives EMPTY_ARRAY.
    final String referenceName = specifier.getReferenceName();
    final ES6ImportExportDeclaration importExport = specifier.getDeclaration();
    if (referenceName != null && importExport != null) {
      final ES6FromClause fromClause = importExport.getFromClause();
      if (fromClause != null) {
        return resolveSymbolInModules(referenceName, specifier, getFromClauseResolvedReferences(fromClause));
      }
      // No from clause: local lookup into a fresh sink; alias types are not collected on this
      // path, so there is no alias fallback.
      final ResolveResultSink sink = new ResolveResultSink(specifier, referenceName, true);
      processSpecifier(specifier, sink);
      return sink.getResultsAsResolveResults();
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  @NotNull
  public static List<JSType> processSpecifier(@NotNull ES6ImportExportSpecifier specifier, @NotNull ResultSink sink) {
    final ES6ImportExportDeclaration importExportDeclaration = specifier.getDeclaration();
    if (importExportDeclaration == null) {
      return Collections.emptyList();
    }

    final ES6FromClause fromClause = importExportDeclaration.getFromClause();
    if (fromClause != null) {
      return processExportedSymbols(specifier, getFromClauseResolvedReferences(fromClause), sink);
    }
    else if (specifier instanceof ES6ExportSpecifier) {
      // A local export specifier looks its name up in the nearest enclosing file, module or
      // embedded block; a specifier with no such scope yields nothing.
      final JSElement exportScope = getExportScope(specifier);
      if (exportScope == null) {
        return ContainerUtil.emptyList();
      }
      final QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(specifier, exportScope, sink);
      //don't process ExportSpecifiers recursively
      JSResolveProcessorBase delegatingProcessor = new JSResolveProcessorBase(processor.getName()) {
        @Override
        public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
          // Export specifiers and their aliases in the same scope are passed over, so only real
          // declarations in the scope reach the wrapped processor and the specifier does not match
          // other export specifiers there.
          if (element instanceof ES6ExportSpecifier || element instanceof ES6ExportSpecifierAlias) {
            return true;
          }
          return processor.execute(element, state);
        }
      };
      JSStubBasedPsiTreeUtil.processDeclarationsInScope(exportScope, delegatingProcessor, false);
    }

    return ContainerUtil.emptyList();
  }

  @NotNull
  private static List<JSType> processExportedSymbols(@NotNull PsiElement context,
                                                     @NotNull Collection<PsiElement> modules, @NotNull ResultSink sink) {
    // Each module gets its own processor, but all of them share the sink, so results accumulate
    // across modules while the alias types of every module are appended to one list.
    List<JSType> possibleAliases = new SmartList<>();
    for (PsiElement module : modules) {
      final QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(context, module, sink);
      final JSDelegatingModuleElementsProcessor delegatingProcessor = new JSDelegatingModuleElementsProcessor(processor);
      processSpecifierForScope(delegatingProcessor, module);
      possibleAliases.addAll(delegatingProcessor.getInnerAliases());
    }
    return possibleAliases != null ? possibleAliases : Collections.emptyList();
  }

  /**
   * A variable target, such as one reached through an export assignment, is processed through its
   * declared type; a variable without a type contributes nothing. Any other JSElement gets the
   * full export walk, and non-JSElements are ignored.
   */
  private static void processSpecifierForScope(@NotNull JSModuleElementsProcessor processor, PsiElement resolved) {
    if (!(resolved instanceof JSElement)) return;
    if (resolved instanceof JSVariable) {
      JSType possibleType = ((JSVariable)resolved).getType();
      if (possibleType != null) {
        processor.process(possibleType, new JSEvaluateContext(resolved.getContainingFile()), resolved);
      }
    }
    else {
      processExportDeclarationInScope(((JSElement)resolved), processor);
    }
  }

  private static QualifiedItemProcessor<?> createSpecifierResolveProcessor(@NotNull PsiElement context,
                                                                           @NotNull PsiElement resolved,
                                                                           @NotNull ResultSink sink) {
    // The processor is chosen by the dialect of the resolved module but is tied to the file of the
    // referencing context; it is then set to resolve locally, in type context, without implicit
    // declarations.
    QualifiedItemProcessor<?> processor = JSDialectSpecificHandlersFactory.forElement(resolved)
      .createCompletionItemProcessor(sink, context.getContainingFile());
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    processor.setSkipImplicitDeclarations(true);
    return processor;
  }

  /**
   * Turns each alias type into a namespace and adds it as an extra type hierarchy, scoped to the
   * alias source's file, to the processor; aliases that are not namespaces are skipped.
   */
  public static void addInnerAliases(@NotNull List<JSType> possibleAliases, @NotNull BaseJSSymbolProcessor processor) {
    for (JSType alias : possibleAliases) {
      JSNamespaceEvaluationResult ns = JSNamespaceEvaluationResult.fromType(alias);
      final PsiFile scope = alias.getSource().getScope();
      if (ns != null) {
        processor.addTypeHierarchy(ns, scope);
      }
    }
  }

  /**
   * Computes the resolve scope for an import or export element.
   * <p>
   * That is, for the specified declaration returns the nearest parent
   * that may contain declarations to resolve to.
   *
   * @param element import or export element.
   * @return file, module, embedded block or null.
   */
  @Nullable
  public static JSElement getExportScope(@NotNull PsiElement element) {
    // A file or embedded block has no enclosing export scope. Otherwise the search starts at the
    // element's context, not the element itself, so a module element gets its outer scope;
    // findExternalModule relies on this to climb one level per call.
    return (element instanceof PsiFile || isEmbeddedBlock(element))
           ? null
           : getNonStrictExportScope(element.getContext());
  }

  @Nullable
  public static JSElement getNonStrictExportScope(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    final Ref<JSElement> result = new Ref<>();
    // The walk includes the starting element itself and stops at the first TypeScript module, JS
    // file or embedded block, because the callback returns true once the result is set.
    PsiTreeUtil.findFirstContext(element, false, context -> {
      if (context instanceof TypeScriptModule || context instanceof JSFile || isEmbeddedBlock(context)) {
        result.set((JSElement)context);
      }
      return !result.isNull();
    });
    return result.get();
  }

  public static boolean isEmbeddedBlock(@Nullable PsiElement element) {
    // Embedded blocks act as scope boundaries for getExportScope; this set of element types is
    // separate from the one isEmbeddedModule checks.
    return element instanceof JSEmbeddedContent &&
           JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)element).getElementType());
  }

  public static boolean isEmbeddedModule(@Nullable PsiElement element) {
    // Embedded contents of these element types count as external modules in isExternalModule
    // regardless of their content.
    return element instanceof JSEmbeddedContent &&
           JSExtendedLanguagesTokenSetProvider.MODULE_EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)element).getElementType());
  }

  public static boolean processExportDeclarationInScope(@NotNull final JSElement scope, final @NotNull JSModuleElementsProcessor processor) {
    return processExportDeclarationInScope(scope, processor, null, null);
  }

  /**
   * Walks a scope's exports in three stages: for plain JS files, CommonJS members of exports and
   * module.exports from the indices; then the file's exports alias type, following require() calls
   * into other modules; then, for ES6 or TypeScript scopes, exported declarations, export-all
   * re-exports and the default export assignment.
   */
  public static boolean processExportDeclarationInScope(@NotNull final JSElement scope,
                                                        final @NotNull JSModuleElementsProcessor processor,
                                                        @Nullable final JSEvaluationResultContext evaluateContext,
                                                        @Nullable Collection<PsiElement> visited) {
    // When a visited set is given, a scope already in it returns true at once; the top-level call
    // from the two-argument overload passes null, so that call itself is not guarded.
    if (visited != null && !visited.add(scope)) {
      return true;
    }
    ProgressManager.checkCanceled();
    boolean namespaceWereExported = false;
    final boolean isTSModule = DialectDetector.isTypeScript(scope);
    // isAcceptableContext turns off this stage and the ES6 stage when the innermost element still
    // to apply is a call, while the alias stage below still runs.
    if (scope instanceof JSFile && !isTSModule && isAcceptableContext(evaluateContext)) {
      GlobalSearchScope fileScope = GlobalSearchScope.fileScope(((JSFile)scope));
      // A delegating wrapper is unwrapped to its delegate so that the skip-implicit-declarations
      // flag can be set on the processor that actually resolves.
      final ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor ? (ResolveProcessor)processor :
                                                processor instanceof JSDelegatingModuleElementsProcessor ? ((JSDelegatingModuleElementsProcessor)processor).myDelegate : null;
      boolean processingFromIndices = false;
      if (resolveProcessor != null) {
        processingFromIndices = resolveProcessor.isProcessingFromIndices();
        // The flag is forced on during the index walk and afterwards set to the value
        // isProcessingFromIndices returned before the walk.
        resolveProcessor.setSkipImplicitDeclarations(true);
      }
      Processor<JSPsiElementBase> namespaceMembersProcessor = element -> {
        // A processor without a name, as used for completion, is not offered members that are
        // private or whose name looks private.
        if (resolveProcessor != null && resolveProcessor.getName() == null &&
            (element.getAccessType() == JSAttributeList.AccessType.PRIVATE || JSVisibilityUtil.seemsToBePrivateSymbol(element.getName()))) {
          return true; // skip private from resolve processor without name (such as code completion)
        }
        return processor.execute(element, ResolveState.initial());
      };

      // Members of both the exports and module.exports namespaces within this file feed the same
      // processor; the return values of these two calls are not checked.
      JSClassResolver.getInstance().processNamespaceMembers("exports", fileScope, true, namespaceMembersProcessor);
      JSClassResolver.getInstance().processNamespaceMembers("module.exports", fileScope, true, namespaceMembersProcessor);
      if (resolveProcessor != null) {
        resolveProcessor.setSkipImplicitDeclarations(processingFromIndices);
      }
    }

    if (scope instanceof JSFile && !isTSModule) {
      JSType ns = ((JSFile)scope).getExportsInnerAlias();
      if (ns != null) {
        // The set is created here so that the require() recursion below shares it and a cycle of
        // modules re-exporting each other through require stops.
        if (visited == null) {
          visited = ContainerUtil.newHashSet();
        }
        Collection<PsiElement> visitedSet = visited;
        // The alias type is adapted to the evaluation context and expanded into its components;
        // each component that is a require() call type has its module reference resolved from this
        // file, and each JSElement candidate is walked with the new context. The lambda always
        // returns true, so every component is visited.
        JSApplyContextUtil.applyTypeToContext(ns, evaluateContext, (newType, newContext) ->
          JSTypeUtils.processExpandedType(typeComponent -> {
            if (typeComponent instanceof JSRequireCallExpressionType) {
              String exportedModuleReference = ((JSRequireCallExpressionType)typeComponent).getReferencedModule();
              final Collection<PsiElement> exportedScopeCandidates =
                JSFileReferencesUtil.resolveModuleReference(((JSFile)scope), exportedModuleReference);

              for (PsiElement exportedScopeCandidate : exportedScopeCandidates) {
                if (!(exportedScopeCandidate instanceof JSElement)) continue;
                processExportDeclarationInScope(((JSElement)exportedScopeCandidate), processor, newContext, visitedSet);
              }
            }
            return true;
          }, newType));
        // The caller's evaluation context is reused when present; otherwise a fresh context rooted
        // at this file is made.
        final JSEvaluateContext context =
          evaluateContext != null ? JSEvaluateContext.fromEvaluationResultContext(evaluateContext)
                                  : new JSEvaluateContext(((JSFile)scope));
        // The alias type itself is also handed to the processor; a
        // JSDelegatingModuleElementsProcessor records it as an inner alias for the fallback
        // lookup.
        processor.process(ns, context, scope);
      }
      // Counts as exported when the file has an alias type or has no ES6 syntax, so a plain script
      // or CommonJS file makes the method return true whatever the ES6 stage does.
      namespaceWereExported = ns != null || !((JSFile)scope).hasES6Syntax();
    }

    // An existing filtering processor is reused; otherwise the processor is wrapped so that only
    // exported elements and export-specifier targets reach it.
    ES6ExportedElementsProcessor fileElementsProcessor =
      processor instanceof ES6ExportedElementsProcessor ? (ES6ExportedElementsProcessor)processor : new ES6ExportedElementsProcessor(processor);
    boolean es6Exported = true;
    // TypeScript scopes count as ES6 modules whether or not they are files; plain JS files count
    // only when they contain ES6 syntax.
    boolean isES6Module = isTSModule || scope instanceof JSFile && ((JSFile)scope).hasES6Syntax();
    if (isES6Module && isAcceptableContext(evaluateContext)) {
      // processDeclarationsInScope returns false once the processor asks to stop, and in that case
      // the export-all declarations are not walked.
      es6Exported = JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, fileElementsProcessor, false);
      if (es6Exported) {
        // check for export-all declarations
        processExportAllDeclarations(scope, processor, visited);
      }

      // Only a direct default export assignment is passed on, to the unwrapped processor, and its
      // return value is ignored; default exports that findDefaultExport finds through specifiers
      // or bindings are not passed here.
      final JSElement defaultExport = findDefaultExport(scope);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        processor.execute(defaultExport, ResolveState.initial());
      }
    }
    // Example: a CommonJS file without ES6 syntax returns true through the first flag; an ES6 file
    // with no alias type whose declaration pass was stopped returns false.
    return namespaceWereExported || es6Exported;
  }

  private static boolean isAcceptableContext(@Nullable JSEvaluationResultContext evaluateContext) {
    // No context, or nothing left to apply, is acceptable; otherwise only the top of the apply
    // stack decides.
    if (evaluateContext == null || evaluateContext.isJSElementsToApplyEmpty()) {
      return true;
    }
    JSApplyContextElement topElementToApply = evaluateContext.peekJSElementToApply();
    return !(topElementToApply instanceof JSApplyCallElement);
  }

  public static boolean isImportElement(PsiElement item) {
    // Export specifier aliases also count here, since ES6ImportExportSpecifierAlias covers both
    // sides of a rename.
    return item instanceof ES6ImportedBinding || item instanceof ES6ImportExportSpecifierAlias || item instanceof TypeScriptImportStatement ||
           item instanceof TypeScriptImplicitOverloadedAliasElement;
  }

  /**
   * Forwards every call to the wrapped processor and also records each type given to process, so
   * processExportedSymbols can return those types as inner aliases for the fallback lookup.
   */
  public static class JSDelegatingModuleElementsProcessor extends JSQualifiedItemProcessorBase implements JSModuleElementsProcessor {

    @NotNull
    private final List<JSType> myInnerAliases = new SmartList<>();

    /**
     * Actually delegating processor.
     */
    @NotNull
    private final QualifiedItemProcessor<?> myDelegate;

    @NotNull
    public List<JSType> getInnerAliases() {
      return myInnerAliases;
    }

    public JSDelegatingModuleElementsProcessor(@NotNull QualifiedItemProcessor<?> delegate) {
      myDelegate = delegate;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      return myDelegate.execute(element, state);
    }

    @Nullable
    @Override
    public String getName() {
      return myDelegate.getName();
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
      myDelegate.process(type, evaluateContext, source);
      // The type is recorded after the delegate has processed it, whether or not the delegate
      // found anything.
      myInnerAliases.add(type);
    }

    @Override
    public void executeCandidateResult(PsiElement psiElement, String invalidElementProblem) {
      myDelegate.executeCandidateResult(psiElement, invalidElementProblem);
    }
  }

  /**
   * Filters a declaration walk down to exported elements. Export specifiers that have a from
   * clause pass on their valid resolve targets; elements that are not exported are reported as
   * candidates with a message key when the delegate can take candidates.
   */
  public static class ES6ExportedElementsProcessor extends JSResolveProcessorBase {

    @NotNull
    private final PsiScopeProcessor myDelegate;

    public ES6ExportedElementsProcessor(@NotNull PsiScopeProcessor delegateProcessor) {
      // The name is copied from a JSResolveProcessor delegate so the walk filters by the same
      // name; any other delegate gives a null name.
      super(delegateProcessor instanceof JSResolveProcessor ? ((JSResolveProcessor)delegateProcessor).getName() : null);
      myDelegate = delegateProcessor;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      if (element instanceof ES6ExportSpecifier) {
        final ES6ImportExportDeclaration declaration = ((ES6ExportSpecifier)element).getDeclaration();
        // specifiers of a declaration without a from clause are skipped
        if (declaration != null && declaration.getFromClause() == null) {
          return true;
        }
        final ResolveResult[] results = ((ES6ExportSpecifier)element).multiResolve(false);
        for (ResolveResult result : results) {
          if (result.isValidResult()) {
            final PsiElement resultElement = result.getElement();
            // Stops the walk when the delegate returns false for any target; invalid results and
            // null elements are skipped.
            if (resultElement != null && !myDelegate.execute(resultElement, state)) {
              return false;
            }
          }
        }
      }
      else {
        if (ES6ImportHandler.isExported(element)) {
          return myDelegate.execute(element, state);
        }
        if (myDelegate instanceof JSCandidateResultProcessor) {
          // Chooses the message: an element exported only as default gets the key for using the
          // default export instead of a named one, any other unexported element gets the key for
          // needing an export.
          final String key = element instanceof JSPsiElementBase && ((JSPsiElementBase)element).isExportedWithDefault()
                             ? "javascript.element.default.instead.named"
                             : "javascript.element.need.to.be.exported";
          ((JSCandidateResultProcessor)myDelegate).executeCandidateResult(element, key);
        }
      }
      // Reached for skipped specifiers, specifiers whose targets were all accepted, and unexported
      // elements, so the walk continues in each of these cases.
      return true;
    }
  }

  public static boolean isElementCanBeExported(@NotNull PsiElement psiElement) {
    // Only attribute-list owners can be exported, minus type members, parameters, properties,
    // fields and TypeScript types.
    return psiElement instanceof JSAttributeListOwner &&
           !(psiElement instanceof TypeScriptTypeMember) &&
           !(psiElement instanceof JSParameter) &&
           !(psiElement instanceof JSProperty) &&
           !(psiElement instanceof JSField) &&
           !(psiElement instanceof TypeScriptType);
  }

  @Deprecated
  /**
   * @see JSFileReferencesUtil#createImportExportFromClauseReferences(PsiElement, int, String, PsiReferenceProvider)
   */
  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement elementContext,
                                                                      int startOffset,
                                                                      @NotNull String text,
                                                                      @Nullable PsiReferenceProvider referenceProvider) {
    return JSFileReferencesUtil.createImportExportFromClauseReferences(elementContext, startOffset, text, referenceProvider);
  }

  public static boolean isExternalModule(@Nullable PsiElement psiElement) {
    if (psiElement instanceof JSFile) {
      // A JS file counts only when its module status is ES6; a TypeScript module counts only when
      // it is not internal.
      return ((JSFile)psiElement).getModuleStatus() == JSFile.ModuleStatus.ES6;
    }
    else if (isEmbeddedModule(psiElement)) {
      return true;
    }
    return psiElement instanceof TypeScriptModule && !((TypeScriptModule)psiElement).isInternal();
  }

  /**
   * @return null when no outer elements
   * @return PsiFile, embedded or ambient JSModule when external outer element
   */
  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement context) {
    // Climbs one export scope per step and returns the first external module; reaching a file that
    // is not external ends the search with null. Example: an internal namespace inside a plain
    // script file climbs to the file, which is not ES6, so the result is null.
    PsiElement current = ES6PsiUtil.getExportScope(context);
    while (current != null) {
      if (isExternalModule(current)) {
        return current;
      }
      else if (current instanceof PsiFile) {
        return null;
      }
      current = getExportScope(current);
    }
    return null;
  }

  @NotNull
  private static ResolveResult[] resolveWithAliases(@NotNull String elementName, @NotNull PsiElement context,
                                                    @NotNull List<JSType> possibleAliases) {
    // TypeScript contexts never use the alias fallback and always get an empty array here.
    if (DialectDetector.isTypeScript(context)) {
      return ResolveResult.EMPTY_ARRAY;
    }

    if (possibleAliases.isEmpty()) {
      return ResolveResult.EMPTY_ARRAY;
    }

    // Walks up from the context within its file looking for the name, with the alias namespaces
    // added as extra type hierarchies to search.
    WalkUpResolveProcessor processor = new WalkUpResolveProcessor(elementName, context.getContainingFile(), context);
    ES6PsiUtil.addInnerAliases(possibleAliases, processor);

    // Use only complete matches
    processor.setAddOnlyCompleteMatches(true);
    JSReferenceExpressionResolver.processAllSymbols(processor);

    return processor.getResults();
  }

  @Nullable
  public static ES6ImportCall getImportCallIfContinuationParameter(@NotNull JSParameterListElement parameterItem) {
    // Matches a parameter of a function expression passed, ignoring parentheses, as an argument to
    // a then call whose unparenthesized qualifier is an import call, and returns that import call.
    // The argument position is not checked, and any other shape returns null at the first failing
    // step.
    final JSFunctionExpression element = ObjectUtils.tryCast(parameterItem.getDeclaringFunction(), JSFunctionExpression.class);
    if (element == null) {
      return null;
    }
    PsiElement parent = JSUtils.getParentSkipParentheses(element);
    final JSArgumentList argumentList = ObjectUtils.tryCast(parent, JSArgumentList.class);
    if (argumentList == null) {
      return null;
    }
    final JSCallExpression callExpression = ObjectUtils.tryCast(argumentList.getParent(), JSCallExpression.class);
    if (callExpression == null) {
      return null;
    }
    final JSReferenceExpression methodExpression = ObjectUtils.tryCast(callExpression.getMethodExpression(), JSReferenceExpression.class);
    if (methodExpression == null) {
      return null;
    }
    final JSExpression qualifier = JSUtils.unparenthesize(methodExpression.getQualifier());
    return qualifier instanceof ES6ImportCall && StringUtil.equals(methodExpression.getReferenceName(), "then") ? (ES6ImportCall)qualifier : null;
  }

  @Contract("null -> null")
  public static JSClass getES6ConstructorClass(@Nullable PsiElement element) {
    // Only a function that is a constructor function and is named "constructor" yields its
    // containing class; every other element, including null, yields null.
    if (!(element instanceof JSFunction)) {
      return null;
    }
    if (JSResolveUtil.isConstructorFunction(element) && "constructor".equals(((JSFunction)element).getName())) {
      return JSUtils.getMemberContainingClass(element);
    }
    return null;
  }
}
