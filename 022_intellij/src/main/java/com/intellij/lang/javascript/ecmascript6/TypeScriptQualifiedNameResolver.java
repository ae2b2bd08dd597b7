/*
 * Resolves the first segment of a TypeScript qualified name to PSI elements, adding TypeScript
 * module, namespace-merging, augmentation and accessibility rules on top of the base
 * qualified-name resolver. getTopLevelElements first tries an imported module type. If that yields
 * nothing, it either looks up ambient modules for names prefixed "module:" or walks up the
 * enclosing export scopes from the context. During the walk it collects declarations found by a
 * declarations processor, plus elements with the same qualified name from the class resolver. The
 * StrictKind fixed at construction decides whether the base resolver accepts object scopes,
 * whether lookups run in a strict type context, and whether postProcessResults keeps only named
 * type definitions; every final result is also filtered by module accessibility.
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
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptQualifiedNameResolver extends JSQualifiedNameResolver {
  /**
   * Fixed per resolver; nested resolvers derive theirs from it in createNestedResolver.
   */
  private final StrictKind myStrictKind;
  private final boolean myIncludeAugmentations;
  /**
   * When true, getTopLevelElementsWalkUp first looks for a class declared in an enclosing local
   * scope, and such a class shadows every other lookup.
   */
  private final boolean myCheckLocalClasses;

  /**
   * OBJECTS_WITH_FIELDS is the only kind that makes the base resolver accept object scopes.
   * CONTAINERS_AND_TYPES and TYPES both make isStrictTypeContext true. Only TYPES also restricts
   * postProcessResults to named type definitions. OBJECTS turns none of these on.
   */
  public enum StrictKind {
    OBJECTS_WITH_FIELDS,
    OBJECTS,
    CONTAINERS_AND_TYPES,
    TYPES,
  }

  /**
   * Defaults to OBJECTS, with augmentations included and local classes checked.
   */
  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context) {
    this(context, StrictKind.OBJECTS, true);
  }

  /**
   * acceptObjectScopes true maps to OBJECTS_WITH_FIELDS, false to OBJECTS.
   */
  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context, boolean acceptObjectScopes) {
    this(context, acceptObjectScopes ? StrictKind.OBJECTS_WITH_FIELDS : StrictKind.OBJECTS, true);
  }

  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context, @NotNull StrictKind strictKind, boolean includeAugmentations) {
    this(context, strictKind, includeAugmentations, true);
  }

  public TypeScriptQualifiedNameResolver(@NotNull PsiElement context, @NotNull StrictKind strictKind, boolean includeAugmentations, boolean checkLocalClasses) {
    // The base resolver's object-scope flag is derived from the kind, so it is true only for
    // OBJECTS_WITH_FIELDS.
    super(context, strictKind == StrictKind.OBJECTS_WITH_FIELDS);
    myStrictKind = strictKind;
    myIncludeAugmentations = includeAugmentations;
    myCheckLocalClasses = checkLocalClasses;
  }

  @Override
  @NotNull
  protected TypeScriptQualifiedNameResolver createNestedResolver(@NotNull PsiElement newContext) {
    // TYPES is relaxed to CONTAINERS_AND_TYPES, so the nested resolver keeps containers such as
    // namespaces that the named-type filter would drop. The three-argument constructor always
    // enables local class checking, whatever myCheckLocalClasses is here.
    final StrictKind newStrictKind = myStrictKind == StrictKind.TYPES ? StrictKind.CONTAINERS_AND_TYPES : myStrictKind;
    TypeScriptQualifiedNameResolver resolver = new TypeScriptQualifiedNameResolver(newContext, newStrictKind, myIncludeAugmentations);
    return resolver;
  }

  @Override
  protected boolean isStrictTypeContext() {
    return myStrictKind == StrictKind.CONTAINERS_AND_TYPES || myStrictKind == StrictKind.TYPES;
  }

  @Override
  @NotNull
  public final Collection<PsiElement> getTopLevelElements(@NotNull final String name, boolean isQualifier) {
    // A non-null answer from the imported-module lookup wins outright, even an empty collection.
    Collection<PsiElement> modules = resolveImportedModuleType(name);
    if (modules != null) return modules;

    // For example, a name of the form "module:x" is looked up among ambient modules and never by
    // walking up scopes.
    if (name.startsWith("module:")) {
      return getTopAmbientModules(name);
    } else {
      return getTopLevelElementsWalkUp(name,isQualifier);
    }
  }

  @NotNull
  private Collection<PsiElement> getTopAmbientModules(@NotNull final String name) {
    List<PsiElement> result = ContainerUtil.newSmartList();

    // If the context lies inside an external module augmentation whose qualified name equals the
    // name, the result is the augmented targets followed by the augmentation itself. Otherwise
    // only TypeScriptModule merge candidates are accepted (modulesOnly true).
    final PsiElement externalModule = ES6PsiUtil.findExternalModule(myContext, false);
    if (externalModule instanceof TypeScriptModule &&
        TypeScriptAugmentationUtil.isExternalModuleAugmentation(externalModule) &&
        name.equals(((TypeScriptModule)externalModule).getQualifiedName())) {
      result.addAll(TypeScriptAugmentationUtil.resolveAugmentation(externalModule));
      result.add(externalModule);
      return result;
    }

    addMergedAndGlobalElements(name, myContext, result, true);

    return result;
  }

  @NotNull
  private Collection<PsiElement> getTopLevelElementsWalkUp(@NotNull final String name, final boolean isQualifier) {
    final PsiElement source = myContext;
    final JSElement startModule = ES6PsiUtil.getNonStrictExportScope(source);

    // Tree loading is forced because the local class search walks PSI parents and scans named
    // elements in those scopes. When a local class is found, the only extra elements appended are
    // modules with the module-qualified name.
    if (myCheckLocalClasses) {
      PsiFile containingFile = source.getContainingFile();
      if (containingFile != null) {
        Collection<? extends PsiElement> localClasses =
          AstLoadingFilter.forceAllowTreeLoading(containingFile, () -> {
            return getLocalClassesIfExists(name, source, startModule, source.getParent());
          });
        if (localClasses != null) {
          List<PsiElement> elements = ContainerUtil.newArrayList(localClasses);
          addMergedAndGlobalElements(getQualifiedNameForModule(name, startModule), source, elements, true);
          return elements;
        }
      }
    }

    // A CommonJS file or an embedded module; a hit inside such a scope ends the walk at once.
    boolean isParentExternalFileModule = isExternalFileModule(startModule);
    boolean isModule = startModule instanceof TypeScriptModule || isParentExternalFileModule;
    // A single processor serves every scope visited by the walk.
    TypeScriptModuleDeclarationsProcessor processor = createWalkUpTopElementsProcessor(name);

    // Insertion order is kept and duplicates from several scopes are dropped.
    Collection<PsiElement> result = ContainerUtil.newLinkedHashSet();
    JSElement originalCurrentModule;
    // Walks up from the module as declared, not from the module an augmentation resolves to.
    for (JSElement currentModule = startModule; currentModule != null; currentModule = ES6PsiUtil.getExportScope(originalCurrentModule)) {
      originalCurrentModule = currentModule;
      // For an augmentation, declarations are searched in the module it augments. The next step of
      // the walk still starts from the augmentation's own export scope, through
      // originalCurrentModule.
      if (currentModule instanceof TypeScriptModule && ((TypeScriptModule)currentModule).isAugmentation()) {
        currentModule = getOriginalModuleForAugmentation(currentModule);
      }

      processES6DeclarationsInScope(currentModule, processor, false);

      List<? extends PsiElement> possibleResults = processor.getResults();
      if (!possibleResults.isEmpty()) {
        // Results are extended with declarations from augmentations of this module, which the
        // helper scans only when a found declaration is exported, and then with augmentations of
        // any module results.
        if (isParentExternalFileModule) {
          addMergedElementsFromAugmentations(currentModule, possibleResults, source, processor);
          List<PsiElement> results = ContainerUtil.newArrayList(processor.getResults());
          addAugmentationsForModuleResults(source, results);
          return results;
        }

        // Non-public members of the current module count as local. Inside a module, when resolving
        // a final segment rather than a qualifier, they shadow everything else and are returned
        // alone.
        Collection<PsiElement> localElements = getLocalElements(currentModule, possibleResults);
        if (!isQualifier && isModule && !ContainerUtil.isEmpty(localElements)) {
          return localElements;
        }
        result.addAll(possibleResults);
      }

      // Looks up same-named declarations elsewhere by their full name, e.g. "C" inside module
      // "A.B" becomes "A.B.C".
      final String qName = getQualifiedNameForModule(name, currentModule);
      addMergedAndGlobalElements(qName, source, result, false);

      // Qualifiers keep walking to the outermost scope so that outer namespaces merge in; other
      // lookups stop at the first scope that produced anything.
      if (isQualifier || result.isEmpty()) continue;

      break;
    }
    return result;
  }

  @NotNull
  private static JSElement getOriginalModuleForAugmentation(@NotNull JSElement startModule) {
    // Falls back to the augmentation itself when none of its resolved targets is a JSElement.
    final Collection<PsiElement> elements = TypeScriptAugmentationUtil.resolveAugmentation(startModule);
    for (PsiElement element : elements) {
      if (element instanceof JSElement) return (JSElement)element;
    }
    return startModule;
  }

  @NotNull
  protected TypeScriptModuleDeclarationsProcessor createWalkUpTopElementsProcessor(@NotNull String name) {
    // A fresh processor per call, whose filtering follows isStrictTypeContext.
    TypeScriptModuleDeclarationsProcessor processor =
      new TypeScriptModuleDeclarationsProcessor(name, isStrictTypeContext(), false);
    return processor;
  }

  @Nullable
  private static Collection<PsiElement> getLocalElements(@NotNull PsiElement module, @NotNull List<? extends PsiElement> possibleResults) {
    Collection<PsiElement> notPublic = null;
    for (PsiElement element : possibleResults) {
      if (element instanceof JSAttributeListOwner) {
        JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();
        if (list != null && list.getAccessType() != JSAttributeList.AccessType.PUBLIC && !isRealModuleOfImplicitModule(module, element)) {
          if (notPublic == null) notPublic = ContainerUtil.newArrayList();
          notPublic.add(element);
        }
      }
    }
    return notPublic;
  }

  private static boolean isExternalFileModule(PsiElement module) {
    // && binds tighter than ||, so this reads as (CommonJS JSFile) or embedded module.
    return module instanceof JSFile && ((JSFile)module).isCommonJSModule() || ES6PsiUtil.isEmbeddedModule(module);
  }

  @Nullable
  private static Collection<? extends PsiElement> getLocalClassesIfExists(@NotNull String name,
                                                                          @NotNull PsiElement source,
                                                                          @Nullable PsiElement module,
                                                                          @Nullable final PsiElement parent) {
    // Null means "no local class, continue normal resolution". That happens when the context
    // itself or its direct parent is the export scope, inside ambient modules and definition
    // files, and when the file's local class index has no entry for the name. The index check is
    // cheap and runs before any tree walk.
    if (module == parent || module == source) return null;

    if (isAmbientModule(module)) return null;

    Collection<JSQualifiedNamedElement> elements = getLocalClassesForName(name, source);
    if (elements.size() == 0) return null;

    ArrayList<PsiElement> result = ContainerUtil.newArrayList();
    // Climbs from the source, stopping at the export scope, the root, or a top-level container
    // member. The first level that yields any class returns, so the innermost match wins.
    for (PsiElement currentParent = source;
         currentParent != module && currentParent != null &&
         !TypeScriptPsiUtil.isTopLevelContainerMember(currentParent);
         currentParent = currentParent.getParent()) {

      // An enclosing class with the same name matches, e.g. a reference to Foo written inside
      // class Foo.
      if (currentParent instanceof JSClass && StringUtil.equals(((JSClass)currentParent).getName(), name)) {
        result.add(currentParent);
      }
      else if (currentParent instanceof JSElement && isClassScopeElement(currentParent)) {
        for (JSElement element : JSResolveUtil.findNamedElementsInScope(name, (JSElement)currentParent)) {
          if (element instanceof JSClass) result.add(element);
        }
      }

      if (!result.isEmpty()) return result;
    }
    return null;
  }

  @NotNull
  public static Collection<JSQualifiedNamedElement> getLocalClassesForName(@NotNull String name, @NotNull PsiElement source) {
    // Queries the stub index for the source's own file only, collecting every hit into result.
    List<JSQualifiedNamedElement> result = ContainerUtil.newSmartList();
    Processor<JSQualifiedNamedElement> processor = Processors.cancelableCollectProcessor(result);
    JSStubBasedPsiTreeUtil.processElementsForFile(TypeScriptLocalClassIndex.KEY, name, source.getProject(), source.getContainingFile(),
                                                  JSQualifiedNamedElement.class, processor);
    return result;
  }

  @Override
  @NotNull
  public final Collection<PsiElement> postProcessResults(@NotNull Collection<PsiElement> elements) {
    // All kinds drop elements inaccessible from the context, and TYPES also requires a named type
    // definition. Collecting into a set removes duplicates.
    Collection<PsiElement> results = super.postProcessResults(elements);
    final boolean checkType = myStrictKind == StrictKind.TYPES;
    return StreamEx.of(results)
      .filter(el -> (!checkType || TypeScriptPsiUtil.isNamedTypeDefinition(el)) &&
                    checkModulesAccess(myContext, el))
      .toSet();
  }


  /**
   * Ambient means either an ambient-declared TypeScriptModule or a file that TypeScriptUtil
   * reports as a definition file.
   */
  private static boolean isAmbientModule(@Nullable PsiElement module) {
    if (module instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientDeclaration(module)) return true;
    if (module instanceof JSFile) {
      final VirtualFile file = PsiUtilCore.getVirtualFile(module);
      if (file != null && TypeScriptUtil.isDefinitionFile(file)) return true;
    }
    return false;
  }

  /**
   * Functions that are type members do not count as class scopes; free functions do.
   */
  private static boolean isClassScopeElement(PsiElement currentParent) {
    return currentParent instanceof JSBlockStatement ||
           currentParent instanceof TypeScriptModule ||
           currentParent instanceof JSFile ||
           currentParent instanceof TypeScriptFunction && !(currentParent instanceof TypeScriptTypeMember);
  }

  private void addMergedAndGlobalElements(@NotNull final String qName,
                                                 @NotNull final PsiElement currentSource,
                                                 @NotNull final Collection<PsiElement> result,
                                                 boolean modulesOnly) {
    // Candidates come from the class resolver by qualified name, filtered by config.
    final Collection<JSQualifiedNamedElement> elementsByQName =
      TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(qName, currentSource);
    Condition<JSQualifiedNamedElement> condition =
      element -> {
        return isAcceptableMergeSymbol(element, currentSource, result, modulesOnly);
      };

    List<JSQualifiedNamedElement> filteredElements = ContainerUtil.filter(elementsByQName, condition);
    result.addAll(filteredElements);
    // Augmentations are appended for everything in result, not just the newly merged elements.
    if (myIncludeAugmentations) {
      addAugmentationsForModuleResults(currentSource, result);
    }
  }

  private static void addMergedElementsFromAugmentations(@NotNull final PsiElement externalModule,
                                                         @NotNull final List<? extends PsiElement> possibleResults,
                                                         @NotNull final PsiElement realPlace,
                                                         @NotNull final PsiScopeProcessor processor) {
    // Augmentations are scanned only if at least one found declaration is exported. Their
    // declarations feed the same processor, so the caller sees them in processor.getResults().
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

  private static boolean isAcceptableMergeSymbol(@NotNull final JSQualifiedNamedElement element,
                                                 @NotNull final PsiElement currentSource,
                                                 @NotNull final Collection<PsiElement> result,
                                                 boolean modulesOnly) {
    // The order matters. Duplicates are rejected first. Global module export declarations are
    // accepted next, even when modulesOnly is set. Classes then need an explicitly declared
    // namespace.
    if (result.contains(element)) return false;
    if (element instanceof TypeScriptGlobalModuleExportDeclaration) return true;
    if (modulesOnly && !(element instanceof TypeScriptModule)) return false;

    if (!ES6PsiUtil.isElementCanBeExported(element)) {
      return false;
    }

    if (element instanceof JSClass && !element.isNamespaceExplicitlyDeclared()) {
      return false;
    }

    final PsiElement externalModule = ES6PsiUtil.findExternalModule(element);

    // Elements outside any external module only need to be accessible from the source.
    if (externalModule == null) {
      return checkModulesAccess(currentSource, element);
    }

    final PsiElement externalSourceModule = ES6PsiUtil.findExternalModule(currentSource);
    // An element inside an external module must pass one of three checks: share the source's
    // external module, be reachable through an augmentation, or sit in a global-scope
    // augmentation. It must then also be accessible and exported.
    if (!externalModulesEqual(externalModule, externalSourceModule) &&
        !checkAugmentationAccess(element, externalModule, currentSource) &&
        !checkGlobalAugmentation(element)) {
      return false;
    }


    return checkModulesAccess(currentSource, element) && ES6ImportHandler.isExported(element);
  }

  private static boolean checkGlobalAugmentation(@NotNull PsiElement element) {
    // Climbs through nested TypeScriptModule export scopes until one is a global-scope
    // augmentation. It stops at the first non-module scope, such as a file.
    PsiElement scope = ES6PsiUtil.getExportScope(element);
    while (scope instanceof TypeScriptModule && !((TypeScriptModule)scope).isGlobalScopeAugmentation()) {
      scope = ES6PsiUtil.getExportScope(scope);
    }
    return scope instanceof TypeScriptModule && ((TypeScriptModule)scope).isGlobalScopeAugmentation();
  }

  private static boolean externalModulesEqual(@Nullable PsiElement module, @Nullable PsiElement sourceModule) {
    // Modules are equal by identity, by isEquivalentTo, or when both are TypeScriptModules with
    // the same non-null qualified name; a null module matches only a null source.
    if (module == sourceModule) return true;
    if (module == null) return false;
    if (module.isEquivalentTo(sourceModule)) return true;
    if (module instanceof TypeScriptModule && sourceModule instanceof TypeScriptModule) {
      final String qName = ((TypeScriptModule)module).getQualifiedName();
      return qName != null && qName.equals(((TypeScriptModule)sourceModule).getQualifiedName());
    }
    return false;
  }

  private static void addAugmentationsForModuleResults(@NotNull PsiElement currentSource, @NotNull Collection<PsiElement> result) {
    // Only external modules among the results, or the external modules that export-assign an
    // internal one, get their augmentations appended.
    if (result.size() > 0) {
      final Collection<PsiElement> externalModules = getModulesForAugmentations(result);
      if (!externalModules.isEmpty()) {
        result.addAll(TypeScriptAugmentationUtil.getAugmentations(currentSource, externalModules));
      }
    }
  }

  private static Collection<PsiElement> getModulesForAugmentations(@NotNull Collection<PsiElement> result) {
    ArrayList<PsiElement> modules = ContainerUtil.newArrayList();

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
            // The export assignment's reference is compared with the module's qualified name minus
            // the external module prefix.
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
      String name = ((TypeScriptModule)externalModule).getQualifiedName();
      if (moduleQualifiedName == null || name == null) return moduleQualifiedName;

      // Example: module "ext.Inner" with external name "ext" gives index 0 and position 4, so the
      // method returns "Inner". If nothing follows the prefix, the full name is returned
      // unchanged.
      int indexOfExternalModule = moduleQualifiedName.indexOf(name);
      if (indexOfExternalModule != -1) {
        int position = indexOfExternalModule + name.length() + 1;
        return position < moduleQualifiedName.length() ? moduleQualifiedName.substring(position) : moduleQualifiedName;
      }
    }
    return moduleQualifiedName;
  }

  private static String getQualifiedNameForModule(@NotNull String name, PsiElement module) {
    // For example, "C" in a module named "A.B" becomes "A.B.C"; any non-module scope leaves the
    // name as it is.
    return module instanceof TypeScriptModule ? ((TypeScriptModule)module).getQualifiedName() + "." + name : name;
  }

  private static boolean isRealModuleOfImplicitModule(PsiElement module, PsiElement element) {
    // The real module is matched by identity, not equivalence.
    return module instanceof TypeScriptImplicitModule && ((TypeScriptImplicitModule)module).getRealModule() == element;
  }

  public static boolean checkAugmentationAccess(@NotNull final PsiElement element, @NotNull PsiElement module, @Nullable PsiElement source) {
    // Augmentation elements always pass. Otherwise the source container must match the module by
    // equivalence or by equal qualified name, or be an augmentation module itself. The source
    // container is the source when it is a module, and its export scope otherwise.
    if (TypeScriptPsiUtil.isAugmentationModule(element)) return true;

    PsiElement sourceContainer;
    if (source instanceof TypeScriptModule) {
      sourceContainer = source;
    }
    else {
      sourceContainer = source == null ? null : ES6PsiUtil.getExportScope(source);
    }
    if (!module.isEquivalentTo(sourceContainer) &&
        (!(module instanceof JSQualifiedNamedElement) || !(sourceContainer instanceof JSQualifiedNamedElement) ||
         !StringUtil.equals(((JSQualifiedNamedElement)module).getQualifiedName(), ((JSQualifiedNamedElement)sourceContainer).getQualifiedName())) &&
        !TypeScriptPsiUtil.isAugmentationModule(element) &&
        !TypeScriptPsiUtil.isAugmentationModule(sourceContainer)) {
      return false;
    }
    return true;
  }

  public static boolean checkModulesAccess(@NotNull PsiElement source, @NotNull PsiElement element) {
    // Access is allowed exactly when the checker reports no problem (returns null).
    return TypeScriptModuleAccessibilityChecker.INSTANCE.check(source, element) == null;
  }
}
