/*
 * Resolves TypeScript type and value names, including dotted names, to the PSI elements they refer
 * to, and returns them as a JSTypeResolveResult. A dotted name is split into a chain of
 * SubTypeVisitor objects. The leftmost part is looked up from the source element outward through
 * enclosing modules and the file; each later part is looked up inside the module or file found for
 * the part before it. Lookups go through imports, import-equals statements and export assignments
 * to reach the declarations behind them. Each step filters candidates with the accessibility
 * checkers. A shared set of (name, place) pairs stops lookups that come back to where they
 * started.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.accessibility.ES6ImportAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptConfigAccessibilityChecker;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared handler reached through getInstance; the protected constructor still lets subclasses be
 * created.
 */
public class TypeScriptImportHandler extends JSImportHandler {
  private final static TypeScriptImportHandler INSTANCE = new TypeScriptImportHandler();

  protected TypeScriptImportHandler() {
  }

  public static TypeScriptImportHandler getInstance() {
    return INSTANCE;
  }

  /**
   * Type-position lookup: the same walk as resolveName, but in strict type context, so only
   * definitions that count as named type containers are kept. Each call starts with an empty
   * visited set.
   */
  @Override
  public JSTypeResolveResult resolveTypeName(@NotNull String type, @NotNull PsiElement context) {
    return resolveNameImpl(type, context, true, new THashSet<Pair<JSQualifiedName, PsiElement>>());
  }

  /**
   * Value-position lookup: no strict type filtering. Each call gets its own empty visited set.
   */
  @NotNull
  @Override
  public JSTypeResolveResult resolveName(@NotNull String type, @NotNull PsiElement source) {
    return resolveNameImpl(type, source, false, new THashSet<Pair<JSQualifiedName, PsiElement>>());
  }

  /**
   * Common body of the public lookups and of the recursive lookup in processAssignExpression,
   * which passes in its caller's visited set. In non-TypeScript code it returns the raw name with
   * no elements. Otherwise it collects every candidate, drops any that the module or config
   * accessibility checkers reject, and names the result after the first candidate left.
   */
  @NotNull
  private static JSTypeResolveResult resolveNameImpl(@NotNull String type,
                                                     @NotNull PsiElement sourceRaw,
                                                     boolean typeContext,
                                                     @NotNull Set<Pair<JSQualifiedName, PsiElement>> visited) {
    // Lookups start from the nearest enclosing scope-like element rather than the exact leaf; if
    // none is found, the raw element is used.
    final PsiElement source = ObjectUtils.notNull(getSourceElement(sourceRaw), sourceRaw);
    if (!DialectDetector.isTypeScript(source)) return new JSTypeResolveResult(type, (Collection<PsiElement>)null);

    final JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedName(type);
    Collection<? extends PsiElement> elements = resolveTypeElements(qualifiedName, source, visited, typeContext);
    // A checker returns null when the element may be seen from the source, so an element stays
    // only when both checkers return null.
    elements = ContainerUtil.filter(elements, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement element) {
        return TypeScriptModuleAccessibilityChecker.INSTANCE.check(source, element) == null &&
               TypeScriptConfigAccessibilityChecker.INSTANCE.check(source, element) == null;
      }
    });

    // If nothing survives, the result is unresolved and carries the original name, exactly like
    // the non-TypeScript case.
    if (elements.isEmpty()) return new JSTypeResolveResult(type, (Collection<PsiElement>)null);

    final PsiElement element = ContainerUtil.getFirstItem(elements);
    // Elements without a qualified name, such as an import statement, give an empty name, and a
    // null qualified name also becomes empty.
    final String qName = element instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)element).getQualifiedName() : "";
    return new JSTypeResolveResult(qName == null ? "" : qName, elements);
  }

  /**
   * Picks the scope element that lookups start from: the nearest JSSourceElement at or above the
   * element. Inside a type annotation it keeps climbing, module, file and null results are
   * returned as they are, a block is replaced by its owning function, and a statement directly
   * inside a top-level container is replaced by that container.
   */
  private static PsiElement getSourceElement(@NotNull PsiElement sourceRaw) {
    final PsiElement source = PsiTreeUtil.getNonStrictParentOfType(sourceRaw, JSSourceElement.class);
    // Climbs from the raw element's parent, not from the type, so the search moves one level up on
    // each call until it is out of the type node.
    if (source instanceof TypeScriptType) return getSourceElement(sourceRaw.getParent());
    if (source instanceof TypeScriptModule || source instanceof JSFile || source == null) return source;
    final PsiElement parent = source.getParent();
    if (source instanceof JSBlockStatement) {
      return parent instanceof JSFunction ? parent : source;
    }
    return parent != null && TypeScriptPsiUtil.isTopLevelContainer(parent) ? parent : source;
  }


  /**
   * Returns the qualified name of the first JSQualifiedNamedElement the walk finds, or an empty
   * string when none turns up. The walk stops as soon as one is stored, because isDone then
   * reports true.
   */
  @Override
  public String getQualifiedNameResolvedType(@NotNull String type, @NotNull PsiElement context) {

    final Ref<JSQualifiedNamedElement> resultValue = new Ref<JSQualifiedNamedElement>();

    final SubTypeVisitor visitor = new SubTypeVisitor();
    visitor.source = context;
    visitor.visited = new THashSet<Pair<JSQualifiedName, PsiElement>>();
    // typeContext is left false here, so this lookup uses value rules, not strict type rules.
    visitor.parent = new TypeScriptHierarchyVisitor() {
      @Override
      public boolean accept(PsiElement qualifierResult) {
        if (qualifierResult instanceof JSQualifiedNamedElement) {
          resultValue.set((JSQualifiedNamedElement)qualifierResult);
          return true;
        }
        return false;
      }

      @Override
      public boolean isDone() {
        return resultValue.get() != null;
      }
    };
    visitor.processQualifier(JSQualifiedNameImpl.fromQualifiedName(type));
    return resultValue.get() == null ? "" : resultValue.get().getQualifiedName();
  }

  /**
   * Runs a full walk for qualifiedName and gathers every final match into a hash set, so
   * duplicates reached by different paths appear once.
   */
  @NotNull
  private static Set<? extends PsiElement> resolveTypeElements(@NotNull final JSQualifiedName qualifiedName,
                                                               @NotNull final PsiElement source,
                                                               @NotNull Set<Pair<JSQualifiedName, PsiElement>> visited,
                                                               boolean typeContext) {
    final THashSet<PsiElement> result = new THashSet<PsiElement>();
    final SubTypeVisitor visitor = new SubTypeVisitor();
    visitor.source = source;
    visitor.typeContext = typeContext;
    visitor.visited = visited;
    // accept returns false and isDone never reports true, so no branch of the walk ends early and
    // every match is gathered.
    visitor.parent = new TypeScriptHierarchyVisitor() {
      @Override
      public boolean accept(PsiElement qualifierResult) {
        result.add(qualifierResult);
        return false;
      }

      @Override
      public boolean isDone() {
        return false;
      }
    };
    visitor.processQualifier(qualifiedName);
    return result;
  }

  /**
   * Looks up name from source and hands each match to the visitor, first following import
   * statements, imports, module aliases and export assignments to what they point at. Returns true
   * when the visitor asks to stop, and also when at least one local result got past the strict
   * type filter; callers in this class ignore the value.
   */
  private static boolean findReferencedElements(@NotNull String name,
                                               @NotNull PsiElement source,
                                               boolean localResolve,
                                               TypeScriptElementVisitor accumulatedElementsVisitor) {
    final boolean strictTypeContext = accumulatedElementsVisitor.isStrictTypeContext();
    Collection<? extends PsiElement> localResults = getLocalResults(name, source, localResolve, accumulatedElementsVisitor);
    boolean methodAccepted = false;
    for (PsiElement element : localResults) {
      // In strict type context, entries that are not named type container definitions are skipped
      // completely and do not set the return flag.
      if (strictTypeContext && !TypeScriptPsiUtil.isNamedTypeContainerDefinition(element)) continue;
      boolean accepted = false;
      if (element instanceof TypeScriptImportStatement) {
        final TypeScriptExternalModuleReference externalModuleReference = ((TypeScriptImportStatement)element).getExternalModuleReference();
        final TypeScriptEntityName internalModuleReference = ((TypeScriptImportStatement)element).getInternalModuleReference();
        if (externalModuleReference != null) {
          // An import with an external module reference can resolve to several files or modules;
          // only top-level containers are looked at.
          final Collection<PsiElement> resolveResults = externalModuleReference.multiResolve();
          for (PsiElement resolve : resolveResults) {
            if (resolve != null) {
              if (TypeScriptPsiUtil.isTopLevelContainer(resolve)) {
                // A module with an export assignment stands for whatever is assigned, so the
                // assignment is followed instead of the module itself being accepted.
                TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(resolve);
                if (exportAssignment != null) {
                  accepted = processAssignExpression(exportAssignment, accumulatedElementsVisitor);
                }
                else if (accumulatedElementsVisitor.accept(resolve)) {
                  return true;
                }
                else {
                  accepted = true;
                }
              }
            }
          }
        }
        else if (internalModuleReference != null) {
          // An import-equals with an internal module reference, for example import X = A.B, is
          // followed to the modules A.B resolves to.
          accepted = processWithResolveImportReferences(convertToPsiElements(internalModuleReference.multiResolve(false)),
                                                        accumulatedElementsVisitor,
                                                        ContainerUtil.<PsiElement>newHashSet());
        }
      }
      else if (element instanceof TypeScriptModule) {
        // Named modules are always passed to the visitor and count as handled, whatever the
        // visitor returns; a module with a null qualified name falls through and is offered below.
        String qName = ((TypeScriptModule)element).getQualifiedName();
        if (qName != null) {
          accumulatedElementsVisitor.accept(element);
          accepted = true;
        }
      }
      else if (isImport(element)) {
        accepted = resolveImport(element, accumulatedElementsVisitor, ContainerUtil.<PsiElement>newHashSet());
      }
      // Entries that no branch handled are offered to the visitor as they are.
      if (!accepted) {
        if (accumulatedElementsVisitor.accept(element)) {
          return true;
        }
      }
      methodAccepted = true;
    }
    return methodAccepted;
  }

  @NotNull
  private static TypeScriptModuleDeclarationsProcessor createProcessor(@NotNull String name,
                                                                       TypeScriptElementVisitor accumulatedElementsVisitor) {
    return new TypeScriptModuleDeclarationsProcessor(name, accumulatedElementsVisitor.isStrictTypeContext());
  }

  /**
   * Turns resolve results into their elements and drops results with a null element.
   */
  private static Collection<PsiElement> convertToPsiElements(ResolveResult[] results) {
    return ContainerUtil.mapNotNull(results, new Function<ResolveResult, PsiElement>() {
      @Override
      public PsiElement fun(ResolveResult result) {
        return result.getElement();
      }
    });
  }

  /**
   * The kinds that resolveImport knows how to follow to their targets.
   */
  private static boolean isImport(PsiElement element) {
    return element instanceof ES6ImportExportSpecifier || element instanceof ES6ImportedBinding
           || element instanceof TypeScriptImportStatement || element instanceof ES6ImportExportSpecifierAlias || element instanceof JSExportAssignment;
  }

  /**
   * Follows one import-like element to its targets and passes them to the visitor. The visited set
   * blocks cycles between re-exports: an element seen before returns false right away. A null set
   * disables that check.
   */
  private static boolean resolveImport(PsiElement element, TypeScriptElementVisitor accumulatedElementsVisitor, Set<PsiElement> visited) {
    if (visited != null && !visited.add(element)) return false;
    boolean accepted = false;
    if (element instanceof TypeScriptImportStatement) {
      accepted = processWithResolveImportReferences(((TypeScriptImportStatement)element).findReferencedElements(), accumulatedElementsVisitor, visited);
    }
    else if (element instanceof ES6ImportExportSpecifier) {
      accepted = processWithResolveImportReferences(convertToPsiElements(((ES6ImportExportSpecifier)element).resolveOverAliases(visited)), accumulatedElementsVisitor, visited);
    }
    else if (element instanceof ES6ImportedBinding) {
      accepted = processWithResolveImportReferences(((ES6ImportedBinding)element).findReferencedElements(), accumulatedElementsVisitor, visited);
    }
    else if (element instanceof ES6ImportExportSpecifierAlias) {
      // An alias inside an import or export specifier is followed through its owning specifier.
      ES6ImportExportSpecifier specifier = ((ES6ImportExportSpecifierAlias)element).findSpecifierElement();
      if (specifier != null) {
        accepted = processWithResolveImportReferences(convertToPsiElements(specifier.resolveOverAliases()), accumulatedElementsVisitor, visited);
      } else {
        // for ES6 export cases like export {A};
        if (accumulatedElementsVisitor.accept(element)) {
          return true;
        }
        accepted = true;
      }
    }
    else if (element instanceof JSExportAssignment) {
      accepted = processAssignExpression(((JSExportAssignment)element), accumulatedElementsVisitor);
    }
    return accepted;
  }

  /**
   * Feeds each element to the visitor, first following it if it is import-like. Returns true as
   * soon as the visitor asks to stop; otherwise the flag reports whether the elements were
   * handled.
   */
  private static boolean processWithResolveImportReferences(final Collection<? extends PsiElement> elements,
                                                            final TypeScriptElementVisitor accumulatedElementsVisitor, Set<PsiElement> visited) {
    boolean accepted = false;
    for (PsiElement importResolveElement : elements) {
      if (isImport(importResolveElement)) {
        accepted = resolveImport(importResolveElement, accumulatedElementsVisitor, visited);
      }
      else if (accumulatedElementsVisitor.accept(importResolveElement)) {
        return true;
      }
      else {
        accepted = true;
      }
    }
    return accepted;
  }

  /**
   * True for a plain name such as foo, false for a.foo or for a reference with no name.
   */
  public static boolean isSimpleRefWithoutQualifier(@NotNull JSReferenceExpression expression) {
    return expression.getQualifier_2() == null && !StringUtil.isEmpty(expression.getReferenceName());
  }

  /**
   * Finds declarations of name as seen from source, starting in the innermost module or file and
   * moving out through export scopes. A local resolve returns the first non-empty scope. Otherwise
   * an enclosing class of that name wins. If not, a scope that yields imports or matches found
   * globally by qualified name ends the search, unless this is a qualifier part. Qualifier parts
   * go through every scope and build up results.
   */
  @NotNull
  private static Collection<? extends PsiElement> getLocalResults(@NotNull String name, @NotNull PsiElement source, boolean localResolve, TypeScriptElementVisitor accumulatedElementsVisitor) {
    // Non-strict, so a module or file passed as source is its own scope, which is how qualifier
    // lookups from SubTypeVisitor.accept search inside a found module.
    final PsiElement moduleParent = PsiTreeUtil.getNonStrictParentOfType(source, TypeScriptModule.class, PsiFile.class);
    PsiElement module = moduleParent;
    final boolean isExternalModule = module instanceof JSFile && ((JSFile)module).isCommonJSModule();
    boolean isModule = module instanceof TypeScriptModule || isExternalModule;
    final PsiElement parent = source.getParent();

    // When an enclosing class with that name is found, only modules with the same qualified name
    // are added from the global index (modulesOnly is true).
    Collection<? extends PsiElement> localElements = getLocalClassesIfExists(name, source, localResolve, accumulatedElementsVisitor, module, parent);
    if (localElements != null) {
      ArrayList<PsiElement> elements = ContainerUtil.newArrayList(localElements);
      filterAndAddGlobalResolvedElements(source, accumulatedElementsVisitor, elements, getQualifiedNameForModule(name, module), true);
      return elements;
    }

    // One processor serves every scope in the loop and never clears its list, so getResults in an
    // outer scope still holds matches from inner scopes.
    final TypeScriptModuleDeclarationsProcessor processor = createProcessor(name, accumulatedElementsVisitor);
    // Declarations are checked for visibility from the visitor's source, which can differ from the
    // scope element being searched.
    PsiElement realPlace = accumulatedElementsVisitor.getSource();
    if (realPlace == null) realPlace = source;

    Collection<PsiElement> result = ContainerUtil.newSmartList();
    for (; module != null; module = getParentModuleOrFile(module)) {
      ES6PsiUtil.processES6DeclarationsInScope((JSElement)module, processor, ResolveState.initial(), moduleParent, realPlace,
                                               !accumulatedElementsVisitor.isQualifier());

      final Collection<? extends PsiElement> elements = processor.getResults();
      // A local resolve inside a found module or file returns the first scope with any match and
      // never asks the global index.
      if (localResolve) {
        if (!ContainerUtil.isEmpty(elements)) {
          return elements;
        }
      }
      else {
        if (elements != null) {
          Collection<PsiElement> notPublic = null;
          // In a CommonJS-style file, any local declaration shadows everything else and is
          // returned unfiltered.
          if (isExternalModule && !elements.isEmpty()) {
            return elements;
          }
          for (PsiElement element : elements) {
            if (isImportOrBinding(element)) {
              result.add(element);
            }
            // Declarations with a non-public access type are kept apart, except the real module
            // behind an implicit module, which is not treated as private to it.
            if (element instanceof JSAttributeListOwner) {
              final JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();
              if (list != null && list.getAccessType() != JSAttributeList.AccessType.PUBLIC &&
                  !isRealModuleOfImplicitModule(module, element)) {
                if (notPublic == null) notPublic = ContainerUtil.newArrayList();
                notPublic.add(element);
              }
            }
          }
          // For a plain name inside a module, non-public local declarations win over everything
          // found outside.
          if (!accumulatedElementsVisitor.isQualifier() && isModule && !ContainerUtil.isEmpty(notPublic)) {
            return notPublic;
          }
        }
        // Looks up the name under the current module's qualified name in the global index, so
        // members of the same module from other files are found.
        String qName = getQualifiedNameForModule(name, module);
        filterAndAddGlobalResolvedElements(source, accumulatedElementsVisitor, result, qName, false);
      }
      // Qualifier parts go on through every outer scope and gather results; a plain name stops at
      // the first scope that gives any.
      if (!accumulatedElementsVisitor.isQualifier() && !result.isEmpty()) return result;
    }

    return result;
  }

  /**
   * For a module named A.B and name C the result is A.B.C; for a file or null module the name
   * stays C.
   */
  private static String getQualifiedNameForModule(@NotNull String name, PsiElement module) {
    return module instanceof TypeScriptModule ? ((TypeScriptModule)module).getQualifiedName() + "." + name : name;
  }

  /**
   * Next scope outward for getLocalResults; null ends its loop.
   */
  @Nullable
  public static JSElement getParentModuleOrFile(PsiElement module) {
    return ES6PsiUtil.getExportScope(module);
  }

  /**
   * Only import specifiers, their aliases and imported bindings are copied into getLocalResults'
   * result; other local declarations reach it through the global index.
   */
  private static boolean isImportOrBinding(PsiElement element) {
    return element instanceof ES6ImportSpecifier || element instanceof ES6ImportSpecifierAlias || element instanceof ES6ImportedBinding;
  }

  /**
   * Adds the global index matches for qName whose module, config and ES6 import checkers all
   * return null for the visitor's source. With modulesOnly, only TypeScriptModule elements are
   * added.
   */
  private static void filterAndAddGlobalResolvedElements(@NotNull PsiElement source,
                                                         final TypeScriptElementVisitor accumulatedElementsVisitor,
                                                         Collection<PsiElement> result,
                                                         String qName,
                                                         final boolean modulesOnly) {
    result.addAll(ContainerUtil.filter(TypeScriptClassResolver.getInstance().findElementsByQNameAndPlace(qName, source),
                                       new Condition<PsiElement>() {
                                         @Override
                                         public boolean value(PsiElement element) {
                                           if (modulesOnly && !(element instanceof TypeScriptModule)) {
                                             return false;
                                           }
                                           final PsiElement place = accumulatedElementsVisitor.getSource();
                                           return TypeScriptModuleAccessibilityChecker.INSTANCE.check(place, element) == null &&
                                                  TypeScriptConfigAccessibilityChecker.INSTANCE.check(place, element) == null &&
                                                  ES6ImportAccessibilityChecker.INSTANCE.check(place, element) == null;
                                         }
                                       }));
  }

  /**
   * Looks for a class named name on the path from source up to its module and returns the first
   * level that yields one, or null. Local resolves, qualifier parts and sources that are the
   * module or its direct child skip this search.
   */
  @Nullable
  private static Collection<? extends PsiElement> getLocalClassesIfExists(@NotNull String name,
                                                                          @NotNull PsiElement source,
                                                                          boolean localResolve,
                                                                          TypeScriptElementVisitor accumulatedElementsVisitor,
                                                                          PsiElement module,
                                                                          PsiElement parent) {
    if (!(!localResolve && module != parent && module != source && !accumulatedElementsVisitor.isQualifier())) return null;

    final ArrayList<PsiElement> result = ContainerUtil.newArrayList();

    PsiElement currentParent = source;
    while (currentParent != module && currentParent != null) {
      // The climb stops at members of a top-level container, so only classes nested inside such a
      // member are found here.
      if (TypeScriptPsiUtil.isTopLevelContainerMember(currentParent)) break;
      if (currentParent instanceof JSClass && StringUtil.equals(((JSClass)currentParent).getName(), name)) {
        result.add(currentParent);
      }
      else if (currentParent instanceof JSElement && isClassScopeElement(currentParent)) {
        // At scope levels outside the excluded kinds, classes declared under that name in the
        // scope count too.
        for (JSElement element : JSResolveUtil.findNamedElementsInScope(name, (JSElement)currentParent)) {
          if (element instanceof JSClass) result.add(element);
        }
      }
      if (!result.isEmpty()) return result;
      currentParent = currentParent.getParent();
    }
    return null;
  }

  /**
   * Nodes of these kinds are not searched for named classes while climbing in
   * getLocalClassesIfExists.
   */
  private static boolean isClassScopeElement(PsiElement currentParent) {
    return !(currentParent instanceof TypeScriptType) &&
           !(currentParent instanceof JSAttributeList) &&
           !(currentParent instanceof JSArgumentList) &&
           !(currentParent instanceof JSParameterList) &&
           !(currentParent instanceof JSCallExpression) &&
           !(currentParent instanceof JSReturnStatement);
  }

  /**
   * True when element is the module that an implicit module stands for.
   */
  private static boolean isRealModuleOfImplicitModule(PsiElement module, PsiElement element) {
    return module instanceof TypeScriptImplicitModule && ((TypeScriptImplicitModule)module).getRealModule() == element;
  }

  /**
   * Collects declarations whose name equals the lookup name while ES6PsiUtil walks a scope.
   * execute always returns true, so the walk never stops early.
   */
  private static class TypeScriptModuleDeclarationsProcessor extends JSResolveProcessorBase {
    private final boolean myStrictTypeContext;
    /**
     * Created on the first match, so getResults returns null, not an empty list, when nothing
     * matched.
     */
    private List<PsiElement> myResults;

    public TypeScriptModuleDeclarationsProcessor(@NotNull String name, boolean strictTypeContext) {
      super(name);
      myStrictTypeContext = strictTypeContext;
    }

    @Override
    public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
      if (!myName.equals(ResolveProcessor.getName(element))) {
        return true;
      }

      // In strict type context an import or export specifier is kept only when it refers to a
      // named type container; any other element must be such a definition itself.
      if (myStrictTypeContext &&
          (element instanceof ES6ImportExportSpecifier ? !TypeScriptPsiUtil.referencesNamedTypeContainer((ES6ImportExportSpecifier)element)
                                                       : !TypeScriptPsiUtil.isNamedTypeContainerDefinition(element))) {
        return true;
      }

      if (myResults == null) myResults = ContainerUtil.newSmartList();
      myResults.add(element);

      return true;
    }

    @Nullable
    public List<PsiElement> getResults() {
      return myResults;
    }
  }

  /**
   * One link of the chain built for a dotted name. For A.B.C the outer visitor owns C and its
   * sub-visitors own B and A. The A link searches from the source; each match is passed up to the
   * B link, which searches B inside it when it is a module or file, and so on until C's matches
   * reach the caller's visitor.
   */
  private static final class SubTypeVisitor implements TypeScriptHierarchyVisitor {
    private TypeScriptHierarchyVisitor parent;
    private PsiElement source;
    private String name;
    private Set<Pair<JSQualifiedName, PsiElement>> visited;
    private boolean typeContext;
    /**
     * Set only on sub-visitors; it lets qualifier lookups go through every scope and skip the
     * class and non-public shortcuts in getLocalResults. Sub-visitors do not copy typeContext, so
     * strict type filtering applies only to the last part.
     */
    private boolean isQualifier = false;

    /**
     * Adapter given to findReferencedElements. Each element goes on to this link's parent at most
     * once per adapter, and the adapter passes along this link's source, flags and shared visited
     * set.
     */
    private TypeScriptElementVisitor createSimpleExpressionVisitor() {
      return new TypeScriptElementVisitor() {
        private THashSet<PsiElement> accepted;

        @Override
        public boolean accept(PsiElement element) {
          if (accepted == null) {
            accepted = new THashSet<PsiElement>();
          }
          // A repeat element returns false, so the search goes on without handing it up a second
          // time.
          if (!accepted.add(element)) return false;
          return parent.accept(element);
        }

        @Override
        public PsiElement getSource() {
          return source;
        }

        @Override
        public boolean isStrictTypeContext() {
          return typeContext;
        }

        @Override
        public boolean isQualifier() {
          return isQualifier;
        }

        @Override
        public Set<Pair<JSQualifiedName, PsiElement>> visited() {
          return visited;
        }
      };
    }

    @Override
    public boolean accept(PsiElement qualifierResult) {
      // Only modules and files can hold the next name part; other matches for a qualifier are
      // dropped.
      if (qualifierResult instanceof TypeScriptModule || qualifierResult instanceof JSFile) {
        findReferencedElements(name, qualifierResult, true, createSimpleExpressionVisitor());
      }
      // Tells the search for this part to stop once the caller's visitor is satisfied.
      return parent.isDone();
    }

    @Override
    public boolean isDone() {
      return parent.isDone();
    }

    /**
     * The sub-visitor keeps the same source and visited set, so every link searches from the
     * original place and shares cycle protection.
     */
    public SubTypeVisitor createSubVisitor() {
      final SubTypeVisitor visitor = new SubTypeVisitor();
      visitor.parent = this;
      visitor.source = source;
      visitor.visited = visited;
      visitor.isQualifier = true;
      return visitor;
    }

    public void processQualifier(final JSQualifiedName qualifiedName) {
      // The same name from the same place is not processed twice, which ends cycles through export
      // assignments that resolve back to themselves.
      if (!visited.add(Pair.create(qualifiedName, source))) {
        return;
      }
      name = qualifiedName.getName();
      final JSQualifiedName qualifier = qualifiedName.getParent();
      if (qualifier != null) {
        // For A.B.C, the recursion goes down to A before any search runs; later parts are searched
        // only inside what the earlier parts resolved to.
        createSubVisitor().processQualifier(qualifier);
      }
      else {
        findReferencedElements(name, source, false, createSimpleExpressionVisitor());
      }
    }
  }

  /**
   * Follows an export assignment to what it exports and passes that to the visitor. A named
   * initializer is resolved again from the assignment's position with the caller's type mode and
   * visited set. A class expression is accepted directly. A reference expression is passed on as
   * its resolve targets.
   */
  private static boolean processAssignExpression(JSExportAssignment assignment,
                                                 final TypeScriptElementVisitor accumulatedElementsVisitor) {
    boolean accepted = false;
    String referenceName = assignment.getInitializerReference();
    if (referenceName != null) {
      final JSTypeResolveResult result =
        resolveNameImpl(referenceName, assignment, accumulatedElementsVisitor.isStrictTypeContext(), accumulatedElementsVisitor.visited());
      accepted = processWithResolveImportReferences(result.getElements(), accumulatedElementsVisitor, ContainerUtil.<PsiElement>newHashSet());
    }
    else {
      final JSExpression assignmentExpression = assignment.getExpression();
      if (assignmentExpression instanceof JSClassExpression) {
        // The class expression counts as handled, so true is returned whatever the visitor
        // answers.
        accumulatedElementsVisitor.accept(assignmentExpression);
        return true;
      }
      else if (assignmentExpression instanceof JSReferenceExpression) {
        // This path passes no visited set, so resolveImport does not check these targets for
        // cycles.
        return processWithResolveImportReferences(convertToPsiElements(((JSReferenceExpression)assignmentExpression).multiResolve(false)),
                                                  accumulatedElementsVisitor, null);
      }
    }
    return accepted;
  }

  /**
   * Receiver for one name part's matches; accept returns true to stop the search, and isDone
   * reports whether the overall walk is finished.
   */
  private interface TypeScriptHierarchyVisitor {
    boolean accept(PsiElement qualifierResult);

    boolean isDone();
  }

  /**
   * What findReferencedElements needs from its caller: a sink whose accept returns true to stop,
   * the place used for accessibility checks, the strict type and qualifier flags, and the shared
   * visited set.
   */
  private interface TypeScriptElementVisitor {
    boolean accept(PsiElement qualifierResult);

    @Nullable
    PsiElement getSource();

    boolean isStrictTypeContext();

    boolean isQualifier();

    Set<Pair<JSQualifiedName, PsiElement>> visited();
  }

}
