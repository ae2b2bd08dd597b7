/*
 * Resolves a dotted JavaScript or TypeScript name to PSI elements: the first component comes from
 * the subclass's top-level lookup, and each later component is looked up as a member of every
 * element found for the component before it. After each lookup, elements are expanded: TypeScript
 * import statements, ES6 import bindings, specifiers and aliases, global module export
 * declarations and `export =` assignments are followed to their targets, and variables may be
 * replaced by their meaningful element. Member lookup depends on the scope: enum fields, ES6
 * export scopes through a module declarations processor, or the dialect's qualified item processor
 * when object scopes are accepted. Cycles are cut by RecursionManager per expanded element and by
 * visited sets along import chains.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.ecmascript6.resolve.JSModuleElementsProcessor;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptModuleDeclarationsProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.processors.JSModuleElementsResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSQualifiedNameResolver {
  /**
   * Anchor of the resolution: resolveImportedModuleType uses its containing file to find external
   * modules and passes it to the module candidate and augmentation lookups.
   */
  @NotNull
  protected final PsiElement myContext;
  /**
   * When true, variables expand to their meaningful element and scopes that are neither enums nor
   * export scopes are searched through processDeclarationsForScope; when false such scopes yield
   * nothing.
   */
  protected final boolean myAcceptableObjectScope;

  public JSQualifiedNameResolver(@NotNull PsiElement context, boolean acceptableObjectScope) {
    myContext = context;
    myAcceptableObjectScope = acceptableObjectScope;
  }

  /**
   * Called by processAssignExpression to resolve an `export =` initializer's text from the
   * assignment's own position.
   */
  @NotNull
  protected abstract JSQualifiedNameResolver createNestedResolver(@NotNull PsiElement newContext);

  /**
   * For "a.b.c", the components are [a, b, c]: "a" is looked up with isQualifier true, then "b"
   * with true and "c" with false, each time inside the previous step's elements. A single name
   * such as "a" is looked up with isQualifier false and goes straight to postProcessResults.
   */
  @NotNull
  public final Collection<PsiElement> resolveQualifiedName(@NotNull String qName) {
    final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(qName);
    final List<String> components = name.toComponents();
    // A name with no components resolves to nothing.
    if (components.isEmpty()) return ContainerUtil.emptyList();

    final String topLevelName = ContainerUtil.getFirstItem(components);
    if (topLevelName == null) return ContainerUtil.emptyList();

    final boolean isUnqualifiedName = components.size() == 1;
    final Set<PsiElement> topLevelElements = getExpandedTopLevelElements(topLevelName, !isUnqualifiedName);
    if (isUnqualifiedName) return postProcessResults(topLevelElements);

    Set<PsiElement> lastElements = topLevelElements;
    final List<String> localReferences = components.subList(1, components.size());
    for (int i = 0; i < localReferences.size(); i++) {
      // Lets a long chain be aborted between steps.
      ProgressManager.checkCanceled();
      final String currentName = localReferences.get(i);
      // Only the last component is a non-qualifier, which decides whether exported declarations
      // are included in ES6 scopes.
      final boolean isQualifier = localReferences.size() - 1 != i;
      lastElements = getExpandedLocalElements(currentName, lastElements, isQualifier);
      // Once a component finds nothing, the later components cannot match, so resolution stops
      // here.
      if (lastElements.isEmpty()) {
        return ContainerUtil.emptyList();
      }
    }
    return postProcessResults(lastElements);
  }

  /**
   * Hook applied only to the final set; the default returns it unchanged.
   */
  @NotNull
  public Collection<PsiElement> postProcessResults(final @NotNull Collection<PsiElement> elements) {
    return elements;
  }

  @NotNull
  private Set<PsiElement> getExpandedTopLevelElements(final String topLevelName, boolean isQualifier) {
    return expandElements(getTopLevelElements(topLevelName, isQualifier));
  }

  /**
   * Supplies the raw candidates for the first component; isQualifier is true when more components
   * follow.
   */
  @NotNull
  public abstract Collection<PsiElement> getTopLevelElements(@NotNull final String topLevelName, boolean isQualifier);

  /**
   * When true, expandElements keeps only named type definitions and type container definitions,
   * and ES6 scope lookup runs its processor in strict mode.
   */
  protected boolean isStrictTypeContext() {
    return false;
  }

  @NotNull
  public final Set<PsiElement> getExpandedLocalElements(@NotNull String name, @NotNull Collection<? extends PsiElement> scopes, boolean isQualifier) {
    return expandElements(getLocalElements(name, scopes, isQualifier));
  }

  /**
   * Merges the matches from every scope into one set, so an element reachable from several scopes
   * appears once.
   */
  @NotNull
  public final Set<PsiElement> getLocalElements(@NotNull String name, @NotNull Collection<?extends PsiElement> scopes, boolean isQualifier) {
    final Set<PsiElement> elements = ContainerUtil.newTroveSet();
    for (PsiElement element : scopes) {
      final Collection<? extends PsiElement> localElements = getLocalElements(name, element, isQualifier);
      elements.addAll(localElements);
    }

    return elements;
  }

  /**
   * distinct() keeps each raw element from being expanded twice. The type filter runs after
   * expansion, so an import survives when its target is a type.
   */
  @NotNull
  public final Set<PsiElement> expandElements(@NotNull Collection<? extends PsiElement> rawTopLevelElements) {
    return rawTopLevelElements.stream()
      .distinct()
      .map(this::expandElement)
      .flatMap(Collection::stream)
      .filter(el -> !isStrictTypeContext() || isStrictTypeContextElement(el))
      .collect(Collectors.toSet());
  }

  private static boolean isStrictTypeContextElement(@NotNull PsiElement el) {
    return TypeScriptPsiUtil.isNamedTypeContainerDefinition(el) || TypeScriptPsiUtil.isNamedTypeDefinition(el);
  }

  /**
   * RecursionManager keys on the element; re-entering the expansion of an element already on the
   * stack yields null, which becomes an empty list. Every case that produces nothing useful falls
   * through to the element itself.
   */
  @NotNull
  public final Collection<PsiElement> expandElement(@NotNull PsiElement element) {
    ProgressManager.checkCanceled();

    Collection<PsiElement> results = RecursionManager.doPreventingRecursion(element, false, () -> {
      if (element instanceof TypeScriptImportStatement) {
        final TypeScriptExternalModuleReference moduleReference = ((TypeScriptImportStatement)element).getExternalModuleReference();
        final TypeScriptEntityName importElement = ((TypeScriptImportStatement)element).getInternalModuleReference();

        // An external module reference takes precedence over an internal entity name.
        if (moduleReference != null) {
          Collection<PsiElement> resolveResults = moduleReference.multiResolve();
          return processExternalModules(resolveResults);
        }
        else if (importElement != null) {
          final Collection<PsiElement> rawElements = JSResolveResult.toElements(importElement.multiResolve(false));
          // A fresh visited set per expansion lets the import chain stop at cycles.
          final Collection<PsiElement> elements = processWithResolveImportReferences(rawElements, ContainerUtil.newHashSet());
          // When the internal reference resolves to nothing, the import statement itself is
          // returned.
          if (!elements.isEmpty()) {
            return elements;
          }
        }
      }
      else if (isImport(element)) {
        final Collection<PsiElement> resolvedImports = resolveImport(element, ContainerUtil.newHashSet());
        if (!resolvedImports.isEmpty()) {
          return resolvedImports;
        }
      }
      else if (element instanceof TypeScriptGlobalModuleExportDeclaration) {
        return processExternalModules(((TypeScriptGlobalModuleExportDeclaration)element).getModules());
      }
      else if (myAcceptableObjectScope && element instanceof JSVariable) {
        return Collections.singletonList(JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element));
      }

      // Any other element, or an import that resolved to nothing, is kept as it is.
      return Collections.singletonList(element);
    });

    // Null means the recursion guard blocked the computation.
    return results == null ? ContainerUtil.emptyList() : results;
  }

  /**
   * Follows one level of imports: each import goes through resolveImport, which calls back here,
   * while other elements pass through. The shared visited set lets a cyclic chain end with an
   * empty result; a null set disables that check.
   */
  @NotNull
  private Collection<PsiElement> processWithResolveImportReferences(@NotNull Collection<? extends PsiElement> elements,
                                                                    @Nullable Set<PsiElement> visited) {
    if (elements.isEmpty()) {
      return ContainerUtil.emptyList();
    }
    final List<PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement importResolveElement : elements) {
      if (isImport(importResolveElement)) {
        final Collection<PsiElement> resolved = resolveImport(importResolveElement, visited);
        result.addAll(resolved);
      }
      else {
        result.add(importResolveElement);
      }
    }

    return result;
  }

  /**
   * The element kinds that resolveImport knows how to follow.
   */
  private static boolean isImport(@Nullable PsiElement element) {
    return element instanceof ES6ImportExportSpecifier
           || element instanceof ES6ImportedBinding
           || element instanceof TypeScriptImportStatement
           || element instanceof ES6ImportExportSpecifierAlias
           || element instanceof JSExportAssignment;
  }

  /**
   * A top-level container that has an `export =` assignment is replaced by whatever that
   * assignment resolves to, which may be nothing. Every other module is kept as it is.
   */
  @NotNull
  private Collection<PsiElement> processExternalModules(@NotNull Collection<PsiElement> modules) {
    if (modules.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    List<PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement element : modules) {
      if (TypeScriptPsiUtil.isTopLevelContainer(element)) {
        @Nullable
        final TypeScriptExportAssignment assignStatement = TypeScriptPsiUtil.findExportAssignment(element);
        if (assignStatement != null) {
          result.addAll(processAssignExpression(assignStatement));
          continue;
        }
      }

      result.add(element);
    }

    return result;
  }

  /**
   * Prefers the initializer's reference text, resolved by a nested resolver anchored at the
   * assignment. Otherwise it uses the stub-safe element or, failing that, the expression. A class
   * is returned directly, a reference expression is multi-resolved with its imports followed, and
   * anything else gives nothing.
   */
  @NotNull
  private Collection<PsiElement> processAssignExpression(@NotNull JSExportAssignment assignment) {
    final String initializeText = assignment.getInitializerReference();
    if (initializeText != null) {
      final JSQualifiedNameResolver resolver = createNestedResolver(assignment);
      return processWithResolveImportReferences(resolver.resolveQualifiedName(initializeText), ContainerUtil.newHashSet());
    }

    final JSElement stubSafeElement = assignment.getStubSafeElement();
    @Nullable final JSElement initializer = stubSafeElement == null ? assignment.getExpression() : stubSafeElement;

    if (initializer instanceof JSClass) {
      return Collections.singletonList(initializer);
    }
    else if (initializer instanceof JSReferenceExpression) {
      final Collection<PsiElement> rawResults = JSResolveResult.toElements(((JSReferenceExpression)initializer).multiResolve(false));
      // No visited set is passed here, so resolveImport applies no cycle check on this path.
      return processWithResolveImportReferences(rawResults, null);
    }

    return ContainerUtil.emptyList();
  }

  @NotNull
  protected final Collection<PsiElement> resolveImport(@NotNull PsiElement element, @Nullable Set<PsiElement> visited) {
    // Set.add returns false for an element already seen in this chain, which ends mutual
    // re-exports with an empty result.
    if (visited != null && !visited.add(element)) return ContainerUtil.emptyList();

    if (element instanceof TypeScriptImportStatement) {
      return processWithResolveImportReferences(((TypeScriptImportStatement)element).findReferencedElements(), visited);
    }
    else if (element instanceof ES6ImportExportSpecifier) {
      return processWithResolveImportReferences(JSResolveResult.toElements(((ES6ImportExportSpecifier)element).resolveOverAliases()), visited);
    }
    else if (element instanceof ES6ImportedBinding) {
      return processWithResolveImportReferences(((ES6ImportedBinding)element).findReferencedElements(), visited);
    }
    else if (element instanceof ES6ImportExportSpecifierAlias) {
      @Nullable
      final ES6ImportExportSpecifier specifier = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();
      // An alias whose specifier cannot be found falls through and is returned itself.
      if (specifier != null) {
        return processWithResolveImportReferences(JSResolveResult.toElements(specifier.resolveOverAliases()), visited);
      }
    }
    else if (element instanceof JSExportAssignment) {
      return processAssignExpression((JSExportAssignment)element);
    }

    // Elements of other kinds, including an unmatched alias, resolve to themselves.
    return Collections.singletonList(element);
  }

  /**
   * Looks up one name inside a single scope element, choosing the strategy by the scope's kind.
   */
  @NotNull
  protected final Collection<? extends PsiElement> getLocalElements(
    @NotNull String name,
    @NotNull PsiElement scopeElement,
    boolean isQualifier) {
    if (scopeElement instanceof TypeScriptEnum) {
      // Returns only the first enum field whose name matches, so the result holds at most one
      // field.
      for (var field : ((TypeScriptEnum)scopeElement).getFields()) {
        if (name.equals(field.getName())) return Collections.singleton(field);
      }
      return ContainerUtil.emptyList();
    }
    else if (ES6PsiUtil.isExportScope(scopeElement)) {
      TypeScriptModuleDeclarationsProcessor processor = new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), true);
      // For a qualifier, export specifiers and export-all declarations are skipped; only the last
      // component sees exported elements.
      final boolean includeExportedElements = !isQualifier;
      processES6DeclarationsInScope((JSElement)scopeElement, processor, includeExportedElements);
      return processor.getResults();
    }
    else if (myAcceptableObjectScope) {
      // Statics are searched as well, since a qualified name can reach static members.
      final ResolveResult[] declarations = processDeclarationsForScope(name, scopeElement, true);
      return JSResolveResult.toElements(declarations);
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Collects the declarations named `name` by walking the scope's own declarations with the
   * dialect's qualified item processor, in local-resolve mode and with the given statics setting.
   */
  @NotNull
  public static ResolveResult[] processDeclarationsForScope(@NotNull String name, @NotNull PsiElement scopeElement, boolean statics) {
    ResolveResultSink sink = new ResolveResultSink(scopeElement, name, true);
    final QualifiedItemProcessor<ResolveResultSink> processor =
      JSDialectSpecificHandlersFactory.forElement(scopeElement).createQualifiedItemProcessor(sink, scopeElement);
    processor.getAccessibilityProcessingHandler().setProcessStatics(statics);
    processor.setLocalResolve(true);

    // The scope serves as both the last parent and the place of the walk.
    scopeElement.processDeclarations(processor, ResolveState.initial(), scopeElement, scopeElement);
    final ResolveResult[] results = sink.getResultsAsResolveResults();
    return results;
  }

  /**
   * @param scope            Parent top level element (class, module, file)
   * @param processor        receives the declarations found in the scope
   * @param exportedElements If true, export declarations will be processed
   */
  public static boolean processES6DeclarationsInScope(@NotNull JSElement scope,
                                                      @NotNull PsiScopeProcessor processor,
                                                      boolean exportedElements) {
    // Maps the scope to its original element; if there is none, nothing is processed and true is
    // returned.
    scope = CompletionUtilCoreImpl.getOriginalElement(scope);
    if (scope == null) return true;

    // Records whether the wrapped processor asked to stop. The delegate always returns true, so
    // the whole scope is walked, and false is only reported once the walk ends.
    final Ref<Boolean> result = Ref.create(true);
    final JSResolveProcessorBase processorDelegate = new JSResolveProcessorBase(processor) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (exportedElements && element instanceof JSPsiElementBase && element.getParent() instanceof ES6ExportDefaultAssignment) {
          return true; // skip declarations nested in an export default assignment
        }
        // Without exported elements, export specifiers are ignored.
        if (!exportedElements && element instanceof ES6ExportSpecifier) {
          return true;
        }
        // execute is called before reading the flag, so the processor still sees later elements
        // after it has returned false.
        result.set(processor.execute(element, state) && result.get());
        return true;
      }
    };

    JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, processorDelegate, false);
    // A processor that asked to stop skips the export-all pass.
    if (!result.get()) return false;

    // Reuses the processor when it already handles module elements; otherwise it is wrapped.
    final JSModuleElementsProcessor elementsProcessor = processor instanceof JSModuleElementsResolveProcessor
                                                        ? (JSModuleElementsProcessor)processor
                                                        : new JSModuleElementsResolveProcessor(processor);

    // Export-all declarations are only followed when exported elements are requested.
    return !exportedElements || ES6PsiUtil.processExportAllDeclarations(scope, elementsProcessor, null);
  }

  /**
   * Handles names of the form import("path"): the text between "import(" and the final ")" is
   * unquoted and unescaped, then looked up as an external module from the context's file. Only
   * valid elements are kept; when none remain, the highest-priority module candidates are used
   * instead. The modules are then merged with their augmentations. Returns null for names of any
   * other form, which is distinct from an empty result.
   */
  @Nullable
  protected Collection<PsiElement> resolveImportedModuleType(@NotNull String name) {
    if (name.startsWith(IMPORT_START) && name.endsWith(")")) {
      final String importedFile =
        JSStringUtil.unquoteAndUnescapeString(name.substring(IMPORT_START.length(), name.length() - 1));
      final ResolveResult[] importedModules = TypeScriptUtil.findExternalModule(myContext.getContainingFile(), importedFile);

      final List<PsiElement> modules = ContainerUtil.newArrayListWithCapacity(importedModules.length);
      for (ResolveResult importedModule : importedModules) {
        final PsiElement element = importedModule.getElement();
        if (element != null && element.isValid()) {
          modules.add(element);
        }
      }

      // Falls back to candidate modules only when the direct lookup produced no valid element.
      if (modules.size() == 0) {
        final Collection<PsiElement> moduleCandidates = JSFileReferencesUtil.getMostPriorityModules(myContext, importedFile, false);
        modules.addAll(moduleCandidates);
      }

      return JSFileReferencesUtil.mergeWithAugmentations(myContext, modules);
    }

    return null;
  }

  /**
   * Prefix that marks a name as an inline module import type.
   */
  private static final String IMPORT_START = "import(";
}
