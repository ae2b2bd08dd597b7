/*
 * Resolves ES6 and TypeScript module imports and exports over PSI trees. It finds a module's
 * default export, resolves import/export specifiers to the declarations a module exports, follows
 * export-all re-exports and reads CommonJS `exports`/`module.exports` members of plain JS files. A
 * specifier's declaration yields a from clause, and the modules that clause resolves to go through
 * processExportedSymbols into processExportDeclarationInScope. There a filtering processor passes
 * exported elements on to the caller's processor. JSType values met along the way are kept as
 * inner aliases; when no valid result comes back, they drive a fallback search over all indexed
 * symbols. A visited collection, created lazily and passed down through recursive export-all
 * walks, ends cycles between modules. The class also holds small PSI helpers for await/async
 * checks, decorator lookup, export-scope search and destructuring signature text.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6NamespaceExport;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedNameResolver;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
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
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.ES6QualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSQualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.processors.JSCandidateResultProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessorBase;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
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
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PsiUtil {
  /**
   * Element types that processExportAllDeclarations scans among a module's children to find export
   * declarations, of which only the export-all ones are followed.
   */
  public static final TokenSet DECLARATIONS = TokenSet.create(ES6StubElementTypes.EXPORT_DECLARATION);

  /**
   * Stub types that findDefaultExports reads directly as default export statements, before it
   * falls back to searching the scope for a declaration named "default".
   */
  private static final TokenSet EXPORT_DEFAULT_DECLARATIONS =
    TokenSet.create(ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT, FlowJSElementTypes.DECLARE_EXPORT_DECLARATION);

  /**
   * The export name that resolveSymbolInModules routes to default-export resolution instead of an
   * ordinary symbol search.
   */
  public static final String DEFAULT_NAME = "default";

  /*
      - Replaces each element with its export assignment, if it has one
  */
  @NotNull
  public static Collection<PsiElement> getBindingAllPossibleExports(@NotNull Collection<? extends PsiElement> elements) {
    // One output per input, in the same order: the element's TypeScript export assignment when
    // findExportAssignment finds one, otherwise the element itself.
    List<PsiElement> exports = ContainerUtil.map(elements, (binding) -> {
      TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(binding);
      return exportAssignment != null ? exportAssignment : binding;
    });
    return exports;
  }

  public static
  @Nullable
  JSElement findDefaultExport(@NotNull PsiElement scopeElement) {
    // Uses the firstOnly path, so at most one candidate is built; null when the scope has no
    // default export of any form.
    return ContainerUtil.getFirstItem(findDefaultExports(scopeElement, true));
  }

  @NotNull
  public static
  Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement) {
    // All default exports of the scope; an empty collection when there are none, never null.
    return findDefaultExports(scopeElement, false);
  }

  /**
   * Works in two phases. First it takes the direct default-export statements of the file or module
   * and returns them if there are any. Only if there are none does it search the scope's
   * declarations for the name "default", and it accepts just an export specifier, an export
   * specifier alias or an exported default binding.
   */
  @NotNull
  private static Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement, boolean firstOnly) {
    final Stream<JSExportAssignment> stream = JSStubBasedPsiTreeUtil
      .getFilteredFileOrModuleChildrenStream(scopeElement, EXPORT_DEFAULT_DECLARATIONS, JSExportAssignment.class);
    if (firstOnly) {
      // In firstOnly mode one statement is enough; an empty stream falls through to the
      // declaration search below.
      final Optional<JSExportAssignment> candidate = stream.findAny();
      if (candidate.isPresent()) {
        return Collections.singleton(candidate.get());
      }
    }
    else {
      final List<JSElement> exportDefaultAssignments = stream.collect(Collectors.toList());
      // An empty list here also falls through, so a scope with no default statements still gets
      // the specifier search.
      if (exportDefaultAssignments.size() > 0) {
        return exportDefaultAssignments;
      }
    }

    // Carries the match out of the anonymous processor, which can only return a continue flag.
    final Ref<PsiElement> resultElement = Ref.create();
    JSResolveProcessorBase processor = new JSResolveProcessorBase(DEFAULT_NAME) {
      @Override
      public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
        if (element instanceof ES6ExportSpecifierAlias || element instanceof ES6ExportSpecifier || element instanceof ES6ExportedDefaultBinding) {
          resultElement.set(element);
          // Returning false stops the scope walk at the first match, so this phase yields at most
          // one element.
          return false;
        }
        return true;
      }
    };
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(scopeElement, processor, false);
    PsiElement result = resultElement.get();
    // Covers both no match and a non-JS match; each gives an empty list.
    if (!(result instanceof JSElement)) {
      return Collections.emptyList();
    }
    // An export specifier is resolved through multiResolve and only its first target is kept, so
    // the caller gets the declaration rather than the specifier. A target that is not a JSElement,
    // or no target at all, gives an empty list.
    if (result instanceof ES6ExportSpecifier) {
      ResolveResult[] resolveResults = ((ES6ExportSpecifier)result).multiResolve(false);
      PsiElement item = ContainerUtil.getFirstItem(JSResolveResult.toElements(resolveResults));
      return ContainerUtil.createMaybeSingletonList(item instanceof JSElement ? (JSElement)item : null);
    }
    // An alias or an exported default binding is returned itself, without resolving further.
    return ContainerUtil.createMaybeSingletonList((JSElement)result);
  }

  public static boolean isAsyncFunction(@Nullable JSFunction function) {
    // A null function counts as not async.
    return function != null && function.isAsync();
  }

  @Contract("null -> false")
  public static boolean isAwaitExpression(@Nullable PsiElement expression) {
    // Only a prefix expression whose operator is the await keyword counts; any other element,
    // including null, gives false.
    final JSPrefixExpression prefixExpression = expression instanceof JSPrefixExpression ? (JSPrefixExpression)expression : null;
    if (prefixExpression != null) {
      return prefixExpression.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD;
    }
    return false;
  }

  /**
   * Processes all export elements in forms like {@code export * from 'mod'}.
   * Also handles TypeScript cases with alias assignment.
   */
  public static boolean processExportAllDeclarations(@NotNull JSElement owner,
                                                     @NotNull JSModuleElementsProcessor processor,
                                                     Collection<PsiElement> visited) {
    // Only an ES6 JS file, an embedded module block or a non-internal TypeScript module has its
    // export-all declarations followed; every other owner returns true at once.
    if (!isExternalModule(owner)) {
      return true;
    }

    final PsiElement[] children = JSStubBasedPsiTreeUtil.getChildrenByType(owner, DECLARATIONS);
    for (final PsiElement child : children) {
      if (child instanceof ES6ExportDeclaration) {
        final ES6ExportDeclaration decl = (ES6ExportDeclaration)child;
        // Named export declarations are skipped here; processExportDeclarationInScope handles them
        // through its declaration walk.
        if (!decl.isExportAll()) {
          continue;
        }

        final ES6FromClause clause = decl.getFromClause();
        // An export-all without a module to read from has nothing to follow.
        if (clause == null) {
          continue;
        }

        // A target module's TypeScript export assignment is replaced here by what its initializer
        // names, so the walk enters that element instead of the assignment.
        Collection<PsiElement> resolved = getFromClauseResolvedReferences(clause);

        for (PsiElement element : resolved) {
          // The owner itself is skipped so a module that resolves to itself is not walked again.
          // The visited collection is made only when needed and then shared with every nested
          // call, so a chain A→B→A ends the second time A is reached.
          if (element instanceof JSElement && !element.isEquivalentTo(owner)) {
            if (visited == null) {
              visited = new HashSet<>();
            }
            // A null evaluate context passes isAcceptableContext and does not force strict
            // resolve, so each target gets the full export walk.
            processExportDeclarationInScope((JSElement)element, processor, null, visited);
          }
        }
      }
    }

    // Every path returns true, so the caller's processor cannot stop the enclosing walk through
    // this method's result.
    return true;
  }

  /**
   * Maps each module a from clause resolves to. A module without a TypeScript export assignment is
   * kept as is. A module with one is replaced by the elements that the assignment's initializer
   * reference name resolves to through TypeScriptImportHandler. An assignment with no reference
   * name contributes nothing, so that module vanishes from the result.
   */
  public static Collection<PsiElement> getFromClauseResolvedReferences(@NotNull ES6FromClause clause) {
    Collection<PsiElement> elements = clause.resolveReferencedElements();
    Collection<PsiElement> result = new ArrayList<>(elements.size());
    for (PsiElement element : elements) {
      final TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(element);
      if (assignment == null) {
        result.add(element);
      }
      else {
        final String name = assignment.getInitializerReference();
        if (name != null) {
          final JSTypeResolveResult typeResolveResult = TypeScriptImportHandler.getInstance().resolveName(name, assignment);
          result.addAll(typeResolveResult.getElements());
        }
      }
    }
    return result;
  }

  @NotNull
  public static Collection<PsiElement> resolveDefaultExport(@Nullable ES6ImportExportDeclaration declaration) {
    // A null declaration or a declaration without a from clause gives no scopes, and so an empty
    // result.
    @Nullable ES6FromClause clause = declaration != null ? declaration.getFromClause() : null;
    Collection<PsiElement> scopes = clause != null ? clause.resolveReferencedElements() : ContainerUtil.emptyList();
    return resolveDefaultExport(scopes, declaration != null && DialectDetector.isTypeScript(declaration));
  }

  @NotNull
  private static Collection<PsiElement> resolveDefaultExport(@NotNull Collection<PsiElement> scopes, boolean typeScript) {
    List<PsiElement> result = new SmartList<>();
    for (PsiElement scope : scopes) {
      if (!(scope instanceof JSElement)) {
        result.add(scope);
      }
      else {
        // Takes all default exports, not just the first, so duplicated default statements all
        // appear as results.
        Collection<JSElement> defaultElements = findDefaultExports(scope);
        if (defaultElements.size() > 0) {
          result.addAll(defaultElements);
        }
        else {
          // TypeScript
          TypeScriptExportAssignment scopeExportAssignment = TypeScriptPsiUtil.findExportAssignment(scope);
          if (scopeExportAssignment != null) {
            // The config is read only for TypeScript; in JS the export assignment is always
            // accepted.
            TypeScriptConfig config = typeScript ? TypeScriptConfigUtil.getConfigForPsiFile(scope.getContainingFile()) : null;
            // Example: a TypeScript import of a module whose export assignment exists, with no
            // tsconfig or synthetic default imports off, adds nothing for that scope.
            if (!typeScript || (config != null && config.allowSyntheticDefaultImports())) {
              result.add(scopeExportAssignment);
            }
          }
          else if (!typeScript && scope instanceof JSFile) {
            JSFile jsFile = (JSFile)scope;
            Collection<? extends PsiElement> elements = JSResolveUtil.getExportedElements(jsFile);
            // Exported elements win over the file, so the file itself is added only when it
            // exports nothing.
            if (!elements.isEmpty()) {
              result.addAll(elements);
            }
            else {
              JSFile.ModuleStatus status = jsFile.getModuleStatus();
              // && binds tighter than ||, so ES6 status counts only for a definition file, while
              // COMMONJS and MAYBE_COMMONJS files count on their own.
              if (status == JSFile.ModuleStatus.COMMONJS ||
                  status == JSFile.ModuleStatus.MAYBE_COMMONJS ||
                  status == JSFile.ModuleStatus.ES6 && TypeScriptUtil.isDefinitionFile(jsFile)) {
                result.add(scope);
              }
            }
          }
          else if (isExternalModule(scope) && !(scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isAugmentation())) {
            // TypeScript
            PsiFile file = scope.getContainingFile();
            TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
            // In JS such a module is always added. In TypeScript it needs a config with synthetic
            // default imports, and a file scope must also be a definition file. So a plain .ts
            // module file is not added, while a non-file external module is.
            if (!typeScript ||
                config != null &&
                config.allowSyntheticDefaultImports() &&
                (!(scope instanceof PsiFile) || TypeScriptUtil.isDefinitionFile(file))) {
              result.add(scope);
            }
          }
        }
      }
    }
    return result;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolInModule(@NotNull final String name,
                                                      @NotNull final PsiElement context,
                                                      @NotNull final JSElement scope) {
    // Wraps the single scope so the multi-scope path handles the default name and the alias
    // fallback too.
    return resolveSymbolInModules(name, context, Collections.singleton(scope));
  }

  @NotNull
  private static ResolveResult[] resolveSymbolInModules(@NotNull final String name,
                                                        @NotNull final PsiElement context,
                                                        @NotNull final Collection<PsiElement> scopes) {
    // "default" never goes through the symbol walk; it takes the default-export rules instead.
    if (StringUtil.equals(name, DEFAULT_NAME)) {
      return JSResolveResult.toResolveResults(resolveDefaultExport(scopes, DialectDetector.isTypeScript(context)));
    }
    ResolveResultSink sink = new ResolveResultSink(context, name, true);
    // Results land in the sink; the returned list holds the JSType values seen while walking, used
    // only by the fallback below.
    List<JSType> innerAliases = processExportedSymbols(context, scopes, sink);
    ResolveResult[] resolveResults = sink.getResultsAsResolveResults();
    // The alias fallback runs only when no valid result was found and at least one inner alias was
    // recorded; otherwise the sink's results, possibly empty or all invalid, are returned.
    ResolveResult[] finalResults = Arrays.stream(resolveResults).noneMatch(ResolveResult::isValidResult) && !innerAliases.isEmpty()
                                   ? resolveWithAliases(name, context, innerAliases)
                                   : resolveResults;
    return finalResults;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolForSpecifier(@NotNull final ES6ImportExportSpecifier specifier, boolean strictTypeContainer) {
    // With strictTypeContainer, only results whose element is a named type container definition
    // are kept; the filter may return an empty array.
    ResolveResult[] specifierResults = resolveSymbolForSpecifier(specifier);
    ResolveResult[] resolveResults =
      strictTypeContainer
      ? StreamEx.of(specifierResults).filter(el -> TypeScriptPsiUtil.isNamedTypeContainerDefinition(el.getElement())).nonNull().toArray(ResolveResult[]::new)
      : specifierResults;

    return resolveResults;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolForSpecifier(@NotNull final ES6ImportExportSpecifier specifier) {
    String name = specifier.getReferenceName();
    ES6ImportExportDeclaration decl = specifier.getDeclaration();
    // Without a referenced name or an enclosing declaration there is nothing to resolve.
    if (name == null || decl == null) {
      return ResolveResult.EMPTY_ARRAY;
    }

    ES6FromClause clause = decl.getFromClause();
    if (clause != null) {
      // With a from clause, the name is looked up among the exports of the modules the clause
      // resolves to, with TypeScript export assignments already followed.
      return resolveSymbolInModules(name, specifier, getFromClauseResolvedReferences(clause));
    }
    else {
      // Without a from clause, as in a local export list, the name is resolved in the specifier's
      // own export scope.
      ResolveResultSink sink = new ResolveResultSink(specifier, name, true);
      processSpecifier(specifier, sink);
      ResolveResult[] results = sink.getResultsAsResolveResults();
      return results;
    }
  }

  @NotNull
  public static List<JSType> processSpecifier(@NotNull ES6ImportExportSpecifier specifier, @NotNull ResultSink sink) {
    final ES6ImportExportDeclaration decl = specifier.getDeclaration();
    if (decl == null) {
      return Collections.emptyList();
    }

    ES6FromClause clause = decl.getFromClause();
    if (clause != null) {
      return processExportedSymbols(specifier, getFromClauseResolvedReferences(clause), sink);
    }
    else if (specifier instanceof ES6ExportSpecifier) {
      // A local export specifier searches the nearest enclosing file, TypeScript module or
      // embedded block; null when none encloses it.
      final JSElement scope = getExportScope(specifier);
      if (scope != null) {
        final QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(specifier, scope, sink);
        JSResolveProcessorBase delegate = new JSResolveProcessorBase(processor.getName()) {
          @Override
          public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
            // Other export specifiers and aliases are passed over, so a local `export { x }`
            // resolves to the declaration of x and not to the specifier or to another export of
            // the same name.
            if (element instanceof ES6ExportSpecifier || element instanceof ES6ExportSpecifierAlias) {
              return true;
            }
            else {
              return processor.execute(element, state);
            }
          }
        };
        // The trailing false is passed the same way as in the other declaration walks of this
        // class.
        JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, delegate, false);
      }
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  private static List<JSType> processExportedSymbols(@NotNull PsiElement context,
                                               @NotNull Collection<PsiElement> scopes,
                                               @NotNull ResultSink sink) {
    // Collects inner aliases from all scopes together; duplicates are kept.
    List<JSType> innerAliases = new SmartList<>();
    final JSDialectSpecificHandlersFactory factory = JSDialectSpecificHandlersFactory.forElement(context);
    // A named sink gets a qualified-item processor for resolving one name; a sink without a name
    // gets a completion processor that gathers all candidates.
    final QualifiedItemProcessor<? extends ResultSink> defaultProcessor = sink.getName() != null
      ? factory.createQualifiedItemProcessor(sink, context)
      : factory.createCompletionItemProcessor(sink, context.getContainingFile());
    for (PsiElement scope : scopes) {
      // The dialect is taken per scope, so one import can mix TypeScript and JS modules.
      boolean ts = DialectDetector.isTypeScript(scope);
      final JSDelegatingModuleElementsProcessor delegatingProcessor =
        new JSDelegatingModuleElementsProcessor(ts ? createSpecifierResolveProcessor(context, scope, sink) : defaultProcessor);
      if (ts) {
        processSpecifierForScope(delegatingProcessor, scope);
      }
      else {
        // JS scopes are not walked directly; the type evaluator evaluates the scope and calls back
        // into the delegating processor, which records the types it is given.
        JSTypeEvaluator.evaluateExpressionOrElementTypes(context.getContainingFile(), delegatingProcessor, scope);
      }
      // Read after each scope is processed, so aliases from every scope accumulate.
      ContainerUtil.addAllNotNull(innerAliases, delegatingProcessor.getInnerAliases());
    }
    return innerAliases;
  }

  /**
   * Chooses how to walk one TypeScript scope: JSON files list their top-level properties, JS
   * variables hand over their declared type, and other JS elements get the export walk. Anything
   * else is ignored.
   */
  private static void processSpecifierForScope(@NotNull JSModuleElementsProcessor delegatingProcessor, PsiElement scope) {
    if (scope instanceof JsonFile) {
      processDeclarationInJsonElement((JsonFile)scope, delegatingProcessor);
    }
    else if (scope instanceof JSElement) {
      if (scope instanceof JSVariable) {
        JSType possibleType = ((JSVariable)scope).getJSType();
        if (possibleType != null) {
          // The type goes through process, so the delegating processor also records it as an inner
          // alias.
          delegatingProcessor.process(possibleType, new JSEvaluateContext(scope.getContainingFile()), scope);
        }
      }
      else {
        // Uses the overload with no evaluate context and no visited collection; a visited
        // collection is made only if export-all declarations are followed.
        processExportDeclarationInScope((JSElement)scope, delegatingProcessor);
      }
    }
  }

  /**
   * Only object values are walked: a JSON file's top-level value or a property's value. Each
   * property goes to the processor with an initial state, and the loop stops when the processor
   * returns false. Example: a file holding `{"a": 1, "b": 2}` offers properties a and then b; an
   * array or scalar value offers nothing.
   */
  public static void processDeclarationInJsonElement(@NotNull JsonElement element, @NotNull JSResolveProcessor processor) {
    JsonValue value = null;
    if (element instanceof JsonFile) {
      // Tree loading is explicitly allowed for this read, because the top-level value comes from
      // the AST.
      value = AstLoadingFilter.<JsonValue, RuntimeException>forceAllowTreeLoading((JsonFile)element, () -> ((JsonFile)element).getTopLevelValue());
    }
    else if (element instanceof JsonProperty) {
      value = ((JsonProperty)element).getValue();
    }
    if (!(value instanceof JsonObject)) return;
    List<JsonProperty> list = ((JsonObject)value).getPropertyList();
    for (JsonProperty jsonProperty : list) {
      if (!processor.execute(jsonProperty, ResolveState.initial())) return;
    }
  }

  @NotNull
  public static QualifiedItemProcessor<?> createSpecifierResolveProcessor(@NotNull PsiElement context,
                                                                                @NotNull PsiElement scope,
                                                                                @NotNull ResultSink sink) {
    // Built from the scope's dialect but bound to the context's file; a completion processor is
    // used even when the sink carries a name.
    final QualifiedItemProcessor<ResultSink> processor =
      JSDialectSpecificHandlersFactory.forElement(scope).createCompletionItemProcessor(sink, context.getContainingFile());
    // Local resolve, type context and skipping implicit declarations are set before any walk uses
    // the processor.
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    processor.setSkipImplicitDeclarations(true);
    return processor;
  }

  /**
   * Forwards every call to the wrapped processor unchanged, but also keeps each JSType passed to
   * process so callers can run the alias fallback. processExportDeclarationInScope reads
   * myDelegate directly to reach an underlying ResolveProcessor.
   */
  public static class JSDelegatingModuleElementsProcessor extends JSQualifiedItemProcessorBase implements JSModuleElementsProcessor {
    @NotNull
    private final List<JSType> myInnerAliases = new SmartList<>();
    @NotNull
    private final QualifiedItemProcessor<?> myDelegate;

    @NotNull
    public List<JSType> getInnerAliases() {
      // The live list is returned, so later process calls still show through it.
      return myInnerAliases;
    }

    public JSDelegatingModuleElementsProcessor(@NotNull QualifiedItemProcessor<?> delegate) {
      myDelegate = delegate;
    }

    @Override
    public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
      return myDelegate.execute(element, state);
    }

    @Override
    @Nullable
    public String getName() {
      return myDelegate.getName();
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
      myDelegate.process(type, evaluateContext, source);
      // The type is recorded after the delegate has handled it, whatever the delegate did with it.
      myInnerAliases.add(type);
    }

    @Override
    public void executeCandidateResult(PsiElement element, String message) {
      myDelegate.executeCandidateResult(element, message);
    }

    @Override
    public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
      myDelegate.processResolvedElement(element, evaluateContext);
    }
  }

  /**
   * Only JSNamespace aliases widen the processor's search through addTypeHierarchy; other JSType
   * kinds are ignored.
   */
  public static void addInnerAliases(@NotNull List<? extends JSType> innerAliases, @NotNull final BaseJSSymbolProcessor processor) {
    for (JSType innerAlias : innerAliases) {
      if (innerAlias instanceof JSNamespace) {
        processor.addTypeHierarchy(((JSNamespace)innerAlias));
      }
    }
  }

  @Nullable
  public static JSElement getExportScope(@NotNull final PsiElement element) {
    // A file or an embedded block is itself a top scope and has no outer export scope.
    if (element instanceof PsiFile || isEmbeddedBlock(element)) {
      return null;
    }
    // The search starts at the element's context, not the element, so a module asks for its
    // enclosing scope rather than returning itself.
    return getNonStrictExportScope(element.getContext());
  }

  @Nullable
  public static JSElement getNonStrictExportScope(@Nullable PsiElement element) {
    // Non-strict: the element itself is returned when it is an export scope; null when nothing up
    // the context chain is one.
    if (element == null) return null;
    return (JSElement)PsiTreeUtil.findFirstContext(element, false, ES6PsiUtil::isExportScope);
  }

  public static boolean isExportScope(@Nullable PsiElement scope) {
    // Three kinds of element bound exports: TypeScript modules, JS files and embedded blocks.
    return scope instanceof TypeScriptModule ||
           scope instanceof JSFile ||
           isEmbeddedBlock(scope);
  }

  public static boolean isEmbeddedBlock(@Nullable PsiElement scope) {
    // Uses the wider set of embedded content types; isEmbeddedModule checks the module-only set
    // instead.
    return scope instanceof JSEmbeddedContent &&
           JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)scope).getElementType());
  }

  public static boolean isEmbeddedModule(@Nullable PsiElement scope) {
    return scope instanceof JSEmbeddedContent &&
           JSExtendedLanguagesTokenSetProvider.MODULE_EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)scope).getElementType());
  }

  /**
   * The module scope's declarations, then those its export-all declarations re-export; export specifiers only when asked.
   * The walk does not depend on the state, the last parent or the place.
   */
  public static boolean processES6DeclarationsInScope(@NotNull JSElement scope,
                                                      @NotNull PsiScopeProcessor processor,
                                                      @NotNull ResolveState state,
                                                      @Nullable PsiElement lastParent,
                                                      @NotNull PsiElement place,
                                                      boolean includeExportSpecifiers) {
    // state, lastParent and place are accepted but not forwarded.
    return JSQualifiedNameResolver.processES6DeclarationsInScope(scope, processor, includeExportSpecifiers);
  }

  public static boolean processExportDeclarationInScope(@NotNull JSElement scope, @NotNull JSModuleElementsProcessor processor) {
    // No evaluate context and no visited collection: resolve follows the dialect rule, and cycle
    // tracking starts only if an export-all declaration is met.
    return processExportDeclarationInScope(scope, processor, null, null);
  }

  /** For a scope processor: a module-elements processor walks the exports; any other sees the scope's declarations. */
  public static boolean processExportDeclarationInScope(@NotNull JSElement scope, @NotNull PsiScopeProcessor processor,
                                                        @NotNull ResolveState state, @Nullable PsiElement lastParent,
                                                        @NotNull PsiElement place) {
    // A module-elements processor gets the export walk, whose result is continueProcessing rather
    // than a stop flag; any other processor sees all of the scope's declarations.
    if (processor instanceof JSModuleElementsProcessor) {
      return processExportDeclarationInScope(scope, (JSModuleElementsProcessor)processor);
    }
    return JSResolveUtil.processDeclarationsInScope(scope, processor, state, lastParent, place);
  }

  /**
   * The main export walk, in order: skip a scope already visited; for a JS file under weak
   * resolve, offer CommonJS `exports` and `module.exports` members; for ES6-style scopes, offer
   * exported declarations through a filter, then export-all targets, then default export
   * assignments. Returns true only for a JS file under weak resolve without ES6 syntax, and for a
   * scope already visited.
   */
  public static boolean processExportDeclarationInScope(@NotNull JSElement scope,
                                                 @NotNull JSModuleElementsProcessor processor,
                                                 @Nullable JSEvaluationResultContext evaluateContext,
                                                 @Nullable Collection<PsiElement> visited) {
    // visited.add returns false for a repeat, which ends a cycle between modules.
    if (visited != null && !visited.add(scope)) {
      return true;
    }

    // Lets a cancelled read action stop long recursive walks.
    ProgressManager.checkCanceled();

    boolean continueProcessing = false;

    boolean typeScript = DialectDetector.isTypeScript(scope);

    // Weak resolve applies to every non-TypeScript scope, and to TypeScript only with a non-strict
    // context. A TypeScript file walked with a null context skips the CommonJS step.
    boolean useWeakResolve = !typeScript || (evaluateContext != null && !evaluateContext.isStrict());

    if (scope instanceof JSFile && useWeakResolve && isAcceptableContext(evaluateContext)) {
      final JSFile fileScope = (JSFile)scope;

      // Finds a ResolveProcessor to adjust: the processor itself, or the delegate inside a
      // delegating wrapper; otherwise null, and no flags are touched.
      ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor
                                          ? (ResolveProcessor)processor
                                          : (processor instanceof JSDelegatingModuleElementsProcessor
                                             ? ((JSDelegatingModuleElementsProcessor)processor).myDelegate
                                             : null);

      boolean bSkipImplicitDeclarations = false;
      if (resolveProcessor != null) {
        bSkipImplicitDeclarations = resolveProcessor.isProcessingFromIndices();
        // Implicit declarations are skipped while the exports namespaces are walked.
        resolveProcessor.setSkipImplicitDeclarations(true);
      }

      Processor<JSPsiElementBase> namespaceMembersProcessor = element -> {
        // With no name, as in completion, private members and names that look private are left
        // out; a named lookup offers them too.
        if (resolveProcessor != null && resolveProcessor.getName() == null &&
            (element.getAccessType() == JSAttributeList.AccessType.PRIVATE || JSVisibilityUtil.seemsToBePrivateSymbol(element.getName()))
          ) {
          return true;
        }
        return processor.execute(element, ResolveState.initial());
      };

      // Both namespace spellings are walked, so members assigned through either form are found.
      JSClassResolver.getInstance().processNamespaceMembers("exports", fileScope, true, namespaceMembersProcessor);
      JSClassResolver.getInstance().processNamespaceMembers("module.exports", fileScope, true, namespaceMembersProcessor);

      if (resolveProcessor != null) {
        resolveProcessor.setSkipImplicitDeclarations(bSkipImplicitDeclarations);
      }
    }

    if (scope instanceof JSFile && useWeakResolve) {
      // A JS file with ES6 syntax returns false, as the ES6 export rules below cover it.
      continueProcessing = !((JSFile)scope).hasES6Syntax();
    }

    // An existing filter is reused rather than wrapped a second time.
    ES6ExportedElementsProcessor exportedElementsProcessor = processor instanceof ES6ExportedElementsProcessor
                                                             ? (ES6ExportedElementsProcessor)processor
                                                             : new ES6ExportedElementsProcessor(processor);

    // Any TypeScript scope counts as ES6, as does a TypeScript module or a JS file with ES6
    // syntax; a CommonJS-only JS file skips the block below.
    final boolean isES6Module = typeScript || scope instanceof TypeScriptModule || (scope instanceof JSFile && ((JSFile)scope).hasES6Syntax());
    if (isES6Module && isAcceptableContext(evaluateContext)) {
      final boolean result = JSStubBasedPsiTreeUtil
        .processDeclarationsInScope(scope, (scope instanceof JSClass) ? processor : exportedElementsProcessor, false);
      // Export-all targets are followed only if the declaration walk was not stopped by the
      // processor.
      if (result) {
        processExportAllDeclarations(scope, processor, visited);
      }
      // Default export assignments are not found by the filtered walk and are offered here one by
      // one; the processor's results are ignored.
      final Collection<JSElement> defaults = findDefaultExports(scope);
      for (JSElement defaultExport : defaults) {
        if (defaultExport instanceof ES6ExportDefaultAssignment) {
          processor.execute(defaultExport, ResolveState.initial());
        }
      }
    }
    return continueProcessing;
  }

  private static boolean isAcceptableContext(@Nullable JSEvaluationResultContext evaluateContext) {
    // A null or empty context is accepted; a context whose top element to apply is a call element
    // is rejected, which skips both the CommonJS and the ES6 steps.
    if (evaluateContext != null && !evaluateContext.isJSElementsToApplyEmpty()) {
      JSApplyContextElement topElementToApply = evaluateContext.peekJSElementToApply();
      if (topElementToApply instanceof JSApplyCallElement) {
        return false;
      }
    }
    return true;
  }

  /**
   * Filter between a declaration walk and a delegate processor: namespace exports and exported
   * declarations are forwarded, re-export specifiers are replaced by what they resolve to, and
   * other elements are reported to candidate processors only.
   */
  public static class ES6ExportedElementsProcessor extends JSResolveProcessorBase {
    @NotNull private final PsiScopeProcessor myDelegate;

    public ES6ExportedElementsProcessor(@NotNull PsiScopeProcessor delegateProcessor) {
      // The delegate's name is reused so the base class filters on the same name; other scope
      // processors give a null name.
      super(delegateProcessor instanceof JSResolveProcessor ? ((JSResolveProcessor)delegateProcessor).getName() : null);
      this.myDelegate = delegateProcessor;
    }

    @Override
    public boolean execute(@NotNull final PsiElement element, @NotNull final ResolveState state) {
      if (element instanceof ES6NamespaceExport) {
        return myDelegate.execute(element, state);
      }
      if (element instanceof ES6ExportSpecifier) {
        ES6ImportExportDeclaration declaration = ((ES6ExportSpecifier)element).getDeclaration();
        if (declaration != null && declaration.getFromClause() == null) {
          // out of scope
          return true;
        }

        // Each valid target of the re-export is forwarded; the walk stops as soon as the delegate
        // returns false.
        ResolveResult[] results = ((ES6ExportSpecifier)element).multiResolve(false);
        for (ResolveResult result : results) {
          if (result.isValidResult()) {
            PsiElement resultElement = result.getElement();
            if (resultElement != null && !myDelegate.execute(resultElement, state)) {
              return false;
            }
          }
        }

        // consider that we've found in the specifier list
        return true;
      }
      // An exported declaration passes straight through with the incoming state.
      if (ES6ImportHandler.isExported(element)) {
        return myDelegate.execute(element, state);
      }
      if (myDelegate instanceof JSCandidateResultProcessor) {
        // A declaration that is not exported is reported as a near miss. Example: a class exported
        // only with default, looked up by name, gets the "default instead of named" message; other
        // cases get "need to be exported".
        String messageResourceName = element instanceof JSPsiElementBase && ((JSPsiElementBase)element).isExportedWithDefault()
                                     ? "javascript.element.default.instead.named" : "javascript.element.need.to.be.exported";
        ((JSCandidateResultProcessor)myDelegate).executeCandidateResult(element, messageResourceName);
      }
      // Non-exported elements never stop the walk.
      return true;
    }
  }

  @Deprecated
  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement host,
                                                               int offset,
                                                               @NotNull String text,
                                                               @Nullable PsiReferenceProvider provider) {
    // Delegates to JSFileReferencesUtil with the same arguments.
    return JSFileReferencesUtil.createImportExportFromClauseReferences(host, offset, text, provider);
  }

  public static boolean isElementCanBeExported(@NotNull PsiElement element) {
    // Element kinds that may carry an export modifier: attribute-list owners other than type
    // members, parameters, properties, fields and TypeScript types.
    return element instanceof JSAttributeListOwner &&
           !(element instanceof TypeScriptTypeMember) &&
           !(element instanceof JSParameter) &&
           !(element instanceof JSProperty) &&
           !(element instanceof JSField) &&
           !(element instanceof TypeScriptType);
  }

  @Contract("null->false")
  public static boolean isExternalModule(@Nullable PsiElement element) {
    if (element instanceof JSFile) {
      // Only a file whose module status is ES6 counts; CommonJS files do not.
      return ((JSFile)element).getModuleStatus() == JSFile.ModuleStatus.ES6;
    }
    if (isEmbeddedModule(element)) return true;
    return element instanceof TypeScriptModule && !((TypeScriptModule)element).isInternal();
  }

  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement context) {
    // Strict search: the context itself is never returned, only an enclosing module.
    return findExternalModule(context, true);
  }

  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement context, boolean strict) {
    // Non-strict: the context is returned when it is itself an external module.
    if (!strict && isExternalModule(context)) {
      return context;
    }
    PsiElement element = getExportScope(context);
    while (element != null) {
      if (isExternalModule(element)) {
        return element;
      }
      else if (element instanceof PsiFile) {
        // The walk ends at the first file even if it is not a module. Example: an internal
        // TypeScript module inside a non-module file gives null.
        break;
      }
      element = getExportScope(element);
    }
    return null;
  }

  private static ResolveResult[] resolveWithAliases(@NotNull String name,
                                                    @NotNull PsiElement context,
                                                    @NotNull List<JSType> innerAliases) {
    // TypeScript gets no alias fallback, so unresolved TypeScript names stay unresolved.
    if (DialectDetector.isTypeScript(context)) {
      return ResolveResult.EMPTY_ARRAY;
    }
    if (innerAliases.isEmpty()) return ResolveResult.EMPTY_ARRAY;
    // Searches all indexed symbols for the name, walking up from the context, with only complete
    // matches kept.
    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(name, context.getContainingFile(), context);
    // Adds the namespace aliases as type hierarchy for the search, so matches found through those
    // namespaces count.
    ES6PsiUtil.addInnerAliases(innerAliases, processor);
    processor.setAddOnlyCompleteMatches();
    JSIndexBasedResolveUtil.processAllSymbols(processor);
    return processor.getResults();
  }

  @Nullable
  public static ES6Decorator findDecoratorByName(@NotNull JSAttributeListOwner owner, final String... names) {
    JSAttributeList attributeList = owner.getAttributeList();
    ES6Decorator[] decorators =
      attributeList != null ? attributeList.getDecorators() : ES6Decorator.EMPTY_ARRAY;

    return ContainerUtil.find(decorators, decorator -> {
      JSExpression expr = decorator.getExpression();
      if (expr instanceof JSCallExpression) {
        expr = ((JSCallExpression)expr).getMethodExpression();
      }
      JSReferenceExpression referenceExpression = ObjectUtils.tryCast(expr, JSReferenceExpression.class);
      return referenceExpression != null && JSSymbolUtil.isAccurateReferenceExpressionName(referenceExpression, names);
    });
  }


  @Nullable
  public static PsiElement computeFromFileForImportExport(@Nullable final PsiElement element) {
    // Uses the context chain, so an element inside an import or export declaration finds that
    // declaration; null when there is none.
    final ES6ImportExportDeclaration importDeclaration = PsiTreeUtil.getContextOfType(element, ES6ImportExportDeclaration.class);
    if (importDeclaration == null) {
      return null;
    }

    final ES6FromClause fromClause = importDeclaration.getFromClause();
    if (fromClause == null) {
      // A local export list refers to its own file; an import without a from clause gives null.
      return element instanceof ES6ExportSpecifier ? element.getContainingFile() : null;
    }

    final Collection<PsiElement> resolvedReferences = fromClause.resolveReferencedElements();
    // Zero targets or several targets are treated as unknown, giving null.
    if (resolvedReferences.size() != 1) {
      return null;
    }

    return resolvedReferences.iterator().next();
  }

  @Nullable
  public static PsiElement getExportDefaultElement(final PsiElement element) {
    PsiElement exportElement = null;
    if (element instanceof ES6ExportDefaultAssignment || isDefaultExportThroughSpecifier(element)) {
      exportElement = element;
    }
    else {
      PsiElement context = element.getContext();
      if (context instanceof ES6ExportDefaultAssignment) {
        exportElement = context;
      }
    }
    return exportElement;
  }

  private static boolean isDefaultExportThroughSpecifier(PsiElement element) {
    // && binds tighter than ||: a specifier matches through its declared name, an alias through
    // its own name.
    return element instanceof ES6ExportSpecifier && DEFAULT_NAME.equals(((ES6ExportSpecifier)element).getDeclaredName()) ||
           element instanceof ES6ExportSpecifierAlias && DEFAULT_NAME.equals(((ES6ExportSpecifierAlias)element).getName());
  }

  public static boolean isLocalClass(@NotNull JSClass jsClass) {
    // A class counts as local when it is neither exported with default nor has an explicitly
    // declared namespace.
    return !jsClass.isExportedWithDefault() && !jsClass.isNamespaceExplicitlyDeclared();
  }

  /**
   * Appends pattern text like `{a, b: c, ...r}` or `[x, , ...y]`. A shorthand property prints only
   * its target, a named one prints `name: ` first, and a rest property prints `...`. With
   * withInitializer, variables add ` = ` and their literal or reference initializer, as in `{a =
   * 1}`.
   */
  public static void buildSignatureForDestructuringContainer(@NotNull JSDestructuringContainer target,
                                                             @NotNull StringBuilder builder,
                                                             boolean withInitializer) {
    if (target instanceof JSDestructuringObject) {
      builder.append('{');
      final JSDestructuringProperty[] properties = ((JSDestructuringObject)target).getProperties();
      boolean needComma = false;
      for (JSDestructuringProperty property : properties) {
        // The comma goes before every item but the first, so the result has no trailing comma.
        if (needComma) builder.append(", ");
        needComma = true;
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
      boolean needComma = false;
      for (JSInitializerOwner initializerOwner : ((JSDestructuringArray)target).getElements()) {
        if (needComma) builder.append(", ");
        needComma = true;
        // A null element still took its comma, so holes survive: elements a, null, b print as `a,
        // , b`.
        if (initializerOwner != null) {
          buildSignatureForInitializerOwner(initializerOwner, builder, withInitializer);
        }
      }

      final JSDestructuringArrayRestElement restElement = ((JSDestructuringArray)target).getRestElement();
      if (restElement != null) {
        // The comma before the rest appears only if at least one element slot came before it.
        if (needComma) {
          builder.append(", ");
        }

        builder.append("...");
        final JSVariable variable = restElement.getVariable();
        if (variable != null) {
          // The variable and the pattern are each printed when present, both after the same `...`.
          buildSignatureForInitializerOwner(variable, builder, withInitializer);
        }
        final JSDestructuringElement element = restElement.getPattern();
        if (element != null) {
          buildSignatureForInitializerOwner(element, builder, withInitializer);
        }
      }
      builder.append(']');
    }
  }

  /**
   * Prints one destructured target: a variable as its name plus an optional initializer, a nested
   * destructuring element by recursing into its container. Any other initializer owner adds
   * nothing.
   */
  private static void buildSignatureForInitializerOwner(@NotNull JSInitializerOwner initializerOwner,
                                                        @NotNull StringBuilder builder,
                                                        boolean withInitializer) {
    if (initializerOwner instanceof JSVariable) {
      builder.append(((JSVariable)initializerOwner).getName());
      // Only literal or reference initializers have text here; a null initializer is left out even
      // with withInitializer.
      final String initializer = ((JSVariable)initializerOwner).getLiteralOrReferenceInitializerText();
      if (withInitializer && initializer != null) {
        builder.append(" = ").append(initializer);
      }
    }
    else if (initializerOwner instanceof JSDestructuringElement) {
      JSDestructuringContainer nestedTarget = ((JSDestructuringElement)initializerOwner).getTarget();
      if (nestedTarget != null) {
        buildSignatureForDestructuringContainer(nestedTarget, builder, withInitializer);
      }
    }
  }

  @Nullable
  public static String getInitializerReference(@NotNull final JSExportAssignment exportAssignment) {
    // Parentheses are removed first, so `(a.b)` and `a.b` both give "a.b"; any expression other
    // than a reference, or a reference without an accurate name, gives null.
    final JSExpression assignment = JSUtils.unparenthesize(exportAssignment.getExpression());
    if (assignment instanceof JSReferenceExpression) {
      final JSQualifiedName qName = JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)assignment);
      return qName != null ? qName.getQualifiedName() : null;
    }

    return null;
  }


  @NotNull
  public static JSQualifiedNameResolver createResolver(@NotNull PsiElement context) {
    // TypeScript contexts get the TypeScript resolver, all others the ES6 one; both receive true
    // as their second argument.
    return DialectDetector.isTypeScript(context) ? new TypeScriptQualifiedNameResolver(context, true)
                                                 : new ES6QualifiedNameResolver(context, true);
  }

  /**
   * Expands the elements with the qualified name resolver for the dialect of the context.
   */
  @NotNull
  public static Collection<PsiElement> expandElements(@NotNull PsiElement context,
                                                      @NotNull Collection<? extends PsiElement> elements) {
    return createResolver(context).expandElements(elements);
  }

  public static boolean checkNamesEquivalent(@NotNull JSElement first, @NotNull JSElement second) {
    // Only named elements have a plain name; others compare as null.
    String name1 = first instanceof com.intellij.psi.PsiNamedElement ? ((com.intellij.psi.PsiNamedElement)first).getName() : null;
    String name2 = second instanceof com.intellij.psi.PsiNamedElement ? ((com.intellij.psi.PsiNamedElement)second).getName() : null;

    // When both names are null and both elements own a computed property name, the computed
    // expressions are compared as reference names. Example: two members named `[Symbol.iterator]`
    // are equal. If either element lacks a computed name, the result is false.
    if (name1 == null && name2 == null &&
        first instanceof JSComputedPropertyNameOwner &&
        second instanceof JSComputedPropertyNameOwner) {
      ES6ComputedName cp1 = ((JSComputedPropertyNameOwner)first).getComputedPropertyName();
      ES6ComputedName cp2 = ((JSComputedPropertyNameOwner)second).getComputedPropertyName();
      if (cp1 != null && cp2 != null) {
        return Objects.equals(cp1.getExpressionAsReferenceName(), cp2.getExpressionAsReferenceName());
      }
      else {
        return false;
      }
    }
    else {
      // Plain names compare with null-safe equality, so two elements with no name and no computed
      // names count as equal.
      return Objects.equals(name1, name2);
    }
  }

  @Contract("null -> false")
  public static boolean isInsideDecorator(@Nullable PsiElement expression) {
    // Walks out through enclosing functions: a decorator reached only through arrow functions
    // counts. Example: in `@Dec(() => x)`, x is inside; in `@Dec(function () { x })`, the plain
    // function ends the search with false.
    JSElement functionOrDecorator =
      PsiTreeUtil.getContextOfType(expression, ES6Decorator.class, JSFunction.class);
    while (true) {

      if (functionOrDecorator == null) return false;
      if (functionOrDecorator instanceof ES6Decorator) return true;
      if (!((JSFunction)functionOrDecorator).isArrowFunction()) return false;

      functionOrDecorator =
        PsiTreeUtil.getContextOfType(functionOrDecorator, ES6Decorator.class, JSFunction.class);
    }
  }

  @Contract("null -> null")
  public static JSClass getES6ConstructorClass(@Nullable PsiElement element) {
    if(!(element instanceof JSFunction)) return null;
    // Needs both the constructor-function check and the literal name "constructor"; the class
    // containing that member is returned.
    if(JSResolveUtil.isConstructorFunction(element) && "constructor".equals(((JSFunction)element).getName())) {
      return JSUtils.getMemberContainingClass(element);
    }
    return null;
  }

  /** True when the nearest function around the element (the element itself included) is async. */
  public static boolean isAsyncContext(@Nullable PsiElement element) {
    // Non-strict: the element itself counts when it is a function; the check reads the ASYNC
    // modifier from the attribute list rather than isAsync.
    JSFunction function = PsiTreeUtil.getNonStrictParentOfType(element, JSFunction.class);
    if (function == null) return false;
    JSAttributeList attrs = function.getAttributeList();
    return attrs != null && attrs.hasModifier(JSAttributeList.ModifierType.ASYNC);
  }

  /** Whether the element is an import binding, an import alias or a TypeScript import statement. */
  public static boolean isImportElement(PsiElement item) {
    return item instanceof com.intellij.lang.ecmascript6.psi.ES6ImportedBinding ||
           item instanceof com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias ||
           item instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement ||
           item instanceof com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement;
  }

  /** The references of a from clause's module text, placed over its string literal; none without one. */
  public static PsiReference @NotNull [] calcImportExportFromClauseReferences(@NotNull PsiElement fromClause, @Nullable PsiReferenceProvider provider) {
    // first is the module text and second the literal element; the offset passed on is relative to
    // the from clause.
    com.intellij.openapi.util.Pair<String, PsiElement> literal = com.intellij.lang.javascript.psi.impl.JSPsiImplUtils.getChildStringLiteralWithText(fromClause);
    if (literal == null) return PsiReference.EMPTY_ARRAY;
    // the text starts after the opening quote
    return createImportExportFromClauseReferences(fromClause, literal.second.getStartOffsetInParent() + 1, literal.first, provider);
  }
}
