/*
 * Resolves a TypeScript name, simple or qualified, to PSI declarations by searching outward from a
 * context element. getTopLevelElementsWalkUp first looks for classes declared locally in the
 * context's file. It then walks export scopes from the innermost module outward, collecting
 * matching declarations with a declarations processor and merging in elements that share the
 * computed qualified name. Module augmentations are appended to module results along the way, and
 * postProcessResults filters the final set by type-ness and module accessibility. The StrictKind
 * fixed at construction sets the base resolver's object-scope flag and whether lookups are treated
 * as type contexts.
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
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLocalClassIndex;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.Processor;
import com.intellij.util.Processors;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves qualified names in TypeScript, taking modules, augmentations and local classes into account.
 */
public class TypeScriptQualifiedNameResolver extends JSQualifiedNameResolver {

  /**
   * Only OBJECTS_WITH_FIELDS passes true to the base constructor. TYPES and CONTAINERS_AND_TYPES
   * make isStrictTypeContext true, and only TYPES also filters postProcessResults down to named
   * type definitions.
   */
  public enum StrictKind {
    OBJECTS_WITH_FIELDS,
    OBJECTS,
    CONTAINERS_AND_TYPES,
    TYPES
  }

  /**
   * Fixed for this instance; nested resolvers derive their own kind from it in
   * createNestedResolver.
   */
  private final StrictKind myStrictKind;
  /**
   * When false, addMergedAndGlobalElements skips appending augmentations; the external-file-module
   * branch of the walk-up still appends them.
   */
  private final boolean myIncludeAugmentations;
  /**
   * Enables the local-class lookup that can end getTopLevelElementsWalkUp before any scope walk.
   */
  private final boolean myCheckLocalClasses;

  /**
   * Defaults to OBJECTS with augmentations and local-class checking enabled.
   */
  public TypeScriptQualifiedNameResolver(@NotNull final PsiElement context) {
    this(context, StrictKind.OBJECTS, true);
  }

  /**
   * acceptObjectScopes=true maps to OBJECTS_WITH_FIELDS, the only kind for which the base resolver
   * receives true.
   */
  public TypeScriptQualifiedNameResolver(@NotNull final PsiElement context, final boolean acceptObjectScopes) {
    this(context, acceptObjectScopes ? StrictKind.OBJECTS_WITH_FIELDS : StrictKind.OBJECTS, true);
  }

  public TypeScriptQualifiedNameResolver(@NotNull final PsiElement context, @NotNull StrictKind strictKind, boolean includeAugmentations) {
    this(context, strictKind, includeAugmentations, true);
  }

  /**
   * The base constructor's flag is derived from the kind, so callers cannot set it independently.
   */
  public TypeScriptQualifiedNameResolver(@NotNull final PsiElement context, @NotNull StrictKind strictKind, boolean includeAugmentations, boolean checkLocalClasses) {
    super(context, strictKind == StrictKind.OBJECTS_WITH_FIELDS);
    myStrictKind = strictKind;
    myIncludeAugmentations = includeAugmentations;
    myCheckLocalClasses = checkLocalClasses;
  }

  /**
   * A TYPES resolver creates a CONTAINERS_AND_TYPES nested resolver, so the nested lookup keeps
   * strict type-context processing but skips the named-type filter in postProcessResults. The
   * nested resolver always checks local classes, because the three-argument constructor passes
   * true regardless of myCheckLocalClasses.
   */
  @NotNull
  @Override
  protected TypeScriptQualifiedNameResolver createNestedResolver(@NotNull PsiElement newContext) {
    // nested lookups for a type also accept containers
    StrictKind newStrictKind = myStrictKind == StrictKind.TYPES ? StrictKind.CONTAINERS_AND_TYPES : myStrictKind;
    return new TypeScriptQualifiedNameResolver(newContext, newStrictKind, myIncludeAugmentations);
  }

  /**
   * Read by createWalkUpTopElementsProcessor to build the declarations processor.
   */
  @Override
  protected boolean isStrictTypeContext() {
    return myStrictKind == StrictKind.CONTAINERS_AND_TYPES || myStrictKind == StrictKind.TYPES;
  }

  @Override
  @NotNull
  protected final Collection<PsiElement> getTopLevelForModulePrefix(@NotNull final String name) {
    // Inside an external-module augmentation whose qualified name equals name, the result is the
    // augmented targets followed by the augmentation itself. Otherwise it holds only
    // TypeScriptModule elements with that qualified name, plus global module export declarations
    // and augmentations.
    final List<PsiElement> result = new SmartList<>();
    PsiElement externalModule = ES6PsiUtil.findExternalModule(myContext, false);
    boolean isAugmentation = externalModule instanceof TypeScriptModule &&
                             TypeScriptAugmentationUtil.isExternalModuleAugmentation(externalModule);

    // Returns early, so the merged and global lookup below is not run for this case.
    if (isAugmentation && name.equals(((TypeScriptModule)externalModule).getQualifiedName())) {
      result.addAll(TypeScriptAugmentationUtil.resolveAugmentation(externalModule));
      result.add(externalModule);
      return result;
    }
    // modulesOnly=true: a name used as a module prefix must resolve to a module.
    addMergedAndGlobalElements(name, myContext, result, true);
    return result;
  }

  @NotNull
  @Override
  protected final Collection<PsiElement> getTopLevelElementsWalkUp(@NotNull final String name, final boolean isQualifier) {
    // Captured once; each merge and augmentation lookup below is evaluated relative to this
    // original context.
    final PsiElement source = myContext;
    final JSElement moduleParent = ES6PsiUtil.getNonStrictExportScope(source);

    // Local classes take precedence: when any are found, the scope walk is skipped and only
    // module-level elements with the module-qualified name are merged in.
    if (myCheckLocalClasses) {
      final PsiFile containingFile = source.getContainingFile();
      if (containingFile != null) {
        // Parent traversal in getLocalClassesIfExists may need the file's AST even where stubs
        // would otherwise be used, hence the forced tree loading.
        final Collection<? extends PsiElement> localClasses =
          AstLoadingFilter.<Collection<? extends PsiElement>>forceAllowTreeLoading(
            containingFile,
            () -> getLocalClassesIfExists(name, source, moduleParent, source.getParent())
          );
        if (localClasses != null) {
          final List<PsiElement> elements = new ArrayList<>(localClasses);
          addMergedAndGlobalElements(getQualifiedNameForModule(name, moduleParent), source, elements, true);
          return elements;
        }
      }
    }

    // A CommonJS file or embedded module as the nearest scope makes the loop return at the first
    // scope with matches.
    final boolean isParentExternalFileModule = isExternalFileModule(moduleParent);
    final boolean isModule = moduleParent instanceof TypeScriptModule || isParentExternalFileModule;
    final TypeScriptModuleDeclarationsProcessor processor = createWalkUpTopElementsProcessor(name);

    // LinkedHashSet removes duplicates gathered from several scopes and keeps discovery order.
    final Collection<PsiElement> result = new LinkedHashSet<>();
    JSElement originalCurrentModule;
    // The next scope is computed from originalCurrentModule, not from the substituted augmentation
    // target, so the walk continues outward from where the augmentation is written.
    for (JSElement module = moduleParent; module != null; module = ES6PsiUtil.getExportScope(originalCurrentModule)) {
      originalCurrentModule = module;
      // Declarations of an augmentation are searched in the module it augments.
      if (module instanceof TypeScriptModule && ((TypeScriptModule)module).isAugmentation()) {
        module = getOriginalModuleForAugmentation(module);
      }
      // Each iteration processes the current scope's declarations into the single processor
      // created above.
      processES6DeclarationsInScope(module, processor, false);
      final List<? extends PsiElement> possibleResults = processor.getResults();
      if (!possibleResults.isEmpty()) {
        if (isParentExternalFileModule) {
          // augmentations of the module are processed when a matched symbol is exported
          addMergedElementsFromAugmentations(module, possibleResults, source, processor);
          final List<PsiElement> results = new ArrayList<>(processor.getResults());
          addAugmentationsForModuleResults(source, results);
          return results;
        }
        else {
          final Collection<PsiElement> localElements = getLocalElements(module, possibleResults);
          // Qualifier lookups skip this early return and keep collecting from outer scopes.
          if (!isQualifier && isModule && !ContainerUtil.isEmpty(localElements)) {
            // non-public elements are local to the module, return immediately
            return localElements;
          }
        }
        result.addAll(possibleResults);
      }
      // For example, name "Foo" in a module with qualified name "A.B" gives "A.B.Foo"; a file or
      // global augmentation scope gives plain "Foo".
      final String qName = getQualifiedNameForModule(name, module);
      addMergedAndGlobalElements(qName, source, result, false);
      // A plain name stops at the first scope that produced anything; a qualifier keeps walking
      // and gathers results from every enclosing scope.
      if (!isQualifier && !result.isEmpty()) break;
    }
    return result;
  }

  /**
   * Returns the first JSElement among the augmentation's resolved targets, falling back to the
   * augmentation itself when none resolve to one.
   */
  @NotNull
  private static JSElement getOriginalModuleForAugmentation(@NotNull JSElement startModule) {
    final Collection<PsiElement> elements = TypeScriptAugmentationUtil.resolveAugmentation(startModule);
    for (PsiElement element : elements) {
      if (element instanceof JSElement) {
        return (JSElement)element;
      }
    }
    return startModule;
  }

  /**
   * Overridable hook; the processor's strictness follows isStrictTypeContext.
   */
  @NotNull
  protected TypeScriptModuleDeclarationsProcessor createWalkUpTopElementsProcessor(@NotNull String name) {
    return new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), false);
  }

  /**
   * Returns null rather than an empty collection when every candidate is public or has no
   * attribute list. The real module of an implicit module scope is never treated as local even
   * when its access type is not PUBLIC.
   */
  @Nullable
  private static Collection<PsiElement> getLocalElements(@NotNull PsiElement module, @NotNull List<? extends PsiElement> possibleResults) {
    Collection<PsiElement> notPublic = null;
    for (PsiElement element : possibleResults) {
      if (element instanceof JSAttributeListOwner) {
        final JSAttributeList list = ((JSAttributeListOwner) element).getAttributeList();
        if (list != null && list.getAccessType() != JSAttributeList.AccessType.PUBLIC && !isRealModuleOfImplicitModule(module, element)) {
          if (notPublic == null) notPublic = new ArrayList<>();
          notPublic.add(element);
        }
      }
    }
    return notPublic;
  }

  /**
   * Parsed as (CommonJS JSFile) or (embedded module).
   */
  private static boolean isExternalFileModule(PsiElement module) {
    return module instanceof JSFile && ((JSFile)module).isCommonJSModule() || ES6PsiUtil.isEmbeddedModule(module);
  }

  /**
   * Returns null when the source sits directly in the module or is the module, or when the module
   * is ambient or a definition file. The file's local-class index is used as a cheap gate before
   * walking the tree. The walk goes from source up to, but excluding, the module and stops at a
   * top-level container member. At each level it collects an enclosing class with that name or
   * same-named classes declared in that scope, and returns the first non-empty level, so the
   * innermost match wins.
   */
  @Nullable
  private static Collection<? extends PsiElement> getLocalClassesIfExists(@NotNull String name,
                                                                          @NotNull PsiElement source,
                                                                          @Nullable PsiElement module,
                                                                          @Nullable PsiElement parent) {
    if (module == parent || module == source || isAmbientModule(module)) return null;

    Collection<JSQualifiedNamedElement> elements = getLocalClassesForName(name, source);
    if (elements.size() == 0) {
      return null;
    }

    ArrayList<PsiElement> result = new ArrayList<>();
    for (PsiElement currentParent = source; currentParent != module && currentParent != null; currentParent = currentParent.getParent()) {
      if (TypeScriptPsiUtil.isTopLevelContainerMember(currentParent)) break;
      if (currentParent instanceof JSClass && StringUtil.equals(((JSClass)currentParent).getName(), name)) {
        result.add(currentParent);
      }
      else if (currentParent instanceof JSElement && isClassScopeElement(currentParent)) {
        for (JSElement element : JSResolveUtil.findNamedElementsInScope(name, (JSElement)currentParent)) {
          if (element instanceof JSClass) {
            result.add(element);
          }
        }
      }
      if (!result.isEmpty()) {
        return result;
      }
    }
    return null;
  }

  /**
   * Queries TypeScriptLocalClassIndex for name, restricted to the source's containing file; the
   * collecting processor supports cancellation during the index walk.
   */
  @NotNull
  public static Collection<JSQualifiedNamedElement> getLocalClassesForName(@NotNull String name, @NotNull PsiElement source) {
    List<JSQualifiedNamedElement> result = new SmartList<>();
    Processor<JSQualifiedNamedElement> processor = Processors.cancelableCollectProcessor(result);
    JSStubBasedPsiTreeUtil.processElementsForFile(TypeScriptLocalClassIndex.KEY, name, source.getProject(), source.getContainingFile(), JSQualifiedNamedElement.class, processor);
    return result;
  }

  /**
   * Applies base post-processing first. Then, only for TYPES, it keeps named type definitions, and
   * for every kind it drops elements the module accessibility checker rejects from myContext.
   */
  @Override
  @NotNull
  public final Collection<PsiElement> postProcessResults(@NotNull final Collection<PsiElement> elements) {
    final Collection<PsiElement> results = super.postProcessResults(elements);
    boolean checkType = myStrictKind == StrictKind.TYPES;
    return StreamEx.of(results).filter(el -> !checkType || TypeScriptPsiUtil.isNamedTypeDefinition(el))
      .filter(el -> checkModulesAccess(myContext, el)).toList();
  }

  /**
   * Ambient means an ambient TypeScriptModule declaration, or a JSFile whose virtual file
   * TypeScriptUtil classifies as a definition file; a file without a virtual file is not ambient.
   */
  private static boolean isAmbientModule(@Nullable PsiElement module) {
    if (module instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientDeclaration(module)) return true;
    if (module instanceof JSFile) {
      VirtualFile file = PsiUtilCore.getVirtualFile(module);
      if (file != null && TypeScriptUtil.isDefinitionFile(file)) return true;
    }
    return false;
  }

  /**
   * Scopes that can declare local classes: blocks, modules, files, and functions other than type
   * members.
   */
  private static boolean isClassScopeElement(PsiElement currentParent) {
    return currentParent instanceof JSBlockStatement ||
           currentParent instanceof TypeScriptModule ||
           currentParent instanceof JSFile ||
           (currentParent instanceof TypeScriptFunction && !(currentParent instanceof TypeScriptTypeMember));
  }

  /**
   * Looks up every element with the qualified name, filtered by project configuration, and appends
   * those isAcceptableMergeSymbol accepts. The condition checks the result collection as it stood
   * before this call, so entries already present are not added twice. Augmentations of module
   * results are appended when myIncludeAugmentations is set.
   */
  private void addMergedAndGlobalElements(@NotNull String qName, @NotNull PsiElement currentSource,
                                          @NotNull Collection<PsiElement> result, boolean modulesOnly) {
    Collection<JSQualifiedNamedElement> elementsByQName =
      TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(qName, currentSource);
    Condition<JSQualifiedNamedElement> condition = candidate -> isAcceptableMergeSymbol(candidate, currentSource, result, modulesOnly);
    List<JSQualifiedNamedElement> filteredElements = ContainerUtil.filter(elementsByQName, condition);
    result.addAll(filteredElements);

    if (myIncludeAugmentations) {
      addAugmentationsForModuleResults(currentSource, result);
    }
  }

  /**
   * Augmentations are searched only if at least one candidate is exported. Their declarations are
   * fed into the caller's processor, so they appear in its later getResults. Each augmentation is
   * cast to JSElement.
   */
  private static void addMergedElementsFromAugmentations(@NotNull PsiElement externalModule, @NotNull List<? extends PsiElement> possibleResults,
                                                         @NotNull PsiElement realPlace, @NotNull PsiScopeProcessor processor) {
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
      processES6DeclarationsInScope((JSElement)augmentation, processor, false);
    }
  }

  /**
   * Checks run in a fixed order: duplicates are rejected, global module export declarations always
   * pass, and modulesOnly rejects non-modules. Then anything that cannot be exported is rejected,
   * as are classes without an explicitly declared namespace. A global-scope element needs only
   * module access. An element from another external module must also pass the augmentation or
   * global-augmentation check, then module access, and finally must be exported.
   */
  private static boolean isAcceptableMergeSymbol(@NotNull JSQualifiedNamedElement element,
                                                 @NotNull PsiElement currentSource,
                                                 @NotNull Collection<PsiElement> result,
                                                 boolean modulesOnly) {
    if (result.contains(element)) {
      return false;
    }

    // always accept global module declarations
    if (element instanceof TypeScriptGlobalModuleExportDeclaration) return true;
    if (modulesOnly && !(element instanceof TypeScriptModule)) return false;
    // filter only public and exported items
    if (!ES6PsiUtil.isElementCanBeExported(element)) return false;
    if (element instanceof JSClass) {
      // need to filter local classes, class can "export" a namespace
      if (!((JSClass)element).isNamespaceExplicitlyDeclared()) return false;
    }

    PsiElement externalModule = ES6PsiUtil.findExternalModule(element);

    // is specified element in the global scope
    if (externalModule == null) {
      return checkModulesAccess(currentSource, element);
    }

    PsiElement externalSourceModule = ES6PsiUtil.findExternalModule(currentSource);

    if (!externalModulesEqual(externalModule, externalSourceModule)) {
      // not in the same module or augmentation
      // if augmentation is not exported - it's acceptable only in the scope of appropriate existing module
      if (!checkAugmentationAccess(element, externalModule, currentSource)) {
        // if declaration in the global scope augmentations - accept it unconditionally
        if (!checkGlobalAugmentation(element)) return false;
      }
    }
    if (!checkModulesAccess(currentSource, element)) {
      return false;
    }
    return ES6ImportHandler.isExported(element);
  }

  /**
   * Climbs export scopes while they are TypeScriptModules. It is true only if it reaches a global
   * scope augmentation before the first non-module scope or null.
   */
  private static boolean checkGlobalAugmentation(@NotNull PsiElement element) {
    JSElement scope = ES6PsiUtil.getExportScope(element);
    while (scope instanceof TypeScriptModule && !((TypeScriptModule)scope).isGlobalScopeAugmentation()) {
      scope = ES6PsiUtil.getExportScope(scope);
    }
    return scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isGlobalScopeAugmentation();
  }

  /**
   * True when both are the same object (including both null), when they are PSI-equivalent, or
   * when both are TypeScriptModules with the same non-null qualified name.
   */
  private static boolean externalModulesEqual(@Nullable PsiElement module, @Nullable PsiElement sourceModule) {
    if (module == sourceModule) {
      return true;
    }
    else if (module == null) {
      return false;
    }
    else if (module.isEquivalentTo(sourceModule)) {
      return true;
    }
    else if (module instanceof TypeScriptModule && sourceModule instanceof TypeScriptModule) {
      // different module elements with the same qualified name are treated as the same module
      String qName = ((TypeScriptModule)module).getQualifiedName();
      return qName != null && qName.equals(((TypeScriptModule)sourceModule).getQualifiedName());
    }
    return false;
  }

  /**
   * Augmentations are appended to the same collection; an empty result skips the lookup.
   */
  private static void addAugmentationsForModuleResults(@NotNull PsiElement currentSource, @NotNull Collection<PsiElement> result) {
    if (result.size() > 0) {
      Collection<PsiElement> externalModules = getModulesForAugmentations(result);
      if (!externalModules.isEmpty()) {
        result.addAll(TypeScriptAugmentationUtil.getAugmentations(currentSource, externalModules));
      }
    }
  }

  /**
   * External modules are collected directly. An internal module counts through its enclosing
   * external module when that module's export assignment names it by its qualified name relative
   * to the external module.
   */
  private static Collection<PsiElement> getModulesForAugmentations(@NotNull Collection<PsiElement> result) {
    ArrayList<PsiElement> modules = new ArrayList<>();
    for (PsiElement element : result) {
      if (ES6PsiUtil.isExternalModule(element)) {
        modules.add(element);
      }
      else if (element instanceof TypeScriptModule && ((TypeScriptModule)element).isInternal()) {
        PsiElement module = ES6PsiUtil.findExternalModule(element);
        if (module != null) {
          TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(module);
          if (assignment != null) {
            String refName = assignment.getInitializerReference();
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
    // Example: module "lib.NS" inside external module "lib" gives index 0 and position 0+3+1=4,
    // hence "NS". If the position reaches the name's end, the full qualified name is returned. The
    // first occurrence of the outer name is used, wherever it lies.
    String moduleQualifiedName = module.getQualifiedName();
    if (externalModule instanceof TypeScriptModule) {
      String name = ((TypeScriptModule)externalModule).getQualifiedName();
      if (moduleQualifiedName == null || name == null) return moduleQualifiedName;
      int indexOfExternalModule = moduleQualifiedName.indexOf(name);
      if (indexOfExternalModule != -1) {
        int position = indexOfExternalModule + name.length() + 1;
        return position < moduleQualifiedName.length() ? moduleQualifiedName.substring(position) : moduleQualifiedName;
      }
    }
    return moduleQualifiedName;
  }

  /**
   * Global scope augmentations contribute no prefix, so their members resolve under the bare name.
   */
  private static String getQualifiedNameForModule(@NotNull final String name, PsiElement module) {
    if (module instanceof TypeScriptModule && !((TypeScriptModule)module).isGlobalScopeAugmentation()) {
      return ((TypeScriptModule)module).getQualifiedName() + "." + name;
    }
    return name;
  }

  /**
   * Compared by identity with the implicit module's real module.
   */
  private static boolean isRealModuleOfImplicitModule(PsiElement module, PsiElement element) {
    return module instanceof TypeScriptImplicitModule && ((TypeScriptImplicitModule)module).getRealModule() == element;
  }

  /**
   * Accepts an element that is itself an augmentation module. Otherwise the source's container is
   * the source when it is a TypeScriptModule, or else its export scope, and access is granted when
   * the module is PSI-equivalent to that container or has the same qualified name.
   */
  public static boolean checkAugmentationAccess(@NotNull PsiElement element,
                                                @NotNull PsiElement module,
                                                @Nullable PsiElement source) {
    if (TypeScriptPsiUtil.isAugmentationModule(element)) return true;
    PsiElement sourceContainer = source instanceof TypeScriptModule ? source : source == null ? null : ES6PsiUtil.getExportScope(source);
    if (module.isEquivalentTo(sourceContainer)) {
      return true;
    }
    else if (module instanceof JSQualifiedNamedElement &&
             sourceContainer instanceof JSQualifiedNamedElement &&
             StringUtil.equals(((JSQualifiedNamedElement)module).getQualifiedName(), ((JSQualifiedNamedElement)sourceContainer).getQualifiedName()))
    {
      return true;
    }
    else if (TypeScriptPsiUtil.isAugmentationModule(element)) {
      return true;
    }
    return false;
  }

  /**
   * The accessibility checker returns null when it finds no problem, so null means accessible.
   */
  public static boolean checkModulesAccess(@NotNull PsiElement source, @NotNull PsiElement element) {
    return TypeScriptModuleAccessibilityChecker.INSTANCE.check(source, element) == null;
  }
}
