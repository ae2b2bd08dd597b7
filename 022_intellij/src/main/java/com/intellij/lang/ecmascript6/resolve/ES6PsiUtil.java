/*
 * Static helpers that resolve names across ES6, TypeScript and CommonJS module boundaries and
 * answer structural questions about exports. A name or specifier goes through
 * resolveSymbolInModules, which builds one completion-item processor per target module, wraps it
 * in JSDelegatingModuleElementsProcessor and passes it to processExportDeclarationInScope. That
 * method feeds the processor with CommonJS exports members, the exports inner-alias type, ES6
 * declarations filtered by ES6ExportedElementsProcessor, modules re-exported with export-all, and
 * default export assignments. Types recorded as inner aliases serve as a fallback through a
 * walk-up search over indexed symbols when no valid result is found. A visited set shared through
 * the recursion ends cycles of re-exports and require calls.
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
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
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
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;

public class ES6PsiUtil {

  public static final int TAGGED_TEMPLATE_IMPLICIT_PARAMETERS_COUNT = 1;

  /**
   * Holds only the export declaration element type; processExportAllDeclarations uses it to pull
   * export declarations out of a scope's stub children.
   */
  public static final TokenSet DECLARATIONS = TokenSet.create(ES6ElementTypes.EXPORT_DECLARATION);

  /**
   * Serves both as the name looked up for default exports and as the text a specifier must carry
   * to count as exporting the default.
   */
  public static final String DEFAULT_NAME = "default";

  @NotNull
  public static Collection<PsiElement> getBindingAllPossibleExports(@NotNull final Collection<? extends PsiElement> elements) {
    // Each element is replaced by its TypeScript export assignment when findExportAssignment finds
    // one and is otherwise kept, so the result has the same size and order as the input.
    final Collection<PsiElement> collection = elements.stream().map(el -> {
      final TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(el);
      if (exportAssignment != null) {
        return exportAssignment;
      }
      return el;
    }).collect(Collectors.toList());
    return collection;
  }

  @Nullable
  public static JSElement findDefaultExport(@NotNull PsiElement scopeElement) {
    // Uses the find-any mode, so it yields at most one default export and null when there is none.
    return ContainerUtil.getFirstItem(findDefaultExports(scopeElement, true));
  }

  @NotNull
  public static Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement) {
    return findDefaultExports(scopeElement, false);
  }

  @NotNull
  private static Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement, boolean isFindAny) {
    // Phase one looks only at direct children of the file or module that are default export
    // assignments; the name-based walk below runs only when this phase finds nothing.
    Stream<ES6ExportDefaultAssignment> fileOrModuleChildrenStream =
      JSStubBasedPsiTreeUtil.getFilteredFileOrModuleChildrenStream(scopeElement, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT,
                                                                   ES6ExportDefaultAssignment.class);

    if (isFindAny) {
      // With isFindAny the stream stops at the first assignment it meets; otherwise every
      // assignment is collected, so several default exports in one scope are all returned.
      Optional<ES6ExportDefaultAssignment> firstDefaultExport = fileOrModuleChildrenStream.findAny();
      if (firstDefaultExport.isPresent()) {
        return Collections.singleton(firstDefaultExport.get());
      }
    }
    else {
      List<JSElement> allDefaultExport = fileOrModuleChildrenStream.collect(Collectors.toList());
      if (allDefaultExport.size() > 0) {
        return allDefaultExport;
      }
    }

    // The Ref captures the one matching declaration; returning false from execute ends the walk at
    // that first match.
    final Ref<PsiElement> resultElement = Ref.create();
    JSResolveProcessorBase defaultProcessor = new JSResolveProcessorBase(DEFAULT_NAME) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Only these three node kinds named "default" are accepted; any other declaration with
        // that name is passed over and the walk goes on.
        if (element instanceof ES6ExportSpecifierAlias || element instanceof ES6ExportSpecifier || element instanceof ES6ExportedDefaultBinding) {
          resultElement.set(element);
          return false;
        }
        return true;
      }
    };

    JSStubBasedPsiTreeUtil.processDeclarationsInScope(scopeElement, defaultProcessor, false);
    PsiElement result = resultElement.get();
    // Covers both a walk that found nothing (null) and a match that is not a JSElement; either
    // yields an empty list.
    if (!(result instanceof JSElement)) {
      return Collections.emptyList();
    }

    // A specifier is replaced by the first element it resolves to. If that element is missing or
    // is not a JSElement, createMaybeSingletonList receives null and the list is empty.
    if (result instanceof ES6ExportSpecifier) {
      final ResolveResult[] resultResultsForSpecifier = ((ES6ExportSpecifier)result).multiResolve(false);
      PsiElement item = ContainerUtil.getFirstItem(JSResolveResult.toElements(resultResultsForSpecifier));
      return ContainerUtil.createMaybeSingletonList(item instanceof JSElement ? (JSElement)item : null);
    }

    return ContainerUtil.createMaybeSingletonList((JSElement)result);
  }

  public static boolean isAsyncContext(@Nullable JSFunction function) {
    return JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ASYNC);
  }

  /**
   * True only for a prefix expression whose operator token is the await keyword; any other
   * expression, or null, gives false.
   */
  @Contract("null -> false")
  public static boolean isAwaitExpression(@Nullable PsiElement expression) {
    JSPrefixExpression element = expression instanceof JSPrefixExpression ? (JSPrefixExpression)expression : null;
    return element != null && element.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD;
  }

  public static boolean isGeneratorContext(@Nullable JSFunction function) {
    return function != null && function.isGenerator();
  }

  /**
   * Follows each export-all declaration with a from clause in an external module and processes
   * every re-exported module with the given processor. Every path returns true. Scopes that are
   * not external modules are skipped.
   */
  public static boolean processExportAllDeclarations(@NotNull JSElement element, @NotNull JSModuleElementsProcessor processor,
                                                     Collection<PsiElement> visitedElements) {
    if (!isExternalModule(element)) {
      return true;
    }

    PsiElement[] exportDeclarations = JSStubBasedPsiTreeUtil.getChildrenByType(element, DECLARATIONS);
    if (exportDeclarations == null) {
      return true;
    }

    for (PsiElement exportDeclaration : exportDeclarations) {
      // Stub children of the declaration type that are not ES6ExportDeclaration instances are
      // ignored.
      if (!(exportDeclaration instanceof ES6ExportDeclaration)) continue;

      ES6ExportDeclaration decl = (ES6ExportDeclaration)exportDeclaration;
      if (decl.isExportAll()) {
        final ES6FromClause from = decl.getFromClause();
        if (from != null) {
          Collection<PsiElement> results = getFromClauseResolvedReferences(from);

          for (PsiElement result : results) {
            // A target equivalent to the current module is skipped, so a module that re-exports
            // itself does not recurse into itself.
            if (result instanceof JSElement && !result.isEquivalentTo(element)) {
              // The visited set is created lazily and then passed down the recursion, so a chain
              // of export-all declarations that loops back stops at a module it has already seen.
              if (visitedElements == null) {
                visitedElements = ContainerUtil.newHashSet();
              }
              processExportDeclarationInScope((JSElement)result, processor, null, visitedElements);
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Resolves a from clause and replaces every target that has a TypeScript export assignment with
   * what the assignment's initializer reference resolves to. When that reference name is null the
   * target is dropped. Targets without an assignment pass through unchanged.
   */
  private static Collection<PsiElement> getFromClauseResolvedReferences(@NotNull ES6FromClause from) {
    Collection<PsiElement> results = from.resolveReferencedElements();
    Collection<PsiElement> resultList = ContainerUtil.newArrayListWithCapacity(results.size());
    for (PsiElement result : results) {
      TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(result);
      if (assignment == null) {
        resultList.add(result);
      }
      else {
        final String refName = assignment.getInitializerReference();
        if (refName != null) {
          JSTypeResolveResult refResult = TypeScriptImportHandler.getInstance().resolveName(refName, assignment);
          resultList.addAll(refResult.getElements());
        }
      }
    }
    return resultList;
  }

  @NotNull
  public static ResolveResult[] resolveDefaultExport(@Nullable ES6ImportExportDeclaration decl) {
    // A null declaration or a missing from clause leads to an empty collection and so to an empty
    // result array.
    final ES6FromClause from = decl != null ? decl.getFromClause() : null;
    final Collection<PsiElement> resolveResult = from != null ? from.resolveReferencedElements() : ContainerUtil.emptyList();
    return resolveDefaultExport(resolveResult);
  }

  @NotNull
  private static ResolveResult[] resolveDefaultExport(@NotNull Collection<PsiElement> resolveResult) {
    // Only the first JSElement target that has any default export counts; targets after it are not
    // examined.
    for (PsiElement element : resolveResult) {
      if (element instanceof JSElement) {
        Collection<JSElement> defaultExport = findDefaultExports(element);
        if (defaultExport.size() > 0) {
          return JSResolveResult.toResolveResults(defaultExport);
        }
      }
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolInModule(@NotNull String name,
                                                      @NotNull PsiElement place,
                                                      @NotNull JSElement module) {
    return resolveSymbolInModules(name, place, Collections.singleton(module));
  }

  @NotNull
  private static ResolveResult[] resolveSymbolInModules(@NotNull String name,
                                                        @NotNull PsiElement place,
                                                        @NotNull Collection<PsiElement> moduleFiles) {
    // The name "default" bypasses symbol processing and goes straight to the default-export lookup
    // over the same modules.
    if (StringUtil.equals(name, DEFAULT_NAME)) {
      return resolveDefaultExport(moduleFiles);
    }
    final ResolveResultSink sink = new ResolveResultSink(place, name, true);

    // The sink gathers matches from every module, and the returned list holds the inner-alias
    // types met along the way.
    List<JSType> aliases = processExportedSymbols(place, moduleFiles, sink);

    ResolveResult[] noWalkUpResults = sink.getResultsAsResolveResults();

    // The alias fallback runs only when no collected result is valid and at least one alias type
    // was recorded; otherwise the direct results are returned, even when they hold only invalid
    // entries.
    return (!Arrays.stream(noWalkUpResults).anyMatch(ResolveResult::isValidResult) && !aliases.isEmpty())
           ? resolveWithAliases(name, place, aliases)
           : noWalkUpResults;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolForSpecifier(@NotNull ES6ImportExportSpecifier specifier) {
    // A specifier with no reference name, or one not inside a declaration, resolves to nothing.
    final String name = specifier.getReferenceName();
    final ES6ImportExportDeclaration decl = specifier.getDeclaration();
    if (name == null || decl == null) {
      return ResolveResult.EMPTY_ARRAY;
    }

    final ES6FromClause from = decl.getFromClause();
    if (from != null) {
      // With a from clause the name is looked up in the imported modules, after export-assignment
      // targets have been swapped for what they reference.
      final ResolveResult[] temp = resolveSymbolInModules(name, specifier, getFromClauseResolvedReferences(from));
      return temp;
    }

    // Without a from clause, as in a local export list, the specifier is resolved inside its own
    // export scope through processSpecifier.
    final ResolveResultSink sink = new ResolveResultSink(specifier, name, true);
    processSpecifier(specifier, sink);
    return sink.getResultsAsResolveResults();
  }

  /**
   * Returns the inner-alias types met while processing. A specifier without a from clause always
   * yields an empty list, even when matches reach the sink.
   */
  @NotNull
  public static List<JSType> processSpecifier(@NotNull ES6ImportExportSpecifier specifier,
                                              @NotNull ResultSink sink) {

    ES6ImportExportDeclaration decl = specifier.getDeclaration();
    if (decl == null) return Collections.emptyList();

    ES6FromClause from = decl.getFromClause();
    if (from != null) {
      return processExportedSymbols(specifier, getFromClauseResolvedReferences(from), sink);
    }

    // Only export specifiers are resolved locally; an import specifier without a from clause adds
    // nothing to the sink.
    if (specifier instanceof ES6ExportSpecifier) {
      JSElement scope = getExportScope(specifier);
      if (scope != null) {
        final QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(specifier, scope, sink);
        // The wrapper skips export specifiers and aliases so the search finds the local
        // declaration the specifier names, not the specifier or other export entries in the same
        // scope.
        JSResolveProcessorBase fixed = new JSResolveProcessorBase(processor.getName()) {
          @Override
          public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
            if (element instanceof ES6ExportSpecifier || element instanceof ES6ExportSpecifierAlias) {
              return true;
            }
            return processor.execute(element, state);
          }
        };
        JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, fixed, false);
      }
    }

    return Collections.emptyList();
  }

  @NotNull
  private static List<JSType> processExportedSymbols(@NotNull PsiElement place,
                                                     @NotNull Collection<PsiElement> moduleFiles,
                                                     @NotNull ResultSink sink) {
    final List<JSType> innerAliases = ContainerUtil.newSmartList();
    // Each module gets a fresh processor, but all of them write into the same sink, so results
    // from several modules are merged.
    for (PsiElement file : moduleFiles) {
      final QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(place, file, sink);
      final JSDelegatingModuleElementsProcessor delegatingProcessor = new JSDelegatingModuleElementsProcessor(processor);
      processSpecifierForScope(delegatingProcessor, file);
      ContainerUtil.addAllNotNull(innerAliases, delegatingProcessor.getInnerAliases());
    }
    return innerAliases;
  }

  /**
   * Elements that are not JSElement are ignored. A variable target is processed through its
   * declared type, which the delegating processor records as an inner alias; any other element is
   * walked as an export scope.
   */
  private static void processSpecifierForScope(@NotNull JSModuleElementsProcessor delegatingProcessor, PsiElement file) {
    if (!(file instanceof JSElement)) return;
    
    if (file instanceof JSVariable) {
      JSType type = ((JSVariable)file).getType();
      if (type != null) {
        delegatingProcessor.process(type, new JSEvaluateContext(file.getContainingFile()), file);
      }
    }
    else {
      processExportDeclarationInScope((JSElement)file, delegatingProcessor);
    }
  }

  private static QualifiedItemProcessor<?> createSpecifierResolveProcessor(@NotNull PsiElement place,
                                                                           @NotNull PsiElement module,
                                                                           @NotNull ResultSink sink) {
    // The dialect factory is chosen by the module being searched, while the processor's file
    // context is the file containing the place of the lookup.
    final QualifiedItemProcessor<?> processor =
      JSDialectSpecificHandlersFactory.forElement(module).createCompletionItemProcessor(sink, place.getContainingFile());
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    processor.setSkipImplicitDeclarations(true);
    return processor;
  }

  public static void addInnerAliases(@NotNull List<? extends JSType> innerAliases,
                                     @NotNull BaseJSSymbolProcessor processor) {
    // Only namespace types add to the type hierarchy searched by the processor; other alias types
    // are ignored.
    for (JSType innerAlias : innerAliases) {
      if (innerAlias instanceof JSNamespace) {
        processor.addTypeHierarchy((JSNamespace)innerAlias);
      }
    }
  }

  @Nullable
  public static JSElement getExportScope(@NotNull PsiElement element) {
    // Files and embedded blocks have no enclosing export scope. For other elements the search
    // starts at the context, so the element itself is never returned.
    return element instanceof PsiFile || isEmbeddedBlock(element) ? null : getNonStrictExportScope(element.getContext());
  }

  @Nullable
  public static JSElement getNonStrictExportScope(@Nullable PsiElement element) {
    if (element == null) return null;
    // findFirstContext is called with strict set to false, so the element itself is returned when
    // it is already an export scope.
    return (JSElement)PsiTreeUtil.findFirstContext(element, false, (it) -> isExportScope(it));
  }

  public static boolean isExportScope(@Nullable PsiElement scope) {
    // An export scope is a TypeScript module, a JS file or an embedded block; embedded blocks are
    // matched by element type through isEmbeddedBlock.
    return scope instanceof TypeScriptModule || scope instanceof JSFile || isEmbeddedBlock(scope);
  }

  public static boolean isEmbeddedBlock(@Nullable PsiElement scope) {
    // Membership in the EMBEDDED_CONTENTS token set decides the result; any other embedded content
    // type gives false.
    return scope instanceof JSEmbeddedContent && JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS
      .contains(((JSEmbeddedContent)scope).getElementType());
  }

  public static boolean isEmbeddedModule(@Nullable PsiElement scope) {
    // Uses the MODULE_EMBEDDED_CONTENTS token set, a separate set from the one isEmbeddedBlock
    // checks.
    return scope instanceof JSEmbeddedContent && JSExtendedLanguagesTokenSetProvider.MODULE_EMBEDDED_CONTENTS
      .contains(((JSEmbeddedContent)scope).getElementType());
  }

  public static boolean processExportDeclarationInScope(@NotNull final JSElement scope,
                                                        @NotNull JSModuleElementsProcessor processor) {
    // Passes no evaluation context and no visited set, so cycle tracking starts only if the
    // CommonJS branch creates a set.
    return processExportDeclarationInScope(scope, processor, null, null);
  }

  /**
   * Returns true only for a non-TypeScript JS file that has an exports inner alias or no ES6
   * syntax, telling the caller to keep only complete matches. The CommonJS steps run before the
   * ES6 ones, so CommonJS members reach the processor first.
   */
  public static boolean processExportDeclarationInScope(@NotNull final JSElement scope,
                                                        @NotNull JSModuleElementsProcessor processor,
                                                        @Nullable JSEvaluationResultContext evaluateContext,
                                                        @Nullable Collection<PsiElement> visitedElements) {
    // Set.add returns false when the scope is already present, so a scope reached again through a
    // cycle ends the call without work.
    if (visitedElements != null && !visitedElements.add(scope)) {
      return true;
    }

    // Lets a long recursive walk over many modules be cancelled by the progress manager.
    ProgressManager.checkCanceled();

    boolean addCompleteOnlyMatchesToProcessor = false;

    final boolean isTypeScript = DialectDetector.isTypeScript(scope);

    if (scope instanceof JSFile && !isTypeScript) {
      if (isAcceptableContext(evaluateContext)) {
        JSFile file = (JSFile)scope;
        // Reaches the underlying resolve processor either directly or through the delegate of the
        // delegating wrapper. For other processor types it stays null and the flag handling below
        // is skipped.
        ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor
                                            ? (ResolveProcessor)processor
                                            : (processor instanceof JSDelegatingModuleElementsProcessor
                                               ? ((JSDelegatingModuleElementsProcessor)processor).myDelegate
                                               : null);
        boolean oldProcessingFlag = false;
        // Implicit declarations are skipped during the namespace member walk, and the processor is
        // reset at the end of this block using the value saved here.
        if (resolveProcessor != null) {
          oldProcessingFlag = resolveProcessor.isProcessingFromIndices();
          resolveProcessor.setSkipImplicitDeclarations(true);
        }

        // The private filter applies only when the processor has no name, that is when it collects
        // every member. A lookup by a specific name still reaches private members.
        Processor<JSPsiElementBase> effectiveJSProcessor = originalElement -> {
          if (resolveProcessor != null && resolveProcessor.getName() == null &&
              (originalElement.getAccessType() == JSAttributeList.AccessType.PRIVATE ||
               JSVisibilityUtil.seemsToBePrivateSymbol(originalElement.getName()))) { // ignore private elements in short form member search
            return true;
          }
          return processor.execute(originalElement, ResolveState.initial());
        };

        // Both the exports and module.exports namespaces of the file are walked, so members
        // assigned through either form are found.
        JSClassResolver.getInstance().processNamespaceMembers("exports", file, true, effectiveJSProcessor);
        JSClassResolver.getInstance().processNamespaceMembers("module.exports", file, true, effectiveJSProcessor);

        if (resolveProcessor != null) {
          resolveProcessor.setSkipImplicitDeclarations(oldProcessingFlag);
        }
      }
    }

    if (scope instanceof JSFile && !isTypeScript) {
      // CommonJS
      JSType exportsInnerAliase = ((JSFile)scope).getExportsInnerAlias();
      if (exportsInnerAliase != null) {
        // The set is created here so that require calls forming a loop between files end at a file
        // already visited.
        if (visitedElements == null) {
          visitedElements = ContainerUtil.newHashSet();
        }

        // A separate effectively final variable is needed because visitedElements is reassigned
        // above and a lambda cannot capture it directly.
        Collection<PsiElement> finalVisitedElements = visitedElements;
        JSApplyContextUtil.applyTypeToContext(exportsInnerAliase, evaluateContext, (t, c) -> {
          JSTypeUtils.processExpandedType(propType -> {
            // Each require-call type in the expanded exports type, for example exports set to
            // require of another module, sends the walk into the resolved module with the current
            // context and the shared visited set.
            if (propType instanceof JSRequireCallExpressionType) {
              String module = ((JSRequireCallExpressionType)propType).getReferencedModule();
              Collection<PsiElement> additionalModules = JSFileReferencesUtil.resolveModuleReference((JSFile)scope, module);
              for (PsiElement addition : additionalModules) {
                if (!(addition instanceof JSElement)) {
                  continue;
                }
                processExportDeclarationInScope((JSElement)addition, processor, c, finalVisitedElements);
              }
            }
            return true;
          }, t);
        });

        // An existing evaluation result context is turned into an evaluate context; otherwise a
        // fresh one is built for this file.
        final JSEvaluateContext context =
          evaluateContext != null ? JSEvaluateContext.fromEvaluationResultContext(evaluateContext) : new JSEvaluateContext((JSFile)scope);
        // The alias type itself is handed to the processor after any required modules have been
        // processed; a delegating processor also records it as an inner alias.
        processor.process(exportsInnerAliase, context, scope);
      }

      addCompleteOnlyMatchesToProcessor = exportsInnerAliase != null || !((JSFile)scope).hasES6Syntax();
    }

    ES6ExportedElementsProcessor exportedProcessor;
    // A processor that already filters exports is used as is, so it is not wrapped twice.
    if (processor instanceof ES6ExportedElementsProcessor) {
      exportedProcessor = (ES6ExportedElementsProcessor)processor;
    }
    else {
      exportedProcessor = new ES6ExportedElementsProcessor(processor);
    }

    // TypeScript files, TypeScript modules and JS files with ES6 syntax are processed as ES6
    // modules, even when CommonJS processing already ran for the same file.
    boolean isES6Module = isTypeScript || scope instanceof TypeScriptModule || scope instanceof JSFile && ((JSFile)scope).hasES6Syntax();
    if (isES6Module && isAcceptableContext(evaluateContext)) {
      // processDeclarationsInScope returns false once the processor asks to stop, so export-all
      // re-exports are followed only while results are still wanted. They receive the raw
      // processor, not the filtering one.
      boolean needExports = JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, exportedProcessor, false);
      if (needExports) {
        processExportAllDeclarations(scope, processor, visitedElements);
      }
      // Only default export assignments are passed to the processor here; other kinds of default
      // export returned by findDefaultExports are not forwarded.
      Collection<JSElement> defaultExports = findDefaultExports(scope);
      for (JSElement defaultExport : defaultExports) {
        if (defaultExport instanceof ES6ExportDefaultAssignment) {
          processor.execute(defaultExport, ResolveState.initial());
        }
      }
    }

    return addCompleteOnlyMatchesToProcessor;
  }

  private static boolean isAcceptableContext(@Nullable JSEvaluationResultContext evaluateContext) {
    // A null context or an empty apply stack is acceptable. Otherwise the context is rejected only
    // when the top apply element is a call element.
    if (evaluateContext != null && !evaluateContext.isJSElementsToApplyEmpty()) {
      final JSApplyContextElement top = evaluateContext.peekJSElementToApply();
      return !(top instanceof JSApplyCallElement);
    }
    return true;
  }

  @Deprecated
  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement owner,
                                                                      int startOffset,
                                                                      @NotNull String text,
                                                                      @Nullable PsiReferenceProvider referenceProvider) {
    // Forwards unchanged to JSFileReferencesUtil.
    return JSFileReferencesUtil.createImportExportFromClauseReferences(owner, startOffset, text, referenceProvider);
  }


  public static boolean isElementCanBeExported(@NotNull PsiElement element) {
    // Only attribute-list owners can be exported, minus type members, parameters, properties,
    // fields and TypeScript types.
    return element instanceof JSAttributeListOwner &&
           !(element instanceof TypeScriptTypeMember) &&
           !(element instanceof JSParameter) &&
           !(element instanceof JSProperty) &&
           !(element instanceof JSField) &&
           !(element instanceof TypeScriptType);
  }

  @Contract("null->false")
  public static boolean isExternalModule(@Nullable PsiElement root) {
    // A JS file counts only when its module status is ES6; other file statuses give false.
    if (root instanceof JSFile) {
      return ((JSFile)root).getModuleStatus() == JSFile.ModuleStatus.ES6;
    }

    if (isEmbeddedModule(root)) {
      return true;
    }

    // A TypeScript module counts only when it is not internal; embedded module content counts
    // without further checks.
    return root instanceof TypeScriptModule && !((TypeScriptModule)root).isInternal();
  }

  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement root) {
    return findExternalModule(root, true);
  }

  /**
   * When excludeRoot is false the root itself may be returned. Otherwise export scopes are walked
   * outward and the search stops at the first file. For example, a declaration inside an internal
   * namespace in an ES6 file first meets the namespace, which fails the check, then the file,
   * which is returned.
   */
  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement root, boolean excludeRoot) {
    if (!excludeRoot && isExternalModule(root)) {
      return root;
    }
    PsiElement scope = root != null ? getExportScope(root) : null;
    while (scope != null) {
      if (isExternalModule(scope)) {
        return scope;
      }
      // A file that is not an external module ends the search; no scope outside a file is
      // considered.
      if (scope instanceof PsiFile) return null;

      scope = getExportScope(scope);
    }

    return null;
  }

  @NotNull
  private static ResolveResult[] resolveWithAliases(@NotNull String name,
                                                    @NotNull PsiElement place,
                                                    @NotNull List<JSType> aliases) {
    // TypeScript places never use the alias fallback and get an empty result.
    if (DialectDetector.isTypeScript(place)) {
      return ResolveResult.EMPTY_ARRAY;
    }
    if (aliases.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    // The walk-up processor is seeded with the namespace aliases' type hierarchy, keeps complete
    // matches only and then visits every indexed symbol.
    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(name, place.getContainingFile(), place);
    addInnerAliases(aliases, processor);
    processor.setAddOnlyCompleteMatches(true);
    JSIndexBasedResolveUtil.processAllSymbols(processor);
    return processor.getResults();
  }

  @Nullable
  public static ES6ImportCall getImportCallIfContinuationParameter(@NotNull JSParameterListElement parameter) {
    JSFunctionExpression function = tryCast(parameter.getDeclaringFunction(), JSFunctionExpression.class);
    if (function == null) return null;

    PsiElement parent = JSUtils.getParentSkipParentheses(function);
    JSArgumentList argumentList = tryCast(parent, JSArgumentList.class);
    if (argumentList == null) return null;

    JSCallExpression call = tryCast(argumentList.getParent(), JSCallExpression.class);
    if (call == null) return null;

    JSReferenceExpression methodExpression = tryCast(call.getMethodExpression(), JSReferenceExpression.class);
    if (methodExpression == null) return null;

    JSExpression qualifier = JSUtils.unparenthesize(methodExpression.getQualifier());

    return qualifier instanceof ES6ImportCall && StringUtil.equals(methodExpression.getReferenceName(), "then")
           ? (ES6ImportCall)qualifier
           : null;
  }

  @Nullable
  public static ES6Decorator findDecoratorByName(@NotNull JSAttributeListOwner owner, String... names) {
    JSAttributeList attributes = owner.getAttributeList();
    ES6Decorator[] decorators = attributes != null ? attributes.getDecorators() : ES6Decorator.EMPTY_ARRAY;
    return ContainerUtil.find(decorators, it -> {
      JSExpression exp = it.getExpression();
      if (exp instanceof JSCallExpression) {
        exp = ((JSCallExpression)exp).getMethodExpression();
      }
      JSReferenceExpression reference = tryCast(exp, JSReferenceExpression.class);
      return reference != null && JSSymbolUtil.isAccurateReferenceExpressionName(reference, names);
    });
  }

  @Nullable
  public static PsiElement computeFromFileForImportExport(@Nullable PsiElement element) {
    ES6ImportExportDeclaration importExportDelcaraion = PsiTreeUtil.getContextOfType(element, ES6ImportExportDeclaration.class);
    if (importExportDelcaraion == null) {
      return null;
    }
    ES6FromClause from = importExportDelcaraion.getFromClause();
    if (from == null) {
      if (element instanceof ES6ExportSpecifier) {
        return element.getContainingFile();
      }
      else {
        return null;
      }
    }

    Collection<PsiElement> resolvedElements = from.resolveReferencedElements();
    if (resolvedElements.size() != 1) {
      return null;
    }
    return resolvedElements.iterator().next();
  }

  /**
   * @return if it is exported through ES6ExportDefaultAssignment return this
   * otherwise return null
   **/
  @Nullable
  public static PsiElement getExportDefaultElement(PsiElement element) {
    final PsiElement exportsElement;
    // The element itself counts when it is a default assignment or a specifier exporting under the
    // default name. Otherwise only its immediate context is checked, so an element nested more
    // deeply gives null.
    if (element instanceof ES6ExportDefaultAssignment || isDefaultExportThroughSpecifier(element)) {
      exportsElement = element;
    }
    else {
      final PsiElement context = element.getContext();
      exportsElement = (context instanceof ES6ExportDefaultAssignment) ? context : null;
    }

    return exportsElement;
  }


  /**
   * A specifier is matched by getDeclaredName and an alias by getName; the text must equal
   * DEFAULT_NAME exactly.
   */
  private static boolean isDefaultExportThroughSpecifier(PsiElement element) {
    // true if the element is exported under the name "default" through a specifier
    return (element instanceof ES6ExportSpecifier && DEFAULT_NAME.equals(((ES6ExportSpecifier)element).getDeclaredName())) ||
           (element instanceof ES6ExportSpecifierAlias && DEFAULT_NAME.equals(((ES6ExportSpecifierAlias)element).getName()));
  }

  public static boolean isLocalClass(@NotNull JSClass jsClass) {
    // A class is local only when it is neither exported with default nor given an explicitly
    // declared namespace.
    if (!jsClass.isExportedWithDefault() && !jsClass.isNamespaceExplicitlyDeclared()) {
      return true;
    }
    return false;
  }

  /**
   * Forwards every call to the delegate unchanged and also records each type passed to process as
   * an inner alias. processExportedSymbols reads the recorded types after the walk, and
   * processExportDeclarationInScope reads myDelegate directly to reach the underlying resolve
   * processor.
   */
  public static class JSDelegatingModuleElementsProcessor extends JSQualifiedItemProcessorBase implements JSModuleElementsProcessor {

    @NotNull private final QualifiedItemProcessor<?> myDelegate;
    /**
     * Types are kept in the order process receives them and are recorded even when the delegate
     * finds nothing in them.
     */
    @NotNull private final List<JSType> myInnerAliases = new SmartList<>();

    public JSDelegatingModuleElementsProcessor(@NotNull QualifiedItemProcessor<?> delegate) {
      myDelegate = delegate;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      return myDelegate.execute(element, state);
    }

    @Override
    @Nullable
    public String getName() {
      return myDelegate.getName();
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext context, PsiElement typeSource) {
      myDelegate.process(type, context, typeSource);
      myInnerAliases.add(type);
    }

    @Override
    public void executeCandidateResult(PsiElement element, String warningMessageId) {
      myDelegate.executeCandidateResult(element, warningMessageId);
    }

    @NotNull
    public List<JSType> getInnerAliases() {
      // Returns the internal list itself, so later process calls change a list that was fetched
      // earlier.
      return myInnerAliases;
    }
  }

  /**
   * Filters the declarations of an ES6 scope before they reach the delegate: specifiers with a
   * from clause are replaced by their resolved targets, exported elements pass through, and
   * non-exported ones are reported as candidates when the delegate accepts candidates. The lookup
   * name is copied from the delegate when it is a JSResolveProcessor and is null otherwise.
   */
  public static class ES6ExportedElementsProcessor extends JSResolveProcessorBase {
    @NotNull private final PsiScopeProcessor myDelegate;

    public ES6ExportedElementsProcessor(@NotNull PsiScopeProcessor delegateProcessor) {
      super(delegateProcessor instanceof JSResolveProcessor ? ((JSResolveProcessor)delegateProcessor).getName() : null);
      myDelegate = delegateProcessor;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      if (element instanceof ES6ExportSpecifier) {
        // if specifier doesn't have from clause, they will be processed along with other exported elements
        ES6ImportExportDeclaration declaration = ((ES6ExportSpecifier)element).getDeclaration();
        if (declaration != null && declaration.getFromClause() == null) return true;

        // Invalid results and results without an element are skipped; a false from the delegate
        // stops both this loop and the outer walk.
        for (ResolveResult result : ((ES6ExportSpecifier)element).multiResolve(false)) {
          if (result.isValidResult()) {
            PsiElement resultElement = result.getElement();
            if (resultElement != null && !myDelegate.execute(resultElement, state)) {
              return false;
            }
          }
        }
        return true;
      }

      if (ES6ImportHandler.isExported(element)) {
        return myDelegate.execute(element, state);
      }

      // report the non-exported element as a candidate result with a message key
      if (myDelegate instanceof JSCandidateResultProcessor) {
        // An element exported only as default gets a key saying the default export should be used
        // instead of a named one; any other element gets the key saying it needs to be exported.
        String warningMessageId = element instanceof JSPsiElementBase && ((JSPsiElementBase)element).isExportedWithDefault()
                                  ? "javascript.element.default.instead.named"
                                  : "javascript.element.need.to.be.exported";
        ((JSCandidateResultProcessor)myDelegate).executeCandidateResult(element, warningMessageId);
      }
      return true;
    }
  }

  /**
   * Writes destructuring patterns as source-like text. For an object pattern with shorthand a,
   * property b bound to c with initializer 1, and rest r, the result with initializers is "{a, b:
   * c = 1, ...r}". Any container that is not an object pattern is cast to an array pattern.
   */
  public static void buildSignatureForDestructuringContainer(@NotNull JSDestructuringContainer target,
                                                             @NotNull StringBuilder builder,
                                                             boolean withInitializer) {
    if (target instanceof JSDestructuringObject) {
      builder.append('{');
      JSDestructuringProperty[] properties = ((JSDestructuringObject)target).getProperties();
      boolean first = true;
      for (JSDestructuringProperty property : properties) {
        if (!first) builder.append(", ");
        first = false;
        if (property.isRest()) {
          builder.append("...");
        }
        else if (!(property instanceof JSDestructuringShorthandedProperty)) {
          builder.append(property.getName()).append(": ");
        }

        JSInitializerOwner element = property.getDestructuringElement();
        if (element != null) {
          buildSignatureForInitializerOwner(element, builder, withInitializer);
        }
      }
      builder.append('}');
    }
    else {
      builder.append('[');
      boolean first = true;
      for (JSInitializerOwner element : ((JSDestructuringArray)target).getElements()) {
        if (!first) builder.append(", ");
        first = false;
        // A null array element prints nothing but still gets a separator, so a hole before b gives
        // "[, b]".
        if (element != null) buildSignatureForInitializerOwner(element, builder, withInitializer);
      }
      JSDestructuringArrayRestElement rest = ((JSDestructuringArray)target).getRestElement();
      if (rest != null) {
        // The rest element is separated only when something came before it, so a pattern holding
        // only a rest prints "[...x]".
        if (!first) builder.append(", ");
        builder.append("...");
        JSVariable content = rest.getVariable();
        if (content != null) buildSignatureForInitializerOwner(content, builder, withInitializer);
      }
      builder.append(']');
    }
  }

  private static void buildSignatureForInitializerOwner(@NotNull JSInitializerOwner element,
                                                        @NotNull StringBuilder builder,
                                                        boolean withInitializer) {
    // Variables print their name, followed by the literal or reference initializer text when
    // withInitializer is set and such text exists. Nested patterns recurse, and any other element
    // kind prints nothing.
    if (element instanceof JSVariable) {
      builder.append(element.getName());
      String initializer = ((JSVariable)element).getLiteralOrReferenceInitializerText();
      if (withInitializer && initializer != null) {
        builder.append(" = ").append(initializer);
      }
    }
    else if (element instanceof JSDestructuringElement) {
      JSDestructuringContainer target = ((JSDestructuringElement)element).getTarget();
      if (target != null) {
        buildSignatureForDestructuringContainer(target, builder, withInitializer);
      }
    }
  }

  @Contract("null -> null")
  public static JSClass getES6ConstructorClass(@Nullable PsiElement element) {
    // Only a function that is a constructor function and is named "constructor" passes, such as
    // the constructor method inside a class body; that class is then returned from
    // getMemberContainingClass. Any other element, or null, gives null.
    if (!(element instanceof JSFunction) ||
        !JSResolveUtil.isConstructorFunction(element) ||
        !"constructor".equals(((JSFunction)element).getName())) {
      return null;
    }

    return JSUtils.getMemberContainingClass(element);
  }
}
