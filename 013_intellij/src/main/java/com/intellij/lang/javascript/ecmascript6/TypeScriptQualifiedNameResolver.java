/*
 * Resolves the first segment of a TypeScript qualified name to PSI declarations, plugging into the
 * base qualified-name resolver through createNestedResolver, isStrictTypeContext and
 * getTopLevelElements. A lookup first tries classes declared locally around the context, found
 * through a per-file local class stub index. If there are none, it walks export scopes outward,
 * collecting declarations from a module-declarations processor. It also adds same-named elements
 * from the class resolver that pass the merge and access checks, plus module augmentations where
 * requested. A set of (name, context) pairs is shared by every nested resolver, and a pair already
 * present makes the lookup return empty, which stops recursive re-entry.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSQualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLocalClassIndex;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptQualifiedNameResolver extends JSQualifiedNameResolver {
  /**
   * Passed to every declarations processor this resolver creates and reported by
   * isStrictTypeContext.
   */
  private final boolean myIsTypeContext;
  /**
   * When true, addMergedAndGlobalElements also appends augmentations of any external modules found
   * among the results.
   */
  private final boolean myIncludeAugmentations;
  /**
   * Owned by the caller and handed unchanged to nested resolvers, so one set guards the whole
   * chain of lookups.
   */
  @NotNull private final Set<Pair<String, PsiElement>> myVisited;

  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context,
                                         boolean isTypeContext,
                                         boolean includeAugmentations,
                                         @NotNull Set<Pair<String, PsiElement>> visited) {
    super(context);
    myIsTypeContext = isTypeContext;
    myIncludeAugmentations = includeAugmentations;
    myVisited = visited;
  }

  /**
   * Reuses both flags and the same visited set, so a (name, context) pair seen by any resolver in
   * the chain is not resolved again by another.
   */
  @Override
  @NotNull
  protected TypeScriptQualifiedNameResolver createNestedResolver(@NotNull PsiElement newContext) {
    final TypeScriptQualifiedNameResolver nestedResolver =
      new TypeScriptQualifiedNameResolver(newContext, myIsTypeContext, myIncludeAugmentations, myVisited);
    return nestedResolver;
  }

  @Override
  protected boolean isStrictTypeContext() {
    return myIsTypeContext;
  }

  @Override
  @NotNull
  protected Collection<PsiElement> getTopLevelElements(@NotNull final String name, final boolean isQualifier) {
    // Set.add returns false when the pair is already present, so a repeated lookup for the same
    // name in the same context yields an empty list instead of recursing.
    if (!myVisited.add(Pair.create(name, myContext))) return ContainerUtil.emptyList();
    final PsiElement source = myContext;
    final JSElement moduleParent = ES6PsiUtil.getNonStrictExportScope(source);
    final PsiElement parent = source.getParent();
    final Collection<? extends PsiElement> localClasses = getLocalClassesIfExists(name, source, isQualifier, moduleParent, parent);
    // Local classes win: only merged TypeScript modules with the same qualified name are added
    // (modulesOnly is true), and no outer scopes are searched.
    if (localClasses != null) {
      final List<PsiElement> elements = ContainerUtil.newArrayList(localClasses);
      addMergedAndGlobalElements(getQualifiedNameForModule(name, moduleParent), source, elements, true);
      return elements;
    }

    // A CommonJS file or an embedded module; results found in such a scope are returned at once,
    // together with augmentations.
    boolean isParentExternalFileModule = isExternalFileModule(moduleParent);
    boolean isModule = moduleParent instanceof TypeScriptModule || isParentExternalFileModule;
    final TypeScriptModuleDeclarationsProcessor processor = new TypeScriptModuleDeclarationsProcessor(name, myIsTypeContext, false);
    Collection<PsiElement> result = ContainerUtil.newLinkedHashSet();
    JSElement module = moduleParent;
    // Each pass handles one export scope, starting at the context's non-strict scope, and moves
    // outward until the scope is null or a stop condition returns early.
    while (module != null) {
      processES6DeclarationsInScope(module, processor, source, false);
      final List<? extends PsiElement> possibleResults = processor.getResults();
      if (!possibleResults.isEmpty()) {
        // In an external file module, exported results pull in declarations from that module's
        // augmentations. The processor is then read again, and augmentations of any external
        // modules among the results are appended, skipping the merged-element lookup.
        if (isParentExternalFileModule) {
          addMergedElementsFromAugmentations(module, possibleResults, source, processor);
          final List<PsiElement> results = ContainerUtil.newArrayList(processor.getResults());
          addAugmentationsForModuleResults(source, results);
          return results;
        }
        // Null when every candidate is public or has no attribute list, so isEmpty guards against
        // both null and empty.
        final Collection<PsiElement> localElements = getLocalElements(module, possibleResults);
        // For a final segment inside a module or external file, non-public local declarations
        // shadow everything else. For example, a non-exported class A inside namespace N is
        // returned alone.
        if (!isQualifier && isModule && !ContainerUtil.isEmpty(localElements)) {
          return localElements;
        }
        result.addAll(possibleResults);
      }
      // For namespace N and name A this gives "N.A"; for a non-module scope such as a plain file
      // it is just "A".
      final String qName = getQualifiedNameForModule(name, module);
      addMergedAndGlobalElements(qName, source, result, false);

      // A final segment stops at the first scope that produced anything. A qualifier keeps
      // collecting from every enclosing scope, so declarations spread across scopes are all
      // returned.
      if (!isQualifier && !result.isEmpty()) break;

      module = ES6PsiUtil.getExportScope(module);
    }
    return result;
  }

  /**
   * Returns null rather than an empty collection when nothing qualifies. An element is excluded
   * when it has no attribute list, is public, or is the real module behind an implicit module
   * scope.
   */
  @Nullable
  private static Collection<PsiElement> getLocalElements(@NotNull PsiElement module, @NotNull final List<? extends PsiElement> possibleResults) {
    Collection<PsiElement> notPublic = null;
    for (PsiElement element : possibleResults) {
      if (!(element instanceof JSAttributeListOwner)) continue;
      final JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();
      if (list == null || list.getAccessType() == JSAttributeList.AccessType.PUBLIC || isRealModuleOfImplicitModule(module, element)) continue;
      if (notPublic == null) notPublic = ContainerUtil.newArrayList();
      notPublic.add(element);
    }
    return notPublic;
  }

  /**
   * The && binds tighter than ||, so an embedded module counts even when it is not a JSFile.
   */
  private static boolean isExternalFileModule(PsiElement module) {
    return module instanceof JSFile && ((JSFile)module).isCommonJSModule() || ES6PsiUtil.isEmbeddedModule(module);
  }

  /**
   * Returns null to mean "no local class". It does so when the scope is the source or its direct
   * parent, for qualifiers, inside ambient modules or definition files, and when the file-scoped
   * index has no entry for the name.
   */
  @Nullable
  private static Collection<? extends PsiElement> getLocalClassesIfExists(@NotNull String name,
                                                                          @NotNull PsiElement source,
                                                                          boolean isQualifier,
                                                                          @Nullable PsiElement module,
                                                                          @Nullable PsiElement parent) {
    if (module == parent || module == source) return null;
    if (isQualifier) return null;
    if (isAmbientModule(module)) return null;
    Collection<JSQualifiedNamedElement> elements = StubIndex.getElements(TypeScriptLocalClassIndex.KEY, name, source.getProject(),
                                                                         GlobalSearchScope.fileScope(source.getContainingFile()),
                                                                         JSQualifiedNamedElement.class);
    if (elements.size() == 0) return null;
    ArrayList<PsiElement> result = ContainerUtil.newArrayList();
    PsiElement currentParent = source;
    // Climbs from the source toward the scope and stops early at a top-level container member.
    // Returning at the first level with a match makes the innermost class of that name shadow
    // outer ones.
    while (currentParent != module && currentParent != null && !TypeScriptPsiUtil.isTopLevelContainerMember(currentParent)) {
      // The enclosing class itself matches when its name equals the looked-up name, so a class can
      // refer to itself.
      if (currentParent instanceof JSClass && StringUtil.equals(((JSClass)currentParent).getName(), name)) {
        result.add(currentParent);
      } else if (currentParent instanceof JSElement && isClassScopeElement(currentParent)){
        for (JSElement element: JSResolveUtil.findNamedElementsInScope(name, (JSElement)currentParent)){
          if (element instanceof JSClass) result.add(element);
        }
      }
      if (!result.isEmpty()) {
        return result;
      }
      currentParent = currentParent.getParent();
    }
    return null;
  }

  /**
   * Ambient means an ambient TypeScript module declaration or a file recognised as a definition
   * file; local class lookup is skipped for both.
   */
  private static boolean isAmbientModule(@Nullable final PsiElement module) {
    if (module instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientDeclaration(module)) return true;
    if (module instanceof JSFile) {
      final VirtualFile file = PsiUtilCore.getVirtualFile(module);
      if (file != null && TypeScriptUtil.isDefinitionFile(file)) return true;
    }
    return false;
  }

  /**
   * Scopes that may declare classes: blocks, TypeScript modules, files, and functions other than
   * type members such as method signatures.
   */
  private static boolean isClassScopeElement(PsiElement currentParent) {
    return currentParent instanceof JSBlockStatement
           || currentParent instanceof TypeScriptModule
           || currentParent instanceof JSFile
           || currentParent instanceof TypeScriptFunction && !(currentParent instanceof TypeScriptTypeMember);
  }

  /**
   * The candidate list comes from the class resolver, filtered by config for the source. The
   * predicate checks against the live result collection, so entries already present are not added
   * twice.
   */
  private void addMergedAndGlobalElements(@NotNull String qName,
                                          @NotNull PsiElement currentSource,
                                          @NotNull Collection<PsiElement> result,
                                          boolean modulesOnly) {
    final Collection<JSQualifiedNamedElement> elementsByQName = TypeScriptClassResolver.getInstance()
      .findElementsByQNameFilteredByConfig(qName, currentSource);
    final Condition<JSQualifiedNamedElement> condition = element -> isAcceptableMergeSymbol(element, currentSource, result, modulesOnly);
    List<JSQualifiedNamedElement> filteredElements = ContainerUtil.filter(elementsByQName,
                                                                          condition);
    result.addAll(filteredElements);
    if (myIncludeAugmentations) {
      addAugmentationsForModuleResults(currentSource, result);
    }
  }

  /**
   * Augmentations are consulted only when at least one result is exported. Their declarations are
   * fed into the same processor, and the caller reads the processor's results again afterwards to
   * pick them up.
   */
  private static void addMergedElementsFromAugmentations(@NotNull PsiElement externalModule,
                                                         @NotNull List<? extends PsiElement> possibleResults,
                                                         @NotNull PsiElement realPlace,
                                                         @NotNull PsiScopeProcessor processor) {
    boolean needAugmentations = false;
    for (PsiElement result : possibleResults) {
      if (ES6ImportHandler.isExported(result)) {
        needAugmentations = true;
        break;
      }
    }
    if (!needAugmentations) return;
    Collection<PsiElement> augmentations =
      TypeScriptAugmentationUtil.getAugmentations(realPlace, ContainerUtil.createMaybeSingletonList(externalModule));
    for (PsiElement augmentation : augmentations) {
      processES6DeclarationsInScope((JSElement)augmentation, processor, realPlace, false);
    }
  }

  /**
   * Checks run in order: already collected rejects, and a global module export declaration accepts
   * outright. Then come the modulesOnly filter, exportability, and an explicit namespace for
   * classes. An element outside any external module needs only module access. One inside a
   * different external module must also pass augmentation or global-augmentation access, and must
   * be exported.
   */
  private static boolean isAcceptableMergeSymbol(@NotNull JSQualifiedNamedElement element,
                                                 @NotNull PsiElement currentSource,
                                                 @NotNull Collection<PsiElement> result,
                                                 boolean modulesOnly) {
    if (result.contains(element)) return false;
    if (element instanceof TypeScriptGlobalModuleExportDeclaration) return true;
    if (modulesOnly && !(element instanceof TypeScriptModule)) return false;
    if (!ES6PsiUtil.isElementCanBeExported(element)) return false;
    if (element instanceof JSClass && !element.isNamespaceExplicitlyDeclared()) return false;
    PsiElement externalModule = ES6PsiUtil.findExternalModule(element);
    if (externalModule == null) {
      return TypeScriptImportHandler.checkModulesAccess(currentSource, element);
    }
    final PsiElement externalSourceModule = ES6PsiUtil.findExternalModule(currentSource);
    if (!externalModulesEqual(externalModule, externalSourceModule) &&
        !checkAugmentationAccess(element, externalModule, currentSource) &&
        !checkGlobalAugmentation(element)) return false;

    return TypeScriptImportHandler.checkModulesAccess(currentSource, element) &&
           ES6ImportHandler.isExported(element);
  }

  /**
   * Walks enclosing export scopes through TypeScript modules until one is a global scope
   * augmentation. Reaching any other kind of scope, or null, means false.
   */
  private static boolean checkGlobalAugmentation(@NotNull PsiElement element) {
    JSElement scope = ES6PsiUtil.getExportScope(element);
    while (scope instanceof TypeScriptModule && !((TypeScriptModule)scope).isGlobalScopeAugmentation()) {
      scope = ES6PsiUtil.getExportScope(scope);
    }
    return scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isGlobalScopeAugmentation();
  }

  /**
   * Two nulls count as equal through the identity test. Otherwise the modules must be equivalent
   * PSI elements, or both TypeScript modules with the same non-null qualified name.
   */
  private static boolean externalModulesEqual(@Nullable PsiElement module, @Nullable PsiElement sourceModule) {
    if (module == sourceModule) return true;
    if (module == null) return false;
    if (module.isEquivalentTo(sourceModule)) return true;
    if (module instanceof TypeScriptModule && sourceModule instanceof TypeScriptModule) {
      String qName = ((TypeScriptModule)module).getQualifiedName();
      return qName != null && qName.equals(((TypeScriptModule)sourceModule).getQualifiedName());
    }
    return false;
  }

  private static void addAugmentationsForModuleResults(@NotNull PsiElement currentSource,
                                                       @NotNull Collection<PsiElement> result) {
    // Nothing is added for an empty result, since there is no module to augment.
    if (result.size() > 0) {
      Collection<PsiElement> externalModules = getModulesForAugmentations(result);
      if (!externalModules.isEmpty()) {
        result.addAll(TypeScriptAugmentationUtil.getAugmentations(currentSource, externalModules));
      }
    }
  }

  /**
   * Collects the external modules whose augmentations apply. An external module counts directly.
   * An internal namespace counts through its enclosing external module when that module's export
   * assignment names the namespace.
   */
  private static Collection<PsiElement> getModulesForAugmentations(@NotNull Collection<PsiElement> result) {
    ArrayList<PsiElement> modules = ContainerUtil.newArrayList();
    for (PsiElement element : result) {
      if (ES6PsiUtil.isExternalModule(element)) {
        modules.add(element);
        continue;
      }
      if (element instanceof TypeScriptModule && ((TypeScriptModule)element).isInternal()) {
        final PsiElement module = ES6PsiUtil.findExternalModule(element);
        if (module != null) {
          final TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(module);
          if (assignment != null) {
            final String refName = assignment.getInitializerReference();
            // Example: external module "m" containing namespace "m.N" gives the relative name "N".
            // So `export = N` in "m" matches, and "m" is added.
            if (StringUtil.equals(refName, getQualifiedNameWithoutParentModule((TypeScriptModule)element, module))) {
              modules.add(module);
            }
          }
        }
      }
    }

    return modules;
  }

  @Nullable
  private static String getQualifiedNameWithoutParentModule(@NotNull TypeScriptModule module, @NotNull PsiElement externalModule) {
    String moduleQualifiedName = module.getQualifiedName();
    if (externalModule instanceof TypeScriptModule) {
      final String name = ((TypeScriptModule)externalModule).getQualifiedName();
      if (moduleQualifiedName == null || name == null) return moduleQualifiedName;
      int indexOfExternalModule = moduleQualifiedName.indexOf(name);
      if (indexOfExternalModule != -1) {
        int position = indexOfExternalModule + name.length() + 1;
        return position < moduleQualifiedName.length() ? moduleQualifiedName.substring(position) : moduleQualifiedName;
      }
    }
    return moduleQualifiedName;
  }

  private static String getQualifiedNameForModule(@NotNull String name, PsiElement module) {
    return module instanceof TypeScriptModule ? ((TypeScriptModule)module).getQualifiedName() + "." + name : name;
  }

  /**
   * Identity comparison: true only when the scope is an implicit module whose real module is this
   * exact element.
   */
  private static boolean isRealModuleOfImplicitModule(PsiElement module, PsiElement element) {
    return module instanceof TypeScriptImplicitModule && ((TypeScriptImplicitModule)module).getRealModule() == element;
  }

  /**
   * Access is granted to augmentation-module elements. It is also granted when the module is
   * equivalent to, or has the same qualified name as, the source's container. That container is
   * the source itself if it is a TypeScript module, otherwise the source's export scope, or null
   * for a null source.
   */
  public static boolean checkAugmentationAccess(@NotNull final PsiElement element,
                                                @NotNull final PsiElement module,
                                                @Nullable final PsiElement source) {
    if (TypeScriptPsiUtil.isAugmentationModule(element)) return true;
    PsiElement sourceContainer;
    if (source instanceof TypeScriptModule) {
      sourceContainer = source;
    } else {
      sourceContainer = source == null ? null : ES6PsiUtil.getExportScope(source);
    }
    if (module.isEquivalentTo(sourceContainer)) return true;
    // Here the module and container differ, and either one lacks a qualified name or their
    // qualified names differ.
    if (!(module instanceof JSQualifiedNamedElement) || !(sourceContainer instanceof JSQualifiedNamedElement)
        || !StringUtil.equals(((JSQualifiedNamedElement)module).getQualifiedName(), ((JSQualifiedNamedElement)sourceContainer).getQualifiedName())) {
      if (TypeScriptPsiUtil.isAugmentationModule(element)) return true;
      if (TypeScriptPsiUtil.isAugmentationModule(element)) return true;
      return false;
    }
    return true;
  }
}
