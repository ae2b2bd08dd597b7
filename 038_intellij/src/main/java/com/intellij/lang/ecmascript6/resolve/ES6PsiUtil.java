/*
 * Resolves names through the exports of ES6, TypeScript, CommonJS and JSON modules, and answers
 * related questions about PSI elements. A named import or re-export goes from
 * resolveSymbolForSpecifier to resolveSymbolInModules. That method sends the name "default" to
 * resolveDefaultExport. Any other name goes to processExportedSymbols, which walks each target
 * module with a dialect-specific processor and collects the alias types it meets. If no valid
 * result is found, resolveWithAliases searches through those alias types.
 * processExportDeclarationInScope feeds a processor with CommonJS `exports` members, exported ES6
 * declarations, `export *` targets (guarded by a shared visited set) and default assignments. The
 * static methods keep no state; the two nested processors hold per-walk state. Smaller helpers
 * cover await checks, export scopes, decorator lookup and destructuring signature text.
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

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PsiUtil {

  /**
   * Element type of export declarations; processExportAllDeclarations uses it to pick the direct
   * children of a module that may be `export * from` forms.
   */
  public static final TokenSet DECLARATIONS = TokenSet.create(ES6StubElementTypes.EXPORT_DECLARATION);
  /**
   * Child element types scanned first when looking for default exports: `export default`
   * assignments and Flow declare-export declarations.
   */
  private static final TokenSet EXPORT_DEFAULT_DECLARATIONS = TokenSet.create(ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT, FlowJSElementTypes.DECLARE_EXPORT_DECLARATION);

  /**
   * Name that resolveSymbolInModules diverts to the default-export path, and the declaration name
   * the fallback search in findDefaultExports looks for.
   */
  public static final String DEFAULT_NAME = "default";

  /**
   * Maps each element to its TypeScript `export =` assignment when one is found for it, and
   * otherwise keeps the element, so there is one output entry per input element.
   */
  @NotNull
  public static Collection<PsiElement> getBindingAllPossibleExports(@NotNull Collection<? extends PsiElement> elements) {
    return ContainerUtil.map(elements, element -> {
      TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(element);
      return assignment != null ? assignment : element;
    });
  }

  /**
   * Calls findDefaultExports with firstOnly set, so the stream stops at the first default-export
   * child; returns null when nothing is found.
   */
  @Nullable
  public static JSElement findDefaultExport(@NotNull PsiElement scopeElement) {
    return ContainerUtil.getFirstItem(findDefaultExports(scopeElement, true));
  }

  @NotNull
  public static Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement) {
    return findDefaultExports(scopeElement, false);
  }

  /**
   * Works in two stages. First it streams the file or module children whose types are in
   * EXPORT_DEFAULT_DECLARATIONS. Only if none exist does it search the scope's declarations named
   * "default", such as `export { foo as default }`. In that fallback a specifier is replaced by
   * the first element it resolves to, and at most one element is returned.
   */
  @NotNull
  private static Collection<JSElement> findDefaultExports(@NotNull PsiElement scopeElement, boolean firstOnly) {
    Stream<JSExportAssignment> stream = JSStubBasedPsiTreeUtil.getFilteredFileOrModuleChildrenStream(scopeElement,
                                                                                                     EXPORT_DEFAULT_DECLARATIONS,
                                                                                                     JSExportAssignment.class);
    // With firstOnly, findAny ends the stream early; an empty stream falls through to the fallback
    // search, as an empty list does in the other mode.
    if (firstOnly) {
      Optional<JSExportAssignment> candidate = stream.findAny();
      if (candidate.isPresent()) return Collections.singleton(candidate.get());
    }
    else {
      List<JSElement> exportDefaultAssignments = stream.collect(Collectors.toList());
      if (exportDefaultAssignments.size() > 0) return exportDefaultAssignments;
    }

    Ref<PsiElement> resultElement = Ref.create();
    // Matches only export specifiers, their aliases and exported default bindings; returning false
    // stops the walk, so only the first match is kept in resultElement.
    JSResolveProcessorBase processor = new JSResolveProcessorBase(DEFAULT_NAME) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (element instanceof ES6ExportSpecifierAlias ||
            element instanceof ES6ExportSpecifier ||
            element instanceof ES6ExportedDefaultBinding) {
          resultElement.set(element);
          return false;
        }

        return true;
      }
    };
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(scopeElement, processor, false);

    PsiElement result = resultElement.get();
    // Nothing found, or a match that is not a JSElement, gives an empty collection.
    if (!(result instanceof JSElement)) return Collections.emptyList();

    // A specifier is resolved to its target; if the first resolved element is not a JSElement the
    // result is empty. Aliases and default bindings are returned as they are.
    if (result instanceof ES6ExportSpecifier) {
      final ResolveResult[] resultResultsForSpecifier = ((ES6ExportSpecifier)result).multiResolve(false);
      PsiElement item = ContainerUtil.getFirstItem(JSResolveResult.toElements(resultResultsForSpecifier));
      return ContainerUtil.createMaybeSingletonList(item instanceof JSElement ? (JSElement)item: null);
    }

    return ContainerUtil.createMaybeSingletonList((JSElement) result);
  }

  public static boolean isAsyncFunction(@Nullable JSFunction function) {
    return function != null && function.isAsync();
  }

  /**
   * True only for a prefix expression whose operator token is the await keyword; null and other
   * elements give false.
   */
  @Contract("null -> false")
  public static boolean isAwaitExpression(@Nullable PsiElement expression) {
    JSPrefixExpression prefixExpression = expression instanceof JSPrefixExpression ? (JSPrefixExpression)expression : null;
    if (prefixExpression != null) {
      return prefixExpression.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD;
    }
    return false;
  }

  /**
   * export * from
   */
  public static boolean processExportAllDeclarations(@NotNull JSElement owner,
                                                     @NotNull JSModuleElementsProcessor processor,
                                                     Collection<PsiElement> visited) {

    // Processes `export * from` forms only in external modules, as isExternalModule decides, and
    // always returns true. Each re-export target except the owner itself goes to
    // processExportDeclarationInScope. A visited set is created lazily on the first target and
    // reused for the rest of the loop and its recursion, so a cycle of modules re-exporting each
    // other ends at that method's visited check.
    if (!isExternalModule(owner)) return true;
    for (PsiElement child : JSStubBasedPsiTreeUtil.getChildrenByType(owner, DECLARATIONS)) {
      if (!(child instanceof ES6ExportDeclaration)) continue;

      ES6ExportDeclaration declaration = (ES6ExportDeclaration)child;
      // Only `export *` declarations with a from clause are followed; named export lists are
      // handled elsewhere.
      if (!declaration.isExportAll()) continue;
      ES6FromClause clause = declaration.getFromClause();
      if (clause != null) {
        Collection<PsiElement> elements = getFromClauseResolvedReferences(clause);
        for (PsiElement element : elements) {
          // Skips non-JS targets and a module that re-exports itself, which would otherwise
          // recurse into the same scope.
          if (!(element instanceof JSElement) || element.isEquivalentTo(owner)) continue;
          // export * from
          if (visited == null) visited = new HashSet<>();
          // A null evaluation context makes isAcceptableContext true, so both the CommonJS and ES6
          // parts of the target are processed.
          processExportDeclarationInScope((JSElement)element, processor, null, visited);
        }
      }
    }

    return true;
  }

  /**
   * Resolves a from clause to its target modules. A target that has a TypeScript `export =`
   * assignment is replaced by whatever the assignment's initializer name resolves to: for a module
   * with `export = Foo` the result holds the elements `Foo` resolves to. An assignment without an
   * initializer reference name contributes nothing.
   */
  public static Collection<PsiElement> getFromClauseResolvedReferences(@NotNull ES6FromClause clause) {
    final Collection<PsiElement> elements = clause.resolveReferencedElements();

    Collection<PsiElement> result = new ArrayList<>(elements.size());
    for (PsiElement element : elements) {
      TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(element);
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
    // A null declaration or missing from clause leaves no scopes, so the result is empty; the
    // TypeScript flag is taken from the importing declaration's dialect.
    ES6FromClause clause = declaration != null ? declaration.getFromClause() : null;
    Collection<PsiElement> scopes = clause != null ? clause.resolveReferencedElements() : ContainerUtil.emptyList();

    return resolveDefaultExport(scopes, declaration != null && DialectDetector.isTypeScript(declaration));
  }

  @NotNull
  private static Collection<PsiElement> resolveDefaultExport(@NotNull Collection<PsiElement> scopes, boolean isTypeScript) {
    List<PsiElement> result = new SmartList<>();

    for (PsiElement scope : scopes) {
      if (scope instanceof JSElement) {

        Collection<JSElement> exports = findDefaultExports(scope);
        if (exports.size() > 0) {
          result.addAll(exports);
          continue;
        }

        TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(scope);
        if (assignment != null) {
          // The tsconfig lookup runs only for TypeScript; in JS the `export =` assignment is
          // always accepted.
          TypeScriptConfig config = !isTypeScript ? null : TypeScriptConfigUtil.getConfigForPsiFile(scope.getContainingFile());
          if (!isTypeScript || config != null && config.allowSyntheticDefaultImports()) {
            result.add(assignment);
          }
          // Even when the assignment is rejected, continue skips the later rules, so such a
          // TypeScript scope adds nothing.
          continue;
        }

        // This branch is taken only for non-TypeScript files; TypeScript files and non-file JS
        // elements go to the else branch.
        if (!isTypeScript && scope instanceof JSFile) {
          JSFile jsFile = (JSFile)scope;
          final Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements(jsFile);
          if (!exportedElements.isEmpty()) {
            result.addAll(exportedElements);
            continue;
          }

          JSFile.ModuleStatus moduleStatus = (jsFile).getModuleStatus();
          // For example, a plain `.js` file with status COMMONJS and no exported elements becomes
          // the default import target itself.
          if (moduleStatus == JSFile.ModuleStatus.COMMONJS || moduleStatus == JSFile.ModuleStatus.MAYBE_COMMONJS
              || moduleStatus == JSFile.ModuleStatus.ES6 && TypeScriptUtil.isDefinitionFile(jsFile)) {
            result.add(scope);
          }
        }
        else {
          if (isExternalModule(scope) && !(scope instanceof TypeScriptModule && (((TypeScriptModule)scope)).isAugmentation())) {
            PsiFile file = scope.getContainingFile();
            TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
            // In TypeScript the module itself is a default import only when synthetic default
            // imports are enabled, and when the scope is a file it must also be a definition file.
            if (isTypeScript &&
                (config == null || !config.allowSyntheticDefaultImports()
                 || (scope instanceof PsiFile && !TypeScriptUtil.isDefinitionFile(file)))) continue;
            result.add(scope);
          }
        }
      }
      else {
        // Scopes that are not JSElements, such as other file types, are passed through as their
        // own default.
        result.add(scope);
      }
    }

    return result;
  }

  @NotNull
  public static ResolveResult[] resolveSymbolInModule(
    @NotNull String name,
    @NotNull PsiElement context,
    @NotNull JSElement scope
  ) {
    // Single-scope form of resolveSymbolInModules.
    return resolveSymbolInModules(name, context, Collections.singleton(scope));
  }

  @NotNull
  private static ResolveResult[] resolveSymbolInModules(
    @NotNull String name,
    @NotNull PsiElement context,
    @NotNull Collection<PsiElement> scopes
  ) {
    // "default" bypasses symbol processing and uses the default-export rules, with the dialect
    // taken from the importing context.
    if (StringUtil.equals(name, DEFAULT_NAME)) {
      return JSResolveResult.toResolveResults(resolveDefaultExport(scopes, DialectDetector.isTypeScript(context)));
    }

    ResolveResultSink sink = new ResolveResultSink(context, name, true);
    // processExportedSymbols fills the sink and returns the alias types it met while walking the
    // scopes.
    List<JSType> aliases = processExportedSymbols(context, scopes, sink);
    ResolveResult[] results = sink.getResultsAsResolveResults();

    // Aliases are used only when no result is valid. For example, a JS module whose export is
    // typed as a namespace and has no direct match for the name is then searched through that
    // namespace's type hierarchy.
    return Arrays.stream(results).noneMatch(ResolveResult::isValidResult) && !aliases.isEmpty()
           ? resolveWithAliases(name, context, aliases)
           : results;
  }

  /**
   * Returns an empty array when the specifier has no name or no declaration. With a from clause it
   * resolves in the target modules, so a name of "default" takes the default-export path. Without
   * one, as in a local `export { a }`, it resolves in the enclosing export scope through
   * processSpecifier.
   */
  @NotNull
  public static ResolveResult[] resolveSymbolForSpecifier(@NotNull ES6ImportExportSpecifier specifier) {
    String name = specifier.getReferenceName();
    ES6ImportExportDeclaration declaration = specifier.getDeclaration();

    if (name == null || declaration == null) return ResolveResult.EMPTY_ARRAY;

    ES6FromClause clause = declaration.getFromClause();
    if (clause != null) {
      return resolveSymbolInModules(name, specifier, getFromClauseResolvedReferences(clause));
    }

    ResolveResultSink sink = new ResolveResultSink(specifier, name, true);
    processSpecifier(specifier, sink);
    return sink.getResultsAsResolveResults();
  }

  /**
   * Feeds the sink with the declarations a specifier can refer to. Alias types are returned only
   * on the from-clause path; the local path always returns an empty list. Import specifiers
   * without a from clause produce nothing.
   */
  @NotNull
  public static List<JSType> processSpecifier(
    @NotNull ES6ImportExportSpecifier specifier,
    @NotNull ResultSink sink
  ) {
    ES6ImportExportDeclaration declaration = specifier.getDeclaration();
    if (declaration == null) return Collections.emptyList();

    ES6FromClause clause = declaration.getFromClause();
    if (clause != null) {
      return processExportedSymbols(specifier, getFromClauseResolvedReferences(clause), sink);
    }

    if (specifier instanceof ES6ExportSpecifier) {
      JSElement scope = getExportScope(specifier);
      if (scope != null) {
        QualifiedItemProcessor<?> processor = createSpecifierResolveProcessor(specifier, scope, sink);
        // Export specifiers and their aliases in the local scope are skipped, everything else goes to the processor
        JSResolveProcessorBase delegatingProcessor = new JSResolveProcessorBase(processor.getName()) {
          @Override
          public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
            if (!(element instanceof ES6ExportSpecifier) && !(element instanceof ES6ExportSpecifierAlias)) {
              return processor.execute(element, state);
            }
            return true;
          }
        };
        // Walks the declarations of the enclosing file, module or embedded block through the
        // filtering wrapper.
        JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, delegatingProcessor, false);
      }
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Builds one dialect-specific processor from the context: a named resolve processor when the
   * sink has a name, and otherwise a completion processor. TypeScript scopes instead get a fresh
   * local, type-context processor. Every scope is wrapped in its own
   * JSDelegatingModuleElementsProcessor, whose recorded types are merged into the returned list
   * across all scopes.
   */
  @NotNull
  private static List<JSType> processExportedSymbols(
    @NotNull PsiElement context,
    @NotNull Collection<PsiElement> scopes,
    @NotNull ResultSink sink
  ) {
    List<JSType> innerAliases = new SmartList<>();

    JSDialectSpecificHandlersFactory factory = JSDialectSpecificHandlersFactory.forElement(context);


    // A null sink name means completion, where every exported symbol is wanted rather than one
    // name.
    QualifiedItemProcessor<? extends ResultSink> processor = sink.getName() != null
                                                             ? factory.createQualifiedItemProcessor(sink, context)
                                                             : factory.createCompletionItemProcessor(sink, context.getContainingFile());

    for (PsiElement scope : scopes) {
      // The dialect comes from the scope, not the importer, so a JS file importing a TypeScript
      // module walks it with the TypeScript rules.
      boolean isTypeScript = DialectDetector.isTypeScript(scope);

      JSDelegatingModuleElementsProcessor delegatingProcessor = new JSDelegatingModuleElementsProcessor(isTypeScript
                                                                                                        ? createSpecifierResolveProcessor(
                                                                                                          context, scope, sink)
                                                                                                        : processor);
      if (isTypeScript) {
        processSpecifierForScope(delegatingProcessor, scope);
      }
      else {
        // JS scopes are evaluated as types from the importing file; each type reported through
        // process() is recorded by the wrapper as an inner alias.
        JSTypeEvaluator.evaluateExpressionOrElementTypes(context.getContainingFile(), delegatingProcessor, scope);
      }

      ContainerUtil.addAllNotNull(innerAliases, delegatingProcessor.getInnerAliases());
    }

    return innerAliases;
  }

  /**
   * JSON files give their top-level properties, and other non-JS scopes give nothing. A variable
   * scope gives its declared type through process(), which the delegating wrapper records as an
   * alias; a variable without a type gives nothing. Any other JS scope has its export declarations
   * walked.
   */
  private static void processSpecifierForScope(@NotNull JSModuleElementsProcessor processor, PsiElement scope) {
    if (scope instanceof JsonFile) {
      processDeclarationInJsonElement((JsonFile)scope, processor);
      return;
    }
    else if (!(scope instanceof JSElement)) return;

    if (scope instanceof JSVariable) {
      JSType possibleType = ((JSVariable)scope).getJSType();
      if (possibleType != null) {
        processor.process(possibleType, new JSEvaluateContext(scope.getContainingFile()), scope);
      }
    }
    else {
      processExportDeclarationInScope((JSElement)scope, processor);
    }
  }

  /**
   * Reads the top-level value of a JSON file, or a property's value, and feeds each property of
   * that object to the processor in order until it returns false. Values that are not objects,
   * such as arrays or literals, give nothing. The top-level value is read with tree loading forced
   * on, because it needs the AST.
   */
  public static void processDeclarationInJsonElement(@NotNull JsonElement element, @NotNull JSResolveProcessor processor) {
    JsonValue value = null;
    if (element instanceof JsonFile) {
      JsonFile file = (JsonFile)element;
      value = AstLoadingFilter.forceAllowTreeLoading(file, () -> file.getTopLevelValue());
    }
    else if (element instanceof JsonProperty) {
      value = ((JsonProperty)element).getValue();
    }
    if (!(value instanceof JsonObject)) return;
    JsonObject object = (JsonObject)value;
    List<JsonProperty> list = object.getPropertyList();

    for (JsonProperty property : list) {
      boolean shouldContinue = processor.execute(property, ResolveState.initial());
      if (!shouldContinue) return;
    }
  }

  @NotNull
  public static QualifiedItemProcessor<?> createSpecifierResolveProcessor(
    @NotNull PsiElement context,
    @NotNull PsiElement scope,
    @NotNull ResultSink sink
  ) {
    // The dialect comes from the scope, while completion items are tied to the file of the context
    // element.
    QualifiedItemProcessor<?> processor = JSDialectSpecificHandlersFactory.forElement(scope).createCompletionItemProcessor(sink, context.getContainingFile());

    // resolve locally, in type context
    processor.setLocalResolve(true);
    processor.setTypeContext(true);

    // implicit declarations are not processed
    processor.setSkipImplicitDeclarations(true);
    return processor;
  }

  /**
   * Only aliases that are namespaces add a type hierarchy to the processor; other alias types are
   * ignored.
   */
  public static void addInnerAliases(@NotNull List<? extends JSType> innerAliases, @NotNull BaseJSSymbolProcessor processor) {
    for (JSType type : innerAliases) {
      if (type instanceof JSNamespace) {
        processor.addTypeHierarchy((JSNamespace)type);
      }
    }
  }

  /**
   * Strict form of the search: a file or embedded block has no enclosing export scope and gives
   * null. Any other element starts the search from its context, so the element itself is never
   * returned.
   */
  @Nullable
  public static JSElement getExportScope(@NotNull PsiElement element) {
    return element instanceof PsiFile || isEmbeddedBlock(element)
           ? null
           : getNonStrictExportScope(element.getContext());
  }

  /**
   * Non-strict form: the element itself is returned when it is an export scope; otherwise its
   * nearest enclosing export scope, or null.
   */
  @Nullable
  public static JSElement getNonStrictExportScope(@Nullable PsiElement element) {
    if (element == null) return null;
    return (JSElement)PsiTreeUtil.findFirstContext(element, false, ES6PsiUtil::isExportScope);
  }


  /**
   * Export scopes are TypeScript modules, JS files and embedded blocks; these are the boundaries
   * export lookups stop at.
   */
  public static boolean isExportScope(@Nullable PsiElement scope) {
    return scope instanceof TypeScriptModule ||
           scope instanceof JSFile ||
           isEmbeddedBlock(scope);
  }

  public static boolean isEmbeddedBlock(@Nullable PsiElement scope) {
    return scope instanceof JSEmbeddedContent &&
           JSExtendedLanguagesTokenSetProvider.EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)scope).getElementType());
  }

  /**
   * Like isEmbeddedBlock, but checks MODULE_EMBEDDED_CONTENTS; isExternalModule treats such
   * content as a module.
   */
  public static boolean isEmbeddedModule(@Nullable PsiElement scope) {
    return scope instanceof JSEmbeddedContent &&
           JSExtendedLanguagesTokenSetProvider.MODULE_EMBEDDED_CONTENTS.contains(((JSEmbeddedContent)scope).getElementType());
  }

  /**
   * Starts a walk with no evaluation context and no visited set; processExportAllDeclarations
   * creates the set when it first follows a re-export.
   */
  public static boolean processExportDeclarationInScope(@NotNull final JSElement scope,
                                                        @NotNull final JSModuleElementsProcessor processor) {
    return processExportDeclarationInScope(scope, processor, null, null);
  }

  /**
   * Feeds the processor with everything a module scope exports and returns whether the match may
   * be incomplete. Weak resolve applies to JS scopes, and to TypeScript scopes under a non-strict
   * context. Under weak resolve a JS file contributes its `exports` and `module.exports` members.
   * ES6-style scopes then contribute exported declarations, `export *` targets and default
   * assignments.
   */
  public static boolean processExportDeclarationInScope(@NotNull final JSElement scope,
                                                        @NotNull final JSModuleElementsProcessor processor,
                                                        @Nullable final JSEvaluationResultContext evaluateContext,
                                                        @Nullable final Collection<PsiElement> visited) {
    // A scope already in the visited set is not walked again, and the call returns true at once.
    if (visited != null && !visited.add(scope)) return true;

    // Lets the user cancel long walks through chains of re-exporting modules.
    ProgressManager.checkCanceled();

    boolean hasIncompleteMatch = false;

    boolean isTypeScript = DialectDetector.isTypeScript(scope);
    // For example, a TypeScript scope with a null context resolves strictly, while a JS scope
    // always resolves weakly.
    boolean useWeakResolve = !isTypeScript || evaluateContext != null && !evaluateContext.isStrict();

    if (scope instanceof JSFile && useWeakResolve && isAcceptableContext(evaluateContext)) {
      JSFile fileScope = (JSFile)scope;
      // Unwraps a delegating wrapper so the flags below are set on the processor that does the
      // resolving.
      ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor
                                          ? (ResolveProcessor)processor
                                          : processor instanceof JSDelegatingModuleElementsProcessor
                                            ? ((JSDelegatingModuleElementsProcessor)processor).myDelegate
                                            : null;
      boolean processingFromIndices = false;
      if (resolveProcessor != null) {
        processingFromIndices = resolveProcessor.isProcessingFromIndices();
        // Implicit declarations are skipped while namespace members are walked. Afterwards the
        // flag is set to the isProcessingFromIndices value read here.
        resolveProcessor.setSkipImplicitDeclarations(true);
      }

      // A null name means completion, which leaves out private members and names that look
      // private; a named lookup still sees them.
      Processor<JSPsiElementBase> namespaceMembersProcessor = element -> {
        // completion skips private symbols
        if (resolveProcessor != null &&
            resolveProcessor.getName() == null &&
            (element.getAccessType() == JSAttributeList.AccessType.PRIVATE || JSVisibilityUtil.seemsToBePrivateSymbol(element.getName()))) {
          return true;
        }

        return processor.execute(element, ResolveState.initial());
      };
      // Both namespaces are walked, so members assigned through `exports.x = ...` and
      // `module.exports.x = ...` are both found.
      JSClassResolver.getInstance().processNamespaceMembers("exports", fileScope, true, namespaceMembersProcessor);
      JSClassResolver.getInstance().processNamespaceMembers("module.exports", fileScope, true, namespaceMembersProcessor);
      if (resolveProcessor != null) {
        resolveProcessor.setSkipImplicitDeclarations(processingFromIndices);
      }
    }

    if (scope instanceof JSFile && useWeakResolve) {
      // A weakly resolved JS file without ES6 syntax can only give CommonJS-derived members, so
      // the match is flagged as incomplete.
      hasIncompleteMatch = !((JSFile)scope).hasES6Syntax();
    }

    // A processor that already filters exports is reused rather than wrapped a second time.
    ES6ExportedElementsProcessor exportedElementsProcessor = processor instanceof ES6ExportedElementsProcessor
                                                             ? (ES6ExportedElementsProcessor)processor
                                                             : new ES6ExportedElementsProcessor(processor);
    // TypeScript scopes, TypeScript modules and JS files with ES6 syntax count as ES6 modules; a
    // CommonJS-only JS file skips the block below.
    boolean isES6Module = isTypeScript || scope instanceof TypeScriptModule || scope instanceof JSFile && ((JSFile)scope).hasES6Syntax();

    if (isES6Module && isAcceptableContext(evaluateContext)) {
      // When the scope is a class, its declarations go to the processor unfiltered; other scopes
      // pass through the export filter.
      boolean result = JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, scope instanceof JSClass ? processor : exportedElementsProcessor, false);
      if (result) {
        // Re-exports are followed only if the declaration walk was not stopped by the processor.
        processExportAllDeclarations(scope, processor, visited);
      }

      // Only ES6ExportDefaultAssignment elements are passed on directly; other default forms found
      // by findDefaultExports are skipped here. This step runs even when the declaration walk was
      // stopped.
      Collection<JSElement> defaults = findDefaultExports(scope);
      for (JSElement exportDefault : defaults) {
        if (exportDefault instanceof ES6ExportDefaultAssignment) {
          processor.execute(exportDefault, ResolveState.initial());
        }
      }
    }

    return hasIncompleteMatch;
  }

  /**
   * True when there is no context or nothing is pending to apply; false when the top pending
   * element is a call, in which case both export walks are skipped.
   */
  private static boolean isAcceptableContext(@Nullable JSEvaluationResultContext evaluateContext) {
    if (evaluateContext == null || evaluateContext.isJSElementsToApplyEmpty()) return true;

    JSApplyContextElement topElementToApply = evaluateContext.peekJSElementToApply();
    return !(topElementToApply instanceof JSApplyCallElement);
  }

  /**
   * @deprecated use {@link JSFileReferencesUtil#createImportExportFromClauseReferences}
   */
  @Deprecated
  public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement host, int offset, @NotNull String text, @Nullable PsiReferenceProvider provider) {
    return JSFileReferencesUtil.createImportExportFromClauseReferences(host, offset, text, provider);
  }

  /**
   * True for attribute-list owners that are not TypeScript type members, parameters, properties,
   * fields or TypeScript types. For example, a function or class gives true and a parameter gives
   * false.
   */
  public static boolean isElementCanBeExported(@NotNull PsiElement element) {
    return (element instanceof JSAttributeListOwner)
           && !(element instanceof TypeScriptTypeMember)
           && !(element instanceof JSParameter)
           && !(element instanceof JSProperty)
           && !(element instanceof JSField)
           && !(element instanceof TypeScriptType);
  }

  /**
   * A JS file counts only when its module status is ES6; embedded module content always counts,
   * and so does a TypeScript module that is not internal. Null and other elements give false.
   */
  @Contract("null->false")
  public static boolean isExternalModule(@Nullable PsiElement element) {
    if (element instanceof JSFile) return ((JSFile)element).getModuleStatus() == JSFile.ModuleStatus.ES6;
    if (isEmbeddedModule(element)) return true;
    return element instanceof TypeScriptModule && !((TypeScriptModule)element).isInternal();
  }

  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement context) {
    // Strict form: the context itself is never returned.
    return findExternalModule(context, true);
  }

  /**
   * @param strict if false, the {@code context} itself is returned when it is an {@link #isExternalModule(PsiElement)} module
   *
   * @return {@code context} or closest {@link #isExternalModule(PsiElement)} module that contains the {@code context}.
   */
  @Nullable
  public static PsiElement findExternalModule(@NotNull PsiElement context, boolean strict) {
    // For example, code inside an internal `namespace N {}` in an ES6 file skips N and returns the
    // file.
    if (!strict && isExternalModule(context)) {
      return context;
    }
    for (PsiElement scope = getExportScope(context); scope != null; scope = getExportScope(scope)) {
      if (isExternalModule(scope)) return scope;
      // A file is the outermost export scope, so the search ends there when the file is not a
      // module.
      if (scope instanceof PsiFile) return null;
    }

    return null;
  }

  /**
   * Returns empty for TypeScript contexts and when there are no aliases. Otherwise it searches the
   * symbol index for the name from the context's position. The namespace aliases are added as type
   * hierarchy, and only complete matches are kept.
   */
  @NotNull
  private static ResolveResult[] resolveWithAliases(
    @NotNull String name,
    @NotNull PsiElement context,
    @NotNull List<JSType> innerAliases
  ) {
    if (DialectDetector.isTypeScript(context)) {
      return ResolveResult.EMPTY_ARRAY;
    }
    if (innerAliases.isEmpty()) {
      return ResolveResult.EMPTY_ARRAY;
    }

    WalkUpResolveProcessor processor = new WalkUpResolveProcessor(name, context.getContainingFile(), context);

    addInnerAliases(innerAliases, processor);
    processor.setAddOnlyCompleteMatches();
    JSIndexBasedResolveUtil.processAllSymbols(processor);

    return processor.getResults();
  }

  @Nullable
  public static ES6Decorator findDecoratorByName(@NotNull JSAttributeListOwner owner, String... names) {
    JSAttributeList list = owner.getAttributeList();
    ES6Decorator[] decorators = list != null ? list.getDecorators() : ES6Decorator.EMPTY_ARRAY;

    return ContainerUtil.find(decorators, decorator -> {
      JSExpression expr = decorator.getExpression();
      if (expr instanceof JSCallExpression) {
        expr = ((JSCallExpression)expr).getMethodExpression();
      }
      JSReferenceExpression referenceExpression = ObjectUtils.tryCast(expr, JSReferenceExpression.class);
      return referenceExpression != null && JSSymbolUtil.isAccurateReferenceExpressionName(referenceExpression, names);
    });
  }

  /**
   * expects any context of {@link ES6ImportExportDeclaration}.
   */
  @Nullable
  public static PsiElement computeFromFileForImportExport(@Nullable PsiElement element) {
    // Returns null when the element is outside any import or export declaration.
    final ES6ImportExportDeclaration importDeclaration = PsiTreeUtil.getContextOfType(element, ES6ImportExportDeclaration.class);
    if (importDeclaration == null) {
      return null;
    }
    final ES6FromClause fromClause = importDeclaration.getFromClause();
    if (fromClause == null) {
      // With no from clause, an export specifier refers to its own file, as in a local `export { a
      // }`; other elements give null.
      return element instanceof ES6ExportSpecifier ? element.getContainingFile() : null;
    }
    Collection<PsiElement> elements = fromClause.resolveReferencedElements();
    // The target must be exactly one element; an unresolved or ambiguous clause gives null.
    if (elements.size() != 1) {
      return null;
    }
    return elements.iterator().next();
  }

  /**
   * returns the default export element for the element itself or its context
   */
  @Nullable
  public static PsiElement getExportDefaultElement(PsiElement element) {
    PsiElement exportElement = null;
    if (element instanceof ES6ExportDefaultAssignment || isDefaultExportThroughSpecifier(element)) {
      exportElement = element;
    } else {
      final PsiElement parent = element.getContext();
      if (parent instanceof ES6ExportDefaultAssignment) exportElement = parent;
    }
    return exportElement;
  }

  private static boolean isDefaultExportThroughSpecifier(PsiElement element) {
    // A specifier counts by its declared name, an alias by its own name; both must equal
    // "default".
    return element instanceof ES6ExportSpecifier && DEFAULT_NAME.equals(((ES6ExportSpecifier)element).getDeclaredName()) ||
           element instanceof ES6ExportSpecifierAlias && DEFAULT_NAME.equals(((ES6ExportSpecifierAlias)element).getName());
  }

  public static boolean isLocalClass(@NotNull JSClass jsClass) {
    // True when the class is neither exported as default nor in an explicitly declared namespace.
    return !jsClass.isExportedWithDefault() && !jsClass.isNamespaceExplicitlyDeclared();
  }

  /**
   * Appends the text of a destructuring pattern, recursing into nested patterns. Initializers are
   * added only when withInitializer is set. For example, `{a, b: [c, ...d]}` prints as written,
   * and with withInitializer and `a = 1` the first entry becomes `a = 1`. Any container that is
   * not an object pattern is cast to an array pattern.
   */
  public static void buildSignatureForDestructuringContainer(@NotNull final JSDestructuringContainer target,
                                                             @NotNull final StringBuilder builder,
                                                             final boolean withInitializer) {

    if (target instanceof JSDestructuringObject) {
      builder.append('{');
      final JSDestructuringProperty[] properties = ((JSDestructuringObject)target).getProperties();
      boolean isFirst = true;
      for (JSDestructuringProperty property : properties) {
        if (!isFirst) builder.append(", ");
        isFirst = false;
        // Rest properties get `...`, shorthand properties print only their element, and others get
        // `name: ` before it.
        if (property.isRest()) builder.append("...");
        else if (!(property instanceof JSDestructuringShorthandedProperty)) {
          builder.append(property.getName()).append(": ");
        }
        final JSInitializerOwner element = property.getDestructuringElement();
        if (element != null) buildSignatureForInitializerOwner(element, builder, withInitializer);
      }
      builder.append('}');
    }
    else {
      builder.append('[');
      boolean isFirst = true;
      for (JSInitializerOwner owner : ((JSDestructuringArray)target).getElements()) {
        // Null elements are holes: they print nothing but still get a separator, so `[, b]` is
        // rebuilt as `[, b]`.
        if (!isFirst) builder.append(", ");
        isFirst = false;
        if (owner != null) buildSignatureForInitializerOwner(owner, builder, withInitializer);
      }

      final JSDestructuringArrayRestElement restElement = ((JSDestructuringArray)target).getRestElement();
      if (restElement != null) {
        // The rest element follows the regular elements; the separator is needed only when
        // elements came before it.
        if (!isFirst) builder.append(", ");
        builder.append("...");

        // The rest target may be a variable or a nested pattern, and either one is printed when
        // present.
        final JSVariable variable = restElement.getVariable();
        if (variable != null) buildSignatureForInitializerOwner(variable, builder, withInitializer);
        final JSDestructuringElement pattern = restElement.getPattern();
        if (pattern != null) buildSignatureForInitializerOwner(pattern, builder, withInitializer);
      }

      builder.append(']');
    }
  }

  private static void buildSignatureForInitializerOwner(@NotNull JSInitializerOwner initializerOwner,
                                                        @NotNull StringBuilder builder,
                                                        final boolean withInitializer) {

    // A variable prints its name, plus ` = ` and its initializer when that is a literal or
    // reference and initializers are requested. A destructuring element recurses into its pattern;
    // other owners print nothing.
    if (initializerOwner instanceof JSVariable) {
      builder.append(initializerOwner.getName());
      String initializer = ((JSVariable)initializerOwner).getLiteralOrReferenceInitializerText();
      if (withInitializer && initializer != null) builder.append(" = ").append(initializer);
    }
    else if (initializerOwner instanceof JSDestructuringElement) {
      final JSDestructuringContainer target = ((JSDestructuringElement)initializerOwner).getTarget();
      if (target != null) {
        buildSignatureForDestructuringContainer(target, builder, withInitializer);
      }
    }
  }

  @Nullable
  public static String getInitializerReference(@NotNull JSExportAssignment exportAssignment) {
    // Parentheses are stripped, so `export default (a.b)` gives "a.b"; an expression that is not a
    // reference gives null.
    JSExpression expression = JSUtils.unparenthesize(exportAssignment.getExpression());

    if (expression instanceof JSReferenceExpression) {
      JSQualifiedName name = JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)expression);
      return name != null ? name.getQualifiedName() : null;
    }
    return null;
  }

  @NotNull
  public static JSQualifiedNameResolver createResolver(@NotNull PsiElement context) {
    // Chooses the qualified-name resolver by the context's dialect.
    return DialectDetector.isTypeScript(context)
           ? new TypeScriptQualifiedNameResolver(context, true)
           : new ES6QualifiedNameResolver(context, true);
  }

  @NotNull
  public static Collection<PsiElement> expandElements(@NotNull PsiElement context,
                                                      @NotNull Collection<? extends PsiElement> elements) {
    JSQualifiedNameResolver resolver = createResolver(context);
    // Expands the elements with the dialect's resolver from createResolver.
    Collection<PsiElement> expanded = resolver.expandElements(elements);
    return expanded;
  }

  /**
   * When both elements are unnamed owners of computed names, their computed expressions are
   * compared as reference names; if either has no computed name, the result is false. In all other
   * cases the plain names are compared, so two unnamed elements of other kinds are equal.
   */
  public static boolean checkNamesEquivalent(@NotNull JSElement first, @NotNull JSElement second) {
    final String nameOne = first.getName();
    final String nameTwo = second.getName();
    if (nameOne == null && nameTwo == null &&
        first instanceof JSComputedPropertyNameOwner && second instanceof JSComputedPropertyNameOwner) {

      ES6ComputedName computedOne = ((JSComputedPropertyNameOwner)first).getComputedPropertyName();
      ES6ComputedName computedTwo = ((JSComputedPropertyNameOwner)second).getComputedPropertyName();
      if (computedOne != null && computedTwo != null) {
        return Objects.equals(computedOne.getExpressionAsReferenceName(), computedTwo.getExpressionAsReferenceName());
      }
      else {
        return false;
      }
    }
    return Objects.equals(nameOne, nameTwo);
  }

  @Contract("null -> null")
  public static JSClass getES6ConstructorClass(@Nullable PsiElement element) {
    // Only a constructor function named "constructor" maps to its containing class; any other
    // element, including null, gives null.
    if (!(element instanceof JSFunction)) {
      return null;
    }
    if (JSResolveUtil.isConstructorFunction(element) && "constructor".equals(((JSFunction)element).getName())) {
      return JSUtils.getMemberContainingClass(element);
    }
    return null;
  }

  /**
   * Forwards every call to the delegate and also records each type passed to process() as an inner
   * alias. processExportedSymbols creates one per scope and reads the aliases after the walk.
   * processExportDeclarationInScope unwraps it to reach the delegate.
   */
  public static class JSDelegatingModuleElementsProcessor extends JSQualifiedItemProcessorBase implements JSModuleElementsProcessor {

    @NotNull
    public List<JSType> getInnerAliases() {
      return myInnerAliases;
    }

    @NotNull private final List<JSType> myInnerAliases = new SmartList<>();
    @NotNull private final QualifiedItemProcessor<?> myDelegate;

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
      // Every type is recorded after the delegate has seen it; addInnerAliases later keeps only
      // the namespaces.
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
   * Passes on only the elements a module really exports. The name comes from the delegate when it
   * is a JSResolveProcessor; otherwise it is null, as in completion.
   */
  public static class ES6ExportedElementsProcessor extends JSResolveProcessorBase {

    @NotNull private final PsiScopeProcessor myDelegate;

    public ES6ExportedElementsProcessor(@NotNull PsiScopeProcessor delegateProcessor) {
      super(delegateProcessor instanceof JSResolveProcessor ? ((JSResolveProcessor)delegateProcessor).getName() : null);
      myDelegate = delegateProcessor;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      // Specifiers without a from clause are skipped. A re-export specifier is resolved, and each
      // valid target is forwarded; a false from the delegate stops the walk.
      if (element instanceof ES6ExportSpecifier) {
        ES6ImportExportDeclaration declaration = ((ES6ExportSpecifier)element).getDeclaration();
        if (declaration != null && declaration.getFromClause() == null) {
          return true;
        }
        final ResolveResult[] results = ((ES6ExportSpecifier)element).multiResolve(false);
        for (ResolveResult result : results) {
          if (!result.isValidResult()) continue;

          final PsiElement resultElement = result.getElement();
          if (resultElement != null && !myDelegate.execute(resultElement, state)) return false;
        }
      }
      else {
        // Exported elements are forwarded. Other elements are reported to a candidate processor
        // with a message key: a default-exported element gets the default-instead-of-named key,
        // and any other element the needs-to-be-exported key.
        if (ES6ImportHandler.isExported(element)) {
          return myDelegate.execute(element, state);
        }
        else {
          if (myDelegate instanceof JSCandidateResultProcessor) {
            String messageBundleKey = element instanceof JSPsiElementBase && ((JSPsiElementBase)element).isExportedWithDefault()
                                      ? "javascript.element.default.instead.named"
                                      : "javascript.element.need.to.be.exported";
            ((JSCandidateResultProcessor)myDelegate).executeCandidateResult(element, messageBundleKey);
          }
        }
      }

      // Non-exported elements never stop the walk.
      return true;
    }
  }
}
