/*
 * Resolves a dotted qualified name to PSI elements in JavaScript and TypeScript code. A subclass
 * finds the candidates for the first component. Each later component is then looked up inside the
 * previous level's hits, and the search stops early when a level comes back empty. The hits at
 * each level are expanded through imports, module references and export assignments to the
 * elements they point to. Cycles are cut by RecursionManager and by per-chain visited sets. Export
 * assignments that name another qualified name start a fresh resolution through a nested resolver
 * that the subclass supplies.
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
import com.intellij.lang.ecmascript6.resolve.JSModuleElementsProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptModuleDeclarationsProcessor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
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
   * Kept for subclasses; none of the resolution logic here reads it.
   */
  @NotNull protected final PsiElement myContext;

  public JSQualifiedNameResolver(@NotNull PsiElement context) {
    this.myContext = context;
  }

  /**
   * Called by processAssignExpression with the export assignment as context, so the initializer's
   * name is resolved from the assignment's own position.
   */
  @NotNull
  protected abstract JSQualifiedNameResolver createNestedResolver(@NotNull PsiElement context);

  @NotNull
  public final Collection<PsiElement> resolveQualifiedName(@NotNull String qName) {
    final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(qName);
    final List<String> parts = name.toComponents();
    if (parts.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    String firstPart = ContainerUtil.getFirstItem(parts);
    if (firstPart == null) {
      return ContainerUtil.emptyList();
    }
    // A single-component name skips the local lookups and returns the expanded top-level hits
    // directly.
    boolean unqualifiedName = parts.size() == 1;
    
    Set<PsiElement> elements = resolveTopLevelElements(firstPart, !unqualifiedName);
    if (unqualifiedName) {
      return elements;
    }

    Set<PsiElement> previousLevelElements = elements;
    List<String> refs = parts.subList(1, parts.size());
    for (int i = 0; i < refs.size(); i++) {
      ProgressManager.checkCanceled();
      String referenceName = refs.get(i);
      // True for every component except the last one.
      boolean isQualifier = (((refs.size() - 1) != i));
      previousLevelElements = resolveLocalElements(referenceName, previousLevelElements, isQualifier);
      // Once a level finds nothing, deeper components cannot match, so an empty result is returned
      // right away.
      if (previousLevelElements.isEmpty()) {
        return ContainerUtil.emptyList();
      }
    }
    return previousLevelElements;
  }

  @NotNull
  private Set<PsiElement> resolveTopLevelElements(String name, boolean isQualifier) {
    return expandElements(getTopLevelElements(name, isQualifier));
  }

  /**
   * Returns raw candidates; resolveTopLevelElements expands them before they are used.
   */
  @NotNull
  protected abstract Collection<PsiElement> getTopLevelElements(@NotNull String name, boolean isQualifier);

  /**
   * When true, expandElements keeps only named type or type-container definitions, and
   * getLocalElements passes the flag to its declarations processor.
   */
  protected boolean isStrictTypeContext() {
    return false;
  }

  @NotNull
  private Set<PsiElement> resolveLocalElements(@NotNull String name, @NotNull Collection<PsiElement> elements, boolean isQualifier) {
    // A set, so an element reached from several scopes is kept once.
    Set<PsiElement> results = ContainerUtil.newTroveSet();
    for (PsiElement elem : elements) {
      // Only top-level containers and enums are searched for members; other hits add nothing at
      // this level.
      if (!isAcceptableScope(elem)) continue;

      Collection<? extends PsiElement> localElements = getLocalElements(name, elem, isQualifier);
      results.addAll(localElements);
    }
    return expandElements(results);
  }

  private static boolean isAcceptableScope(@NotNull PsiElement elem) {
    return TypeScriptPsiUtil.isTopLevelContainer(elem) || elem instanceof TypeScriptEnum;
  }
  
  @NotNull
  protected final Set<PsiElement> expandElements(@NotNull Collection<PsiElement> topLevelElements) {
    // distinct() avoids expanding the same element twice. The strict-type filter runs after
    // expansion, so an import is judged by what it resolves to rather than by the import node
    // itself.
    return topLevelElements.stream()
      .distinct()
      .map(this::expandElement)
      .flatMap(Collection::stream)
      .filter(el -> !isStrictTypeContext() || isStrictTypeContextElement(el))
      .collect(Collectors.toSet());
  }

  private static boolean isStrictTypeContextElement(@NotNull PsiElement el) {
    return TypeScriptPsiUtil.isNamedTypeContainerDefinition(el) || TypeScriptPsiUtil.isNamedTypeDefinition(el);
  }

  @NotNull
  protected final Collection<PsiElement> expandElement(@NotNull final PsiElement element) {
    ProgressManager.checkCanceled();
    // doPreventingRecursion returns null if this element is already being expanded higher up the
    // stack; that null becomes an empty list below.
    Collection<PsiElement> results = RecursionManager.doPreventingRecursion(element, false, () -> {
      if (element instanceof TypeScriptImportStatement) {
        final TypeScriptExternalModuleReference externalModuleReference = ((TypeScriptImportStatement)element).getExternalModuleReference();
        final TypeScriptEntityName internalModuleReference = ((TypeScriptImportStatement)element).getInternalModuleReference();
        // An external module reference is checked before an internal one.
        if (externalModuleReference != null) {
          final Collection<PsiElement> resolveResults = externalModuleReference.multiResolve();
          return processExternalModules(resolveResults);
        } else if (internalModuleReference != null) {
          final Collection<PsiElement> rawElements = JSResolveResult.toElements(internalModuleReference.multiResolve(false));
          final Collection<PsiElement> elements = processWithResolveImportReferences(rawElements, ContainerUtil.newHashSet());
          // If the internal reference resolves to nothing, control falls through and the import
          // statement itself is returned.
          if (!elements.isEmpty()) {
            return elements;
          }
        }
      } else if (isImport(element)) {
        final Collection<PsiElement> resolvedImports = resolveImport(element, ContainerUtil.newHashSet());
        if (!resolvedImports.isEmpty()) {
          return resolvedImports;
        }
      } else if (element instanceof TypeScriptGlobalModuleExportDeclaration) {
        return processExternalModules(((TypeScriptGlobalModuleExportDeclaration)element).getModules());
      }
      // Non-import elements, and imports that resolved to nothing, are returned unchanged.
      return Collections.singletonList(element);
    });
    // A cut recursion yields an empty list, never null.
    return results == null ? ContainerUtil.emptyList() : results;
  }


  @NotNull
  private Collection<PsiElement> processWithResolveImportReferences(
    @NotNull Collection<? extends PsiElement> elements,
    @Nullable Set<PsiElement> visited
  ) {
    if (elements.isEmpty()) return ContainerUtil.emptyList();

    List<PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement importResolveElement : elements) {
      // Each import goes to resolveImport, which calls back into this method, so chains of imports
      // are followed to their end. A non-null visited set stops a chain from revisiting an
      // element; a null set performs no such check.
      if (isImport(importResolveElement)) {
        Collection<PsiElement> resolved = resolveImport(importResolveElement, visited);
        result.addAll(resolved);
      } else {
        result.add(importResolveElement);
      }
    }
    return result;
  }

  private static boolean isImport(@Nullable PsiElement element) {
    return element instanceof ES6ImportExportSpecifier
           || element instanceof ES6ImportedBinding
           || element instanceof TypeScriptImportStatement
           || element instanceof ES6ImportExportSpecifierAlias
           || element instanceof JSExportAssignment;
  }


  @NotNull
  private Collection<PsiElement> processExternalModules(@NotNull Collection<PsiElement> modules) {
    if (modules.isEmpty()) return ContainerUtil.emptyList();

    List<PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement element : modules) {
      // A module with an export assignment is replaced by what the assignment exports; other
      // modules are kept as they are.
      if (TypeScriptPsiUtil.isTopLevelContainer(element)) {
        TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(element);
        if(exportAssignment != null) {
          result.addAll(processAssignExpression(exportAssignment));
          continue;
        }
      }
      result.add(element);
    }
    return result;
  }

  @NotNull
  private Collection<PsiElement> processAssignExpression(@NotNull JSExportAssignment assignment) {
    // When the initializer is a name, it is resolved as a qualified name, and any imports among
    // the results are followed with a fresh visited set.
    String referenceName = assignment.getInitializerReference();
    if (referenceName != null) {
      JSQualifiedNameResolver resolver = createNestedResolver(assignment);
      return processWithResolveImportReferences(resolver.resolveQualifiedName(referenceName), ContainerUtil.newHashSet());
    }

    // Prefers the stub-based element and falls back to the expression only when no stub element is
    // available.
    JSElement element = assignment.getStubSafeElement();
    if(element == null) {
      element = assignment.getExpression();
    }
    // A class is the exported value itself. A reference is resolved, and a form that is neither
    // gives an empty list.
    if(element instanceof JSClass) {
      return Collections.singletonList(element);
    } else if(element instanceof JSReferenceExpression) {
      ResolveResult[] resolveResults = ((JSReferenceExpression)element).multiResolve(false);
      // Passing null means imports reached from here are not checked against a visited set.
      return processWithResolveImportReferences(JSResolveResult.toElements(resolveResults), null);
    }
    return ContainerUtil.emptyList();
  }


  @NotNull
  protected final Collection<PsiElement> resolveImport(@NotNull PsiElement element, @Nullable Set<PsiElement> visited) {
    // add() returns false for an element already seen in this chain, so a cycle of imports ends
    // with an empty result.
    if(visited != null && !visited.add(element)) return ContainerUtil.emptyList();

    if(element instanceof TypeScriptImportStatement) {
      return processWithResolveImportReferences(((TypeScriptImportStatement)element).findReferencedElements(), visited);
    } else if(element instanceof ES6ImportExportSpecifier) {
      return processWithResolveImportReferences(JSResolveResult.toElements(((ES6ImportExportSpecifier)element).resolveOverAliases()), visited);
    } else if(element instanceof ES6ImportedBinding) {
      return processWithResolveImportReferences(((ES6ImportedBinding)element).findReferencedElements(), visited);
    } else if(element instanceof ES6ImportExportSpecifierAlias) {
      ES6ImportExportSpecifier se = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();
      if(se != null) {
        return processWithResolveImportReferences(JSResolveResult.toElements(se.resolveOverAliases()), visited);
      }
    } else if(element instanceof JSExportAssignment) {
      return processAssignExpression((JSExportAssignment)element);
    }

    // Also reached by an alias whose specifier cannot be found; such an alias is returned as
    // itself.
    return Collections.singletonList(element);
  }

  @NotNull
  protected Collection<? extends PsiElement> getLocalElements(@NotNull String name, @NotNull PsiElement context, boolean isQualifier) {
    // Enum members are matched by field name, and the first field with that name is the only
    // result.
    if (context instanceof TypeScriptEnum) {
      for (JSField field : ((TypeScriptEnum)context).getFields()) {
        if (name.equals(field.getName())) {
          return Collections.singleton(field);
        }
      }
      return ContainerUtil.emptyList();
    }
    PsiElement scope = ES6PsiUtil.getNonStrictExportScope(context);
    // A context without an export scope contributes nothing.
    if (scope == null) return ContainerUtil.emptyList();

    TypeScriptModuleDeclarationsProcessor processor =
      new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), true);
    // Only the last component includes exported elements. For qualifiers the walk skips export
    // specifiers and does not follow export-all declarations.
    boolean includeExportedElements = !isQualifier;
    processES6DeclarationsInScope((JSElement)scope, processor, includeExportedElements);

    return processor.getResults();
  }

  public static boolean processES6DeclarationsInScope(@NotNull JSElement element,
                                                      @NotNull final PsiScopeProcessor processor,
                                                      final boolean exportedElements) {
    // Maps a completion copy back to the original element. If there is none, it returns true so
    // the caller goes on.
    element = (JSElement)CompletionUtilCoreImpl.getOriginalElement(element);
    if (element == null) return true;
    // Held in a Ref because the anonymous processor below has to update it.
    final Ref<Boolean> result = Ref.create(true);

    JSResolveProcessorBase delegatingProcessor = new JSResolveProcessorBase(processor) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // When exported elements are wanted, elements whose parent is a default export assignment
        // are skipped.
        if (exportedElements && element instanceof JSPsiElementBase && element.getParent() instanceof ES6ExportDefaultAssignment) {
          return true;
        }
        if (!exportedElements && element instanceof ES6ExportSpecifier) {
          return true;
        }
        // Always returns true, so the walk visits every declaration even after the wrapped
        // processor has returned false. That false is remembered. The processor runs before the &&
        // check, so it still sees later elements.
        result.set(processor.execute(element, state) && result.get());
        return true;
      }
    };
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(element, delegatingProcessor, false);

    // A processor that asked to stop is not handed the export-all declarations.
    if (!result.get()) {
      return false;
    }
    // Reuses the processor if it is already a module-elements processor; otherwise it is wrapped
    // in one.
    JSModuleElementsProcessor moduleElementsProcessor = processor instanceof JSModuleElementsResolveProcessor ? (JSModuleElementsProcessor)processor
                                                                                                              : new JSModuleElementsResolveProcessor(
                                                                                                                processor);
    // Export-all declarations are processed only when exported elements were requested; otherwise
    // the result is true.
    return !exportedElements || ES6PsiUtil.processExportAllDeclarations(element, moduleElementsProcessor, null);
  }
}
