/*
 * Resolves a dotted name such as A.B.C to PSI elements, such as modules, namespaces, enums, enum
 * members and declarations. Subclasses supply the candidates for the first component through
 * getTopLevelElements. Each later component is then looked up inside the previous step's results.
 * After every step, expandElements replaces import statements, ES6 import/export specifiers and
 * bindings, export assignments and global module export declarations by what they point to. An
 * `export =` whose initializer is a name is resolved by a fresh resolver from
 * createNestedResolver, with the assignment as its context.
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
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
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

/**
 * This class is designed to resolve qualified names (like A.B.C) in the given context
 */
public abstract class JSQualifiedNameResolver {

  /**
   * Passed as the `place` argument when getLocalElements walks a module's declarations, so the
   * lookup sees the module from where resolution started.
   */
  @NotNull
  protected final PsiElement myContext;

  /**
   * @param context original resolving context
   */
  public JSQualifiedNameResolver(@NotNull PsiElement context) {
    myContext = context;
  }

  /**
   * Called only by processAssignExpression, with the export assignment as context, so the exported
   * name is looked up from the exporting file rather than from myContext.
   */
  protected abstract @NotNull JSQualifiedNameResolver createNestedResolver(@NotNull PsiElement context);

  /**
   * Trace for "A.B.C": components are [A, B, C]. A goes to getTopLevelElements with isQualifier
   * true. B is then searched inside A's results with isQualifier true, and C inside B's results
   * with isQualifier false. A single name "A" returns its expanded top-level results with
   * isQualifier false.
   */
  public final @NotNull Collection<@NotNull PsiElement> resolveQualifiedName(@NotNull String qName) {
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedName(qName);
    List<String> components = qualifiedName.toComponents();
    if (components.isEmpty()) return ContainerUtil.emptyList();

    String topLevelName = ContainerUtil.getFirstItem(components);
    // Guards against a first component that is null even when the list is non-empty.
    if (topLevelName == null) return ContainerUtil.emptyList();
    boolean isUnqualifiedName = components.size() == 1;
    Set<PsiElement> topLevelElements = resolveTopLevelElements(topLevelName, !isUnqualifiedName);
    if (isUnqualifiedName) return topLevelElements;

    Set<PsiElement> elements = topLevelElements;
    List<String> localReferences = components.subList(1, components.size());
    for (int i = 0; i < localReferences.size(); i++) {
      ProgressManager.checkCanceled();
      String s = localReferences.get(i);
      // Only the last component is not a qualifier. This flag later decides whether export-default
      // children and `export *` re-exports are considered.
      boolean isQualifier = localReferences.size() - 1 != i;
      elements = resolveLocalElements(s, elements, isQualifier);
      // Stops early because no later component can be found inside an empty scope set.
      if (elements.isEmpty()) return ContainerUtil.emptyList();
    }
    return elements;
  }

  private @NotNull Set<@NotNull PsiElement> resolveTopLevelElements(String topLevelName, boolean isQualifier) {
    Collection<PsiElement> topLevelElements = getTopLevelElements(topLevelName, isQualifier);
    return expandElements(topLevelElements);
  }

  /**
   * @param topLevelName for C in A.B.C reference, name of the first component  (e.g. A) in this case
   * @param isQualifier  whether this element is a qualifier: e.g. in A.B.C the qualifiers are A and B
   */
  protected abstract @NotNull Collection<@NotNull PsiElement> getTopLevelElements(@NotNull String topLevelName, boolean isQualifier);

  /**
   * When overridden to return true, expandElements keeps only named type definitions and type
   * containers. getLocalElements also passes the flag to its declarations processor.
   */
  protected boolean isStrictTypeContext() {
    return false;
  }

  /**
   * @param isQualifier whether this element is a qualifier: e.g. of the local components B and C in A.B.C only B is a qualifier
   */
  private @NotNull Set<@NotNull PsiElement> resolveLocalElements(@NotNull String name,
                                                                 @NotNull Collection<@NotNull PsiElement> scopes,
                                                                 boolean isQualifier) {
    // A set, so a member reached through several scopes (for example a namespace merged across
    // declarations) is reported once.
    Set<PsiElement> resolveResults = ContainerUtil.newTroveSet();
    for (PsiElement scope : scopes) {
      // A result that is not a top-level container or enum contributes nothing. For example, if A
      // resolved to a plain variable, A.B yields no elements from it.
      if (!isAcceptableScope(scope)) continue;
      Collection<? extends PsiElement> localElements = getLocalElements(name, scope, isQualifier);
      resolveResults.addAll(localElements);
    }

    return expandElements(resolveResults);
  }

  private static boolean isAcceptableScope(@NotNull PsiElement scope) {
    return TypeScriptPsiUtil.isTopLevelContainer(scope) || scope instanceof TypeScriptEnum;
  }

  /**
   * distinct() avoids expanding the same raw element twice. The strict-type filter runs after
   * expansion, so an import is judged by its target, not by the import node itself.
   */
  protected final @NotNull Set<@NotNull PsiElement> expandElements(@NotNull Collection<@NotNull PsiElement> rawTopLevelElements) {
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
   * An import statement with an external module reference always returns the processed modules,
   * even when empty. An internal reference that resolves to nothing falls through and returns the
   * statement itself, as does any element that is not an import or a global module export.
   */
  protected final @NotNull Collection<@NotNull PsiElement> expandElement(@NotNull PsiElement el) {
    ProgressManager.checkCanceled();
    if (el instanceof TypeScriptImportStatement) {
      TypeScriptExternalModuleReference externalModuleReference = ((TypeScriptImportStatement)el).getExternalModuleReference();
      TypeScriptEntityName internalModuleReference = ((TypeScriptImportStatement)el).getInternalModuleReference();
      if (externalModuleReference != null) {
        Collection<PsiElement> resolveResults = externalModuleReference.multiResolve();
        return processExternalModules(resolveResults);
      }
      else if (internalModuleReference != null) {
        Collection<PsiElement> rawElements = JSResolveResult.toElements(internalModuleReference.multiResolve(false));
        // Starts a fresh visited set, so cycles among chained imports are cut within this
        // expansion.
        Collection<PsiElement> elements = processWithResolveImportReferences(rawElements, ContainerUtil.newHashSet());
        if (!elements.isEmpty()) return elements;
      }
    }
    else if (isImport(el)) {
      Collection<PsiElement> resolvedImports = resolveImport(el, ContainerUtil.newHashSet());
      if (!resolvedImports.isEmpty()) return resolvedImports;
    }
    else if (el instanceof TypeScriptGlobalModuleExportDeclaration) {
      return processExternalModules(((TypeScriptGlobalModuleExportDeclaration)el).getModules());
    }
    return Collections.singletonList(el);
  }

  /**
   * Elements that are imports are replaced by their resolved targets; all others pass through
   * unchanged. The same visited set is threaded into every resolveImport call; null disables the
   * cycle check.
   */
  private @NotNull Collection<@NotNull PsiElement> processWithResolveImportReferences(@NotNull Collection<? extends PsiElement> elements,
                                                                                     @Nullable Set<PsiElement> visited) {
    if (elements.isEmpty()) return ContainerUtil.emptyList();
    List<@NotNull PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement el: elements) {
      if (isImport(el)) {
        result.addAll(resolveImport(el, visited));
      }
      else {
        result.add(el);
      }
    }
    return result;
  }

  /**
   * JSExportAssignment counts as an import here because resolving it forwards to whatever it
   * exports.
   */
  private static boolean isImport(@Nullable PsiElement el) {
    return el instanceof ES6ImportExportSpecifier ||
           el instanceof ES6ImportedBinding ||
           el instanceof TypeScriptImportStatement ||
           el instanceof ES6ImportExportSpecifierAlias ||
           el instanceof JSExportAssignment;
  }

  /**
   * A top-level container that has a TypeScript export assignment is replaced by what that
   * assignment exports. Other modules, and containers without such an assignment, are returned as
   * they are.
   */
  private @NotNull Collection<@NotNull PsiElement> processExternalModules(@NotNull Collection<@NotNull PsiElement> modules) {
    if (modules.isEmpty()) return ContainerUtil.emptyList();
    List<@NotNull PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement module: modules) {
      if (TypeScriptPsiUtil.isTopLevelContainer(module)) {
        TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(module);
        if (assignment != null) {
          result.addAll(processAssignExpression(assignment));
          continue;
        }
      }
      result.add(module);
    }
    return result;
  }

  /**
   * When the assignment names its initializer (for example `export = Foo.Bar`), the name is
   * resolved as a full qualified name in a nested resolver and any imports found are chased.
   * Otherwise the stub element, or the parsed expression when there is no stub, is inspected. Only
   * a class or a reference expression produces results.
   */
  private @NotNull Collection<@NotNull PsiElement> processAssignExpression(@NotNull JSExportAssignment assignment) {
    String referenceName = assignment.getInitializerReference();
    if (referenceName != null) {
      JSQualifiedNameResolver resolver = createNestedResolver(assignment);
      return processWithResolveImportReferences(resolver.resolveQualifiedName(referenceName), ContainerUtil.newHashSet());
    }
    JSElement stubElement = assignment.getStubSafeElement();
    JSElement exportedElement = stubElement == null ? assignment.getExpression() : stubElement;
    if (exportedElement instanceof JSClass) return Collections.singletonList(exportedElement);
    if (exportedElement instanceof JSReferenceExpression) {
      // Passes a null visited set, so imports reached from this reference are followed without the
      // cycle check.
      return processWithResolveImportReferences(JSResolveResult.toElements(((JSReferenceExpression)exportedElement).multiResolve(false)), null);
    }
    return ContainerUtil.emptyList();
  }

  /**
   * visited.add returns false for an element already seen. This makes a repeat return empty and
   * breaks loops such as two modules re-exporting each other. An alias whose specifier cannot be
   * found, and any unhandled type, resolves to the element itself.
   */
  protected final @NotNull Collection<@NotNull PsiElement> resolveImport(@NotNull PsiElement element, @Nullable Set<PsiElement> visited) {
    if (visited != null) {
      if (!visited.add(element)) return ContainerUtil.emptyList();
    }
    if (element instanceof TypeScriptImportStatement) {
      TypeScriptImportStatement importStatement = (TypeScriptImportStatement)element;
      return processWithResolveImportReferences(importStatement.findReferencedElements(), visited);
    }
    else if (element instanceof ES6ImportExportSpecifier) {
      ES6ImportExportSpecifier specifier = (ES6ImportExportSpecifier)element;
      // resolveOverAliases yields the specifier's final targets. Those that are still imports are
      // chased further with the same visited set.
      return processWithResolveImportReferences(JSResolveResult.toElements(specifier.resolveOverAliases()), visited);
    }
    else if (element instanceof ES6ImportedBinding) {
      ES6ImportedBinding bindingElement = (ES6ImportedBinding)element;
      return processWithResolveImportReferences(bindingElement.findReferencedElements(), visited);
    }
    else if (element instanceof ES6ImportExportSpecifierAlias) {
      ES6ImportExportSpecifier specifier = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();
      if (specifier != null) {
        return processWithResolveImportReferences(JSResolveResult.toElements(specifier.resolveOverAliases()), visited);
      }
    }
    else if (element instanceof JSExportAssignment) {
      return processAssignExpression((JSExportAssignment)element);
    }
    return Collections.singletonList(element);
  }

  /**
   * @return members for fully qualified reference
   * @param isQualifier whether this element is a qualifier: e.g. of the local components B and C in A.B.C only B is a qualifier
   */
  protected @NotNull Collection<? extends PsiElement> getLocalElements(@NotNull String name, @NotNull PsiElement scopeElement, boolean isQualifier) {
    // For an enum, only its fields are searched. The first field whose name equals `name` is
    // returned alone.
    if (scopeElement instanceof TypeScriptEnum) {
      for (JSField member : ((TypeScriptEnum)scopeElement).getFields()) {
        if (name.equals(member.getName())) return Collections.singleton(member);
      }
      return ContainerUtil.emptyList();
    }
    // Any other scope is searched through its export scope. No export scope means nothing can be
    // found.
    PsiElement module = ES6PsiUtil.getNonStrictExportScope(scopeElement);
    if (module == null) return ContainerUtil.emptyList();

    TypeScriptModuleDeclarationsProcessor processor = new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), true);
    // exportedElements is !isQualifier. For the last component, export-default children are
    // skipped and `export *` re-exports are followed. For a qualifier, ES6 export specifiers are
    // skipped and re-exports are not followed.
    processES6DeclarationsInScope((JSElement)module, processor, myContext, !isQualifier);
    return processor.getResults();
  }

  /**
   * Returns false once the processor has asked to stop. The filtering wrapper still returns true
   * to the tree walk, so every declaration in the scope is visited regardless.
   */
  public static boolean processES6DeclarationsInScope(@NotNull JSElement scope,
                                                      @NotNull PsiScopeProcessor processor,
                                                      @NotNull PsiElement place,
                                                      boolean exportedElements) {
    // Maps a completion-time copy back to its original element, so declarations come from the real
    // file.
    scope = (JSElement)CompletionUtilCoreImpl.getOriginalElement(scope);
    // Nothing to process, which counts as not stopped.
    if (scope == null) return true;
    Ref<Boolean> result = Ref.create(true);
    JSResolveProcessorBase delegatingProcessor = new JSResolveProcessorBase(processor) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (exportedElements && element instanceof JSPsiElementBase) {
          PsiElement parent = element.getParent();
          if (parent instanceof ES6ExportDefaultAssignment) return true;
        }

        if (!exportedElements && element instanceof ES6ExportSpecifier) {
          return true;
        }

        // The AND keeps the flag false once any call returned false, while the processor still
        // sees later elements.
        result.set(processor.execute(element, state) && result.get());
        return true;
      }
    };
    JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, delegatingProcessor, false);

    // A stop request seen in the direct declarations skips the `export *` pass.
    if (!result.get()) return false;

    // Reuses the processor if it already handles module elements; otherwise wraps it, so
    // re-exported declarations reach the same processor.
    JSModuleElementsProcessor moduleElementsProcessor = processor instanceof JSModuleElementsResolveProcessor
                                 ? (JSModuleElementsResolveProcessor)processor
                                 : new JSModuleElementsResolveProcessor(processor);

    // For a qualifier walk this returns true without visiting re-exports. Otherwise the result of
    // processing `export *` declarations decides.
    return !exportedElements || ES6PsiUtil.processExportAllDeclarations(scope, moduleElementsProcessor, null);
  }
}
