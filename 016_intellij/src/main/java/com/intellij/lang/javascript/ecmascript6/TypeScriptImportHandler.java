/*
 * Resolves TypeScript names, possibly dotted, to the PSI declarations they denote, for the
 * JavaScript import handler. A dotted name is resolved left to right by chaining SubTypeVisitor
 * instances: each qualifier component is resolved first, and every module or file it yields is
 * searched for the next component. The final matches go to a root visitor that either collects all
 * of them or stops at the first qualified-named one. getLocalResults finds raw candidates by
 * walking outward from the place through enclosing modules to the file and querying globally
 * indexed declarations by qualified name; findReferencedElements then unwraps imports, specifiers,
 * aliases, bindings and export assignments into the declarations behind them. A shared visited set
 * of (name, place) pairs ends repeated resolution of the same name from the same place, and
 * accessibility checkers filter results against the original place of the lookup.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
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
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageStatementImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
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
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportHandler extends JSImportHandler {

  /**
   * Shared instance returned by getInstance; the constructor is protected, so subclasses can still
   * be created.
   */
  private static final TypeScriptImportHandler INSTANCE = new TypeScriptImportHandler();

  protected TypeScriptImportHandler() {
  }

  /**
   * Resolves one component of a dotted name: the qualifier goes to a child visitor, and each
   * module or file that child reports is searched for this visitor's own component, with matches
   * passed up to parent.
   */
  private static final class SubTypeVisitor implements TypeScriptHierarchyVisitor {

    /**
     * Receives this visitor's final matches: for the root it is the caller's collector, for a
     * child it is the visitor that handles the next name component.
     */
    private TypeScriptHierarchyVisitor parent;
    /**
     * Original place of the lookup; children inherit it, so accessibility checks always refer to
     * where the name was written, not to the container being searched.
     */
    private PsiElement source;

    /**
     * Last component of the name this visitor resolves; processQualifier sets it before any search
     * reads it.
     */
    private String name;
    /**
     * (qualified name, place) pairs already processed, shared by reference with child visitors and
     * with nested lookups started from export assignments.
     */
    private Set<Pair<JSQualifiedName, PsiElement>> visited;
    /**
     * When true, candidates must be named type container definitions; createSubVisitor leaves it
     * false, so qualifier components are resolved without that filter.
     */
    private boolean typeContext;

    /**
     * True for child visitors resolving a qualifier; getLocalResults then keeps collecting from
     * all enclosing scopes and skips both the nested-class shortcut and the non-public early
     * return.
     */
    private boolean isQualifier = false;

    /**
     * Adapts this visitor to the element-visitor interface that findReferencedElements works with,
     * forwarding each distinct element to parent.
     */
    private TypeScriptElementVisitor createSimpleExpressionVisitor() {
      return new TypeScriptElementVisitor() {

        // Created lazily on the first accept; each adapter has its own set, so duplicates are
        // dropped only within one search.
        private THashSet<PsiElement> accepted;

        @Override
        public boolean accept(PsiElement element) {

          if (accepted == null) {
            accepted = new THashSet<>();
          }

          // A repeated element returns false, meaning "keep going", without reaching the parent a
          // second time.
          if (!accepted.add(element)) {
            return false;
          }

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

    /**
     * Only modules and files can contain the next component, so other qualifier results are
     * ignored; the local search finds only declarations inside qualifierResult.
     */
    @Override
    public boolean accept(PsiElement qualifierResult) {
      if (qualifierResult instanceof TypeScriptModule || qualifierResult instanceof JSFile) {
        findReferencedElements(name, qualifierResult, true, createSimpleExpressionVisitor());
      }

      // Reports the root's state, so a child stops feeding qualifier results once the root
      // collector is satisfied.
      return parent.isDone();
    }

    /**
     * Child for the qualifier part of a name; sharing visited means a cycle through the same
     * qualifier and place is cut at the shared set.
     */
    public SubTypeVisitor createSubVisitor() {
      final SubTypeVisitor visitor = new SubTypeVisitor();
      visitor.parent = this;
      visitor.source = source;
      visitor.visited = visited;
      visitor.isQualifier = true;
      return visitor;
    }

    public void processQualifier(JSQualifiedName qualifiedName) {
      // This name was already handled from this place, for example through an export assignment
      // that refers back; returning here ends the recursion.
      if (!visited.add(Pair.create(qualifiedName, source))) {
        return;
      }

      // For "A.B.C" this visitor keeps "C", its child processes "A.B" and keeps "B", and the
      // grandchild resolves "A" from source.
      name = qualifiedName.getName();

      // resolve the qualifier first; its results are searched for the last name component
      JSQualifiedName qualifier = qualifiedName.getParent();
      if (qualifier != null) {
        createSubVisitor().processQualifier(qualifier);
        return;
      }

      // An unqualified name is searched from the place outward rather than only inside a
      // container.
      findReferencedElements(name, source, false, createSimpleExpressionVisitor());
    }

    @Override
    public boolean isDone() {
      return parent.isDone();
    }
  }

  /**
   * Receives resolved elements; accept returns true to stop the search, a convention the static
   * helpers follow by returning early, and isDone lets intermediate visitors ask whether the root
   * has finished.
   */
  private interface TypeScriptHierarchyVisitor {

    boolean accept(PsiElement element);

    boolean isDone();
  }

  /**
   * Sink for elements found by findReferencedElements that also carries the lookup settings:
   * original place, strict type context, qualifier flag and the shared visited set.
   */
  private interface TypeScriptElementVisitor {

    boolean accept(PsiElement element);

    @Nullable
    PsiElement getSource();

    boolean isStrictTypeContext();

    boolean isQualifier();

    Set<Pair<JSQualifiedName, PsiElement>> visited();
  }

  public static TypeScriptImportHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public JSTypeResolveResult resolveTypeName(@NotNull final String type, @NotNull PsiElement context) {
    // Type-context lookup: only named type container definitions survive as candidates, and each
    // call starts with an empty visited set.
    return resolveNameImpl(type, context, true, new THashSet<>());
  }

  @NotNull
  @Override
  public JSTypeResolveResult resolveName(@NotNull String type, @NotNull PsiElement source) {
    // Value lookup with the strict type-container filter off.
    JSTypeResolveResult result = resolveNameImpl(type, source, false, new THashSet<>());
    return result;
  }

  /**
   * Returns the input type with no elements when the place is not TypeScript or nothing accessible
   * resolves; otherwise the first element's qualified name, or "" if it has none, together with
   * all accessible elements.
   */
  @NotNull
  private static JSTypeResolveResult resolveNameImpl(@NotNull String type,
                                                     @NotNull PsiElement sourceRaw,
                                                     boolean typeContext,
                                                     @NotNull Set<Pair<JSQualifiedName, PsiElement>> visited) {
    // Lookups start from an enclosing source element rather than the exact token; when there is
    // none the raw element is used.
    PsiElement source = getSourceElement(sourceRaw);
    if (source == null) source = sourceRaw;

    if (!DialectDetector.isTypeScript(source)) {
      return new JSTypeResolveResult(type, null);
    }

    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedName(type);

    Collection<? extends PsiElement> elements = resolveTypeElements(qualifiedName, source, visited, typeContext);
    final PsiElement finalSource = source;

    // Only the module and config checkers apply here; ES6 import accessibility is checked only for
    // globally indexed elements, in filterAndAddGlobalResolvedElements.
    elements = ContainerUtil.filter(elements, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement element) {
        return TypeScriptModuleAccessibilityChecker.INSTANCE.check(finalSource, element) == null
               && TypeScriptConfigAccessibilityChecker.INSTANCE.check(finalSource, element) == null;
      }
    });

    if (elements.isEmpty()) {
      return new JSTypeResolveResult(type, null);
    }

    // resolveTypeElements returns a hash set, so with several matches the element that decides the
    // reported name follows the set's iteration order.
    PsiElement element = ContainerUtil.getFirstItem(elements);

    String qName = element instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)element).getQualifiedName() : "";
    if (qName == null) qName = "";

    return new JSTypeResolveResult(qName, elements);
  }

  // Finds the enclosing source element to resolve from, lifted to its container when that is a top-level one.
  private static PsiElement getSourceElement(@NotNull PsiElement sourceRaw) {
    PsiElement source;
    JSSourceElement sourceElement = PsiTreeUtil.getNonStrictParentOfType(sourceRaw, JSSourceElement.class);
    // A type node is not a useful scope, so the search moves up to the next enclosing source
    // element.
    if (sourceElement instanceof TypeScriptType) {
      sourceElement = PsiTreeUtil.getParentOfType(sourceElement, JSSourceElement.class);
    }

    PsiElement parent;
    // Blocks, modules and files are scopes themselves; a statement sitting directly in a top-level
    // container is replaced by that container so the lookup covers all of it.
    if (sourceElement instanceof JSBlockStatement || sourceElement instanceof TypeScriptModule
        || sourceElement instanceof JSFile || sourceElement == null) {
      source = sourceElement;
    }
    else if ((parent = sourceElement.getParent()) != null && TypeScriptPsiUtil.isTopLevelContainer(parent)) {
      source = parent;
    }
    else {
      source = sourceElement;
    }
    return source;
  }

  /**
   * Gives the qualified name of the first qualified-named element the name reaches from context,
   * or "" when none; there is no dialect check and no final accessibility filter as in
   * resolveNameImpl.
   */
  @Override
  public String getQualifiedNameResolvedType(@NotNull String type, @NotNull PsiElement context) {
    final Ref<JSQualifiedNamedElement> resultValue = new Ref<>();
    final SubTypeVisitor visitor = new SubTypeVisitor();
    visitor.source = context;
    visitor.visited = new THashSet<>();
    // Root visitor: the first qualified-named element ends the search, and isDone then stops child
    // visitors from producing more.
    visitor.parent = new TypeScriptHierarchyVisitor() {
      @Override
      public boolean accept(PsiElement qualifierResult) {

        if (qualifierResult instanceof JSQualifiedNamedElement) {
          resultValue.set(((JSQualifiedNamedElement)qualifierResult));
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
   * Collects every element reached for the name; the root never reports done, so all branches are
   * explored.
   */
  @NotNull
  private static Set<? extends PsiElement> resolveTypeElements(@NotNull JSQualifiedName qualifiedName, @NotNull PsiElement source,
                                                               @NotNull Set<Pair<JSQualifiedName, PsiElement>> visited,
                                                               boolean typeContext) {
    final THashSet<PsiElement> result = new THashSet<>();

    final SubTypeVisitor visitor = new SubTypeVisitor();
    visitor.source = source;
    visitor.typeContext = typeContext;
    visitor.visited = visited;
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
   * Gets candidates for name, unwraps each into the declarations it refers to and hands them to
   * the visitor; returns true as soon as the visitor asks to stop, otherwise whether any candidate
   * passed the type-container filter.
   */
  private static boolean findReferencedElements(@NotNull final String name,
                                                @NotNull PsiElement source,
                                                boolean localResolve,
                                                TypeScriptElementVisitor accumulatedElementsVisitor) {
    boolean strictTypeContext = accumulatedElementsVisitor.isStrictTypeContext();
    Collection<? extends PsiElement> refs = getLocalResults(name, source, localResolve, accumulatedElementsVisitor);

    boolean methodAccepted = false;

    for (final PsiElement element : refs) {

      // The strict filter runs on the raw candidate, before any import unwrapping.
      if (strictTypeContext) {
        if (!TypeScriptPsiUtil.isNamedTypeContainerDefinition(element)) {
          continue;
        }
      }

      boolean accepted = false;
      // "import x = require(...)": each resolved top-level container is replaced by what its
      // export assignment names, or passed whole when it has none.
      if (element instanceof TypeScriptImportStatement) {
        TypeScriptExternalModuleReference externalModuleReference = ((TypeScriptImportStatement)element).getExternalModuleReference();
        TypeScriptEntityName internalModuleReference = ((TypeScriptImportStatement)element).getInternalModuleReference();
        if (externalModuleReference != null) {
          final ResolveResult[] resolveResults = externalModuleReference.multiResolve();
          for (ResolveResult resolveResult : resolveResults) {
            final PsiElement resolve = resolveResult.getElement();

            if (resolve != null && TypeScriptPsiUtil.isTopLevelContainer(resolve)) {
              TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(resolve);
              if (exportAssignment != null) {
                accepted = processAssignExpression(exportAssignment, accumulatedElementsVisitor);
              }
              else {
                if (accumulatedElementsVisitor.accept(resolve)) return true;

                accepted = true;
              }
            }
          }
        }
        else if (internalModuleReference != null) {
          // "import x = A.B": the entity name is resolved and followed through further imports.
          final ResolveResult[] resolveResults = internalModuleReference.multiResolve(false);
          accepted = processWithResolveInnerImports(resolveResults, accumulatedElementsVisitor, null);
        }
      }
      else if (element instanceof TypeScriptModule) {
        // A module reaches the visitor here only when it has a qualified name; otherwise accepted
        // stays false and the fallback below passes it.
        String qName = ((TypeScriptModule)element).getQualifiedName();
        if (qName != null) {
          accumulatedElementsVisitor.accept(element);
          accepted = true;
        }
      }

      // Named ES6 import: the declarations it points to past any aliases are passed on one by one.
      if (element instanceof ES6ImportSpecifier) {
        final ResolveResult[] results = ((ES6ImportSpecifier)element).resolveOverAliases();
        for (ResolveResult result : results) {
          final PsiElement resultElement = result.getElement();
          if (accumulatedElementsVisitor.accept(resultElement)) return true;

          accepted = true;
        }
      }

      // An alias is resolved through its specifier, or passed itself when no specifier is found.
      if (element instanceof ES6ImportSpecifierAlias) {
        final ES6ImportExportSpecifier specifier = ((ES6ImportSpecifierAlias)element).findSpecifierElement();
        if (specifier != null) {
          accepted = processWithResolveInnerImports(specifier.resolveOverAliases(), accumulatedElementsVisitor, null);
        }
        else {
          accumulatedElementsVisitor.accept(element);
          accepted = true;
        }
      }

      // Export assignments a binding refers to are unwrapped; other targets are passed directly.
      if (element instanceof ES6ImportedBinding) {
        for (PsiElement ref : ((ES6ImportedBinding)element).findReferencedElements()) {
          if (ref instanceof JSExportAssignment) {
            accepted = processAssignExpression(((JSExportAssignment)ref), accumulatedElementsVisitor);
          }
          else {
            if (accumulatedElementsVisitor.accept(ref)) {
              return true;
            }

            accepted = true;
          }
        }
      }

      // Fallback: a candidate none of the branches handled, such as a plain declaration, goes to
      // the visitor itself.
      if (!accepted && accumulatedElementsVisitor.accept(element)) return true;

      methodAccepted = true;
    }

    return methodAccepted;
  }

  @NotNull
  private static TypeScriptResolveProcessor createProcessor(@NotNull String name,
                                                            @NotNull PsiElement source,
                                                            TypeScriptElementVisitor accumulatedElementsVisitor) {
    // The processor is bound to the file of the element being searched, while the visitor's
    // source, the original place of the lookup, is passed alongside it.
    TypeScriptResolveProcessor processor =
      new TypeScriptResolveProcessor(name, source.getContainingFile(), accumulatedElementsVisitor.getSource());
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    processor.setProcessingOptions(OPTIONS);
    if (accumulatedElementsVisitor.isStrictTypeContext()) {
      processor.setStrictTypeContainerContext(true);
    }
    processor.setToProcessHierarchy(false);
    return processor;
  }

  /**
   * Follows resolve results through import statements and ES6 specifiers down to qualified-named
   * declarations and passes those on; elements of any other kind are dropped. Returns true when
   * the visitor asks to stop or something was passed.
   */
  private static boolean processWithResolveInnerImports(@NotNull final ResolveResult[] results,
                                                        final TypeScriptElementVisitor accumulatedElementsVisitor,
                                                        Set<PsiElement> visited) {
    boolean accepted = false;
    for (ResolveResult result : results) {
      final PsiElement element = result.getElement();

      // A null set turns off duplicate checking; recursion through an ES6 specifier passes a new
      // set.
      if (visited == null || visited.add(element)) {
        if (element instanceof TypeScriptImportStatement) {
          final Collection<? extends PsiElement> elements = ((TypeScriptImportStatement)element).findReferencedElements();
          for (PsiElement importResolveElement : elements) {
            if (accumulatedElementsVisitor.accept(importResolveElement)) return true;

            accepted = true;
          }
        }
        else if (element instanceof ES6ImportSpecifier) {
          accepted = processWithResolveInnerImports(((ES6ImportSpecifier)element).resolveOverAliases(), accumulatedElementsVisitor,
                                                    ContainerUtil.newHashSet());
        }
        else if (element instanceof JSQualifiedNamedElement) {
          if (accumulatedElementsVisitor.accept(element)) return true;

          accepted = true;
        }
      }
    }
    return accepted;
  }

  /**
   * True for "Foo", false for "a.Foo" or for a reference with an empty name.
   */
  public static boolean isSimpleRefWithoutQualifier(@NotNull JSReferenceExpression expression) {
    return expression.getQualifier_2() == null && !StringUtil.isEmpty(expression.getReferenceName());
  }

  /**
   * Finds raw candidates: a nested class visible from source wins first; otherwise declarations
   * come from the enclosing module, then each outer module up to the file, plus globally indexed
   * elements under the module-qualified name.
   */
  @NotNull
  private static Collection<? extends PsiElement> getLocalResults(@NotNull String name,
                                                                  @NotNull PsiElement source,
                                                                  boolean localResolve,
                                                                  TypeScriptElementVisitor accumulatedElementsVisitor) {
    // Nearest module or file including source itself; it stays fixed as the place argument while
    // module moves outward.
    PsiElement moduleParent = PsiTreeUtil.getNonStrictParentOfType(source, TypeScriptModule.class, PsiFile.class);
    PsiElement module = moduleParent;

    // In a CommonJS-style file, any declarations found are returned as they are, without the
    // import and access filtering below.
    boolean isExternalModule = module instanceof JSFile && ((JSFile)module).isCommonJSModule();
    final boolean isModule = module instanceof TypeScriptModule || isExternalModule;
    final PsiElement parent = source.getParent();
    Collection<? extends PsiElement> localElements =
      getLocalClassesIfExists(name, source, localResolve, accumulatedElementsVisitor, module, parent);
    if (localElements != null) {
      ArrayList<PsiElement> elements = ContainerUtil.newArrayList(localElements);
      // The global lookup here admits modules only, so a nested class can be merged with
      // same-named modules but with no other global declarations.
      filterAndAddGlobalResolvedElements(source, accumulatedElementsVisitor, elements, getQualifiedNameForModule(name, module), true);
      return elements;
    }

    TypeScriptResolveProcessor processor = createProcessor(name, source, accumulatedElementsVisitor);

    Collection<PsiElement> result = ContainerUtil.newSmartList();

    // walk outwards through the enclosing modules up to the file
    for (; module != null; module = getParentModuleOrFile(module)) {
      module.processDeclarations(processor, ResolveState.initial(), module, moduleParent);

      final Collection<? extends PsiElement> elements = processor.getResults();

      // Local resolve stops at the first scope with declarations and returns them all; result
      // itself stays empty in this mode.
      if (localResolve) {
        if (elements != null && !elements.isEmpty()) {
          return elements;
        }
      }
      else {
        if (elements != null) {
          Collection<PsiElement> notPublic = null;
          if (isExternalModule && !elements.isEmpty()) return elements;

          for (final PsiElement element : elements) {
            // Imports and bindings are always kept so findReferencedElements can unwrap them.
            if (isImportOrBinding(element)) {
              result.add(element);
            }

            // Declarations whose access type is not PUBLIC count as local to this module, except
            // the real module behind an implicit module.
            if (element instanceof JSAttributeListOwner) {
              final JSAttributeList list = ((JSAttributeListOwner)element).getAttributeList();
              if (list != null && !(list.getAccessType() == JSAttributeList.AccessType.PUBLIC)) {
                if (!isRealModuleOfImplicitModule(module, element)) {
                  if (notPublic == null) {
                    notPublic = ContainerUtil.newArrayList();
                  }

                  notPublic.add(element);
                }
              }
            }
          }

          // Inside a module, such local declarations take precedence when a final name component
          // is resolved; the rest are reached through the global lookup below.
          if (!accumulatedElementsVisitor.isQualifier() && isModule && !ContainerUtil.isEmpty(notPublic)) return notPublic;
        }

        // For name "C" inside module "A.B" the global lookup asks for "A.B.C"; at file level it
        // asks for "C".
        String qName = getQualifiedNameForModule(name, module);
        filterAndAddGlobalResolvedElements(source, accumulatedElementsVisitor, result, qName, false);
      }

      // Qualifier components collect matches from every enclosing scope; final components stop at
      // the first scope that produced any.
      if (accumulatedElementsVisitor.isQualifier()) continue;

      if (!result.isEmpty()) {
        break;
      }
    }

    return result;
  }

  private static String getQualifiedNameForModule(@NotNull String name, PsiElement module) {
    return module instanceof TypeScriptModule ? (((TypeScriptModule)module).getQualifiedName() + "." + name) : name;
  }

  /**
   * Returns null for a file, which ends the outward walk; otherwise the nearest strictly enclosing
   * module or JS file.
   */
  @Nullable
  private static JSElement getParentModuleOrFile(PsiElement module) {
    return module instanceof PsiFile ? null : PsiTreeUtil.getParentOfType(module, TypeScriptModule.class, JSFile.class);
  }

  private static boolean isImportOrBinding(PsiElement element) {
    return element instanceof ES6ImportSpecifier || element instanceof ES6ImportSpecifierAlias || element instanceof ES6ImportedBinding;
  }

  /**
   * Adds elements the class resolver indexes under qName near source that pass the module, config
   * and ES6 import checks against the original place; with modulesOnly, anything that is not a
   * module is dropped.
   */
  private static void filterAndAddGlobalResolvedElements(@NotNull PsiElement source,
                                                         TypeScriptElementVisitor accumulatedElementsVisitor,
                                                         Collection<PsiElement> result,
                                                         String qName,
                                                         boolean modulesOnly) {
    result.addAll(ContainerUtil.filter(
      TypeScriptClassResolver.getInstance().findElementsByQNameAndPlace(qName, source),
                                                                                                                             new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          if (modulesOnly) {
            if (!(element instanceof TypeScriptModule)) {
              return false;
            }
          }
          PsiElement place = accumulatedElementsVisitor.getSource();
          return TypeScriptModuleAccessibilityChecker.INSTANCE.check(place, element) == null &&
                 TypeScriptConfigAccessibilityChecker.INSTANCE.check(place, element) == null &&
                 ES6ImportAccessibilityChecker.INSTANCE.check(place, element) == null;
        }
      }));
  }

  /**
   * Returns a class declared in a nested scope between source and its module, or null so the
   * caller falls back to the module walk.
   */
  @Nullable
  private static Collection<? extends PsiElement> getLocalClassesIfExists(@NotNull String name,
                                             @NotNull PsiElement source,
                                             boolean localResolve,
                                             TypeScriptElementVisitor accumulatedElementsVisitor,
                                             PsiElement module,
                                             PsiElement parent) {
    // Skipped for local resolve, for qualifier components, and when source is the module or sits
    // directly in it, since then no nested scope lies between them.
    if (!localResolve && module != parent && module != source && !accumulatedElementsVisitor.isQualifier()) {
      TypeScriptResolveProcessor processor = createProcessor(name, source, accumulatedElementsVisitor);

      JSResolveUtil.treeWalkUp(processor, source, null, source, module);

      final List<PsiElement> results = processor.getResults();

      if (results != null) {
        for (PsiElement element : results) {
          if (element instanceof JSClass) {
            // Only the first nested class counts; classes placed directly in a top-level container
            // are left to the regular module walk.
            if (!TypeScriptPsiUtil.isTopLevelContainer(TypeScriptPsiUtil.getParentOverDefaultAssignable(element))) {
              return ContainerUtil.createMaybeSingletonList(element);
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * True when module is an implicit module whose real module is element itself.
   */
  private static boolean isRealModuleOfImplicitModule(PsiElement module, PsiElement element) {
    return module instanceof TypeScriptImplicitModule && ((TypeScriptImplicitModule)module).getRealModule() == element;
  }

  /**
   * Passes what an export assignment exposes to the visitor; returns true when the visitor asked
   * to stop or something was passed.
   */
  private static boolean processAssignExpression(JSExportAssignment assignment, TypeScriptElementVisitor accumulatedElementsVisitor) {
    boolean accepted = false;

    // "export = Foo": the name is resolved again from the assignment, sharing visited so modules
    // that export each other cannot loop.
    final String referenceName = assignment.getInitializerReference();
    if (referenceName != null) {
      JSTypeResolveResult result = resolveNameImpl(referenceName, assignment, accumulatedElementsVisitor.isStrictTypeContext(),
                                                   accumulatedElementsVisitor.visited());

      for (PsiElement psiElement : result.getElements()) {
        if (accumulatedElementsVisitor.accept(psiElement)) return true;

        accepted = true;
      }
    }
    else {
      final JSExpression assignmentExpression = assignment.getExpression();
      // A class expression is the exported value itself and counts as accepted.
      if (assignmentExpression instanceof JSClassExpression) {
        accumulatedElementsVisitor.accept(assignmentExpression);
        return true;
      }

      // A plain reference is resolved and followed through imports; any other expression yields
      // false, leaving the caller to pass the import or binding itself.
      if (assignmentExpression instanceof JSReferenceExpression) {
        return processWithResolveInnerImports(((JSReferenceExpression)assignmentExpression).multiResolve(false), accumulatedElementsVisitor,
                                              null);
      }
    }
    return accepted;
  }

  // skips function bodies, function arguments and package imports while resolving
  private static final ResolveProcessor.ProcessingOptions OPTIONS = new ResolveProcessor.ProcessingOptions() {
    @Override
    public boolean toProcessFunctionBodyDeclarations(@Nullable PsiElement lastParent, @NotNull JSFunction fun) {
      return false;
    }

    @Override
    public boolean toProcessFunctionArguments() {
      return false;
    }

    @Override
    public boolean toProcessPackageImports(PsiElement lastParent, JSPackageStatementImpl packageStatement) {
      return false;
    }
  };

  /**
   * Rewrites the first segment of a dotted type using the first class of that name found walking
   * outward from source; "Foo.Bar" with Foo found as class "ns.Foo" gives "ns.Foo.Bar". Returns
   * type unchanged when no class matches or when source is itself a file.
   */
  @NotNull
  public static String resolveClassNameInParentModules(@NotNull String type, @NotNull PsiElement source) {
    int firstDotIndex = type.indexOf('.');
    String name = firstDotIndex >= 0? type.substring(0, firstDotIndex):type;

    JSElement context = getParentModuleOrFile(source);
    while(context != null) {
      // Non-class results and classes without a qualified name are skipped; the next outer scope
      // is tried only after all results of this one.
      Collection<JSElement> results = JSResolveUtil.findNamedElementsInScope(name, context);

      for(JSElement result:results) {
        if (result instanceof JSClass) {
          String resultQName = ((JSClass)result).getQualifiedName();

          if (resultQName != null) {
            String resolvedName;

            if (firstDotIndex >= 0 && firstDotIndex < type.length()) {
              resolvedName = resultQName + "." + type.substring(firstDotIndex + 1);
            } else {
              resolvedName = resultQName;
            }
            return resolvedName;
          }
        }
      }

      context = getParentModuleOrFile(context);
    }

    return type;
  }
}
