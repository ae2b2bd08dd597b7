/*
 * Walks JavaScript type hierarchies through stub indexes: base types come from the base-types
 * index keyed by a namespace, subclasses from the subclass index, and typedef bodies from the
 * typedef index. The central walk, iterateTypeHierarchyFromBaseTypesIndex, drives a private
 * JSHierarchyProcessingState that first yields the initial namespace and then a queue of base
 * types. Each step collects serialized base-type names per file, deserializes them in sorted file
 * order and passes each to a JSHierarchyProcessor, which stops the walk by returning false. When
 * asked, a class-resolver pass over class supers runs before the index walk. A static flag, held
 * for the life of a Disposable, makes any base-types index hit throw.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSHierarchyProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSSubclassIndex;
import com.intellij.lang.javascript.psi.stubs.JSTypedefIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.typescript.resolve.GlobalSearchScopeWithIdFilter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.SystemProperties;
import com.intellij.util.TreeItem;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluateManager {

  protected static final Logger LOG = Logger.getInstance(JSTypeEvaluateManager.class);
  /**
   * When true, the base-types index callback throws on the first element it receives. It changes
   * only through setFlag, which restores the previous value when the owning Disposable is
   * disposed.
   */
  private static final AtomicBoolean ourAssertOnStubLoading = new AtomicBoolean();

  /**
   * Read once when the class loads, default true. When false, the index walk skips any top-level
   * namespace whose name is one character long, so it is neither looked up nor has results pulled
   * for it.
   */
  private static final boolean PROCESS_ONE_LETTER_NAMES =
    SystemProperties.getBooleanProperty("idea.javascript.one.letter.names.inheritance", true);

  /**
   * Returns "Array" only when the name passes isArrayType and also contains "[]". So "int[]" gives
   * "Array", while "...rest" or "Vector.<int>" pass isArrayType but come back unchanged.
   */
  public static String getBaseArrayType(final String type) {
    String baseType = type;
    if (isArrayType(baseType) && baseType.contains("[]")) {
      return "Array";
    }
    return baseType;
  }

  /**
   * Walks only the direct base types of qName, with no grandparents and no implicit Object, and
   * resolves each base name to elements. An implicit element of minor importance is kept only when
   * nothing else resolved for the same name. Example: "a.B" resolving to a declaration plus a
   * minor implicit element yields just the declaration, but a lone minor implicit element is kept.
   */
  public static Collection<JSPsiElementBase> findNearestExtendedJSTypes(JSPsiElementBase function, @NotNull String qName) {
    // Pairs keep the base name beside each element so the second pass can filter on it. The filter
    // cannot run inside the callback, because a stronger element for the same name may be resolved
    // later in the loop or in a later callback.
    List<Pair<JSPsiElementBase, String>> extendedTypes = new LinkedList<>();
    final Set<String> hasNonImplicitNamespaceElement = new THashSet<>();
    final JSClassResolver resolver = JSDialectSpecificHandlersFactory.forElement(function).getClassResolver();
    final PsiFile psiFile = function.getContainingFile();
    iterateTypeHierarchyFromBaseTypesIndex(function, JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromQualifiedName(qName), JSContext.INSTANCE, function, true), false, false, new JSHierarchyProcessor() {
      @Override
      public boolean process(@NotNull JSType type, @NotNull VirtualFile file) {
        // Named types in the STATIC context are skipped, so only names with another context are
        // resolved.
        if (type instanceof JSNamedType && ((JSNamedType)type).getTypeContext() == JSTypeContext.STATIC) return true;
        String qName = JSTypeUtils.getQualifiedNameMatchingType(type, false);
        if (qName == null) return true;
        for (JSPsiElementBase element : resolver.findElementsByQNameIncludingImplicit(qName, JSResolveUtil.getResolveScope(psiFile))) {
          extendedTypes.add(Pair.create(element, qName));
          if (!(element instanceof JSImplicitElement && ((JSImplicitElement)element).hasMinorImportance())) {
            hasNonImplicitNamespaceElement.add(qName);
          }
        }
        return true;
      }
    });

    final List<JSPsiElementBase> result = new ArrayList<>(extendedTypes.size());
    for (final Pair<JSPsiElementBase, String> type : extendedTypes) {
      final JSPsiElementBase element = type.first;
      if (!(element instanceof JSImplicitElement) ||
          !((JSImplicitElement)element).hasMinorImportance() ||
          !hasNonImplicitNamespaceElement.contains(type.second)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Default form: checks resolved classes first without reporting the top classes themselves, and
   * stops after the class pass unless a predefined library class took part.
   */
  public static void iterateTypeHierarchy(@NotNull JSNamespace typeName,
                                          @NotNull JSHierarchyProcessor processor,
                                          @NotNull PsiElement myContext) {
    iterateTypeHierarchy(typeName, processor, myContext, true, true, false);
  }

  /**
   * Runs in two stages: the dialect class resolver over class supers, then the base-types index
   * walk with grandparents but without the implicit Object entry. With processClasses false, only
   * the index walk runs. With stopAtClasses true, the index walk runs only if no class resolved
   * for the name, or if some class met was a predefined library class.
   */
  public static void iterateTypeHierarchy(@NotNull JSNamespace type,
                                          @NotNull JSHierarchyProcessor processor,
                                          @NotNull PsiElement myContext,
                                          boolean processClasses,
                                          boolean stopAtClasses,
                                          boolean processTopClasses) {
    if (processClasses) {
      final String typeName = JSQualifiedNameImpl.toString(type.getQualifiedName());
      if (typeName != null) {
        if (!iterateTypeHierarchyFromJSClasses(typeName, processor, myContext, stopAtClasses, processTopClasses)) {
          return;
        }
      }
    }

    iterateTypeHierarchyFromBaseTypesIndex(myContext, type, false, true, processor);
  }

  /**
   * Walks getSupers breadth-first from the classes resolved for typeName. visitedClasses keeps a
   * class reached by two paths, or through a cycle, from being reported twice. A false result
   * means either the processor stopped or the class pass is final, and the caller treats both the
   * same way: it skips the index walk.
   */
  private static boolean iterateTypeHierarchyFromJSClasses(@NotNull String typeName,
                                                           @NotNull JSHierarchyProcessor processor,
                                                           @NotNull PsiElement myContext,
                                                           boolean stopAtClasses, boolean processTopClasses) {
    JSClassResolver resolver = JSDialectSpecificHandlersFactory.forElement(myContext).getClassResolver();
    Collection<JSClass> classes = resolver.findClassesByQName(typeName, JSResolveUtil.getResolveScope(myContext));
    if (!classes.isEmpty()) {
      Set<JSClass> visitedClasses = new HashSet<>();
      // When processTopClasses is false, the top classes are not put in visitedClasses, so one
      // that is also a super of another top class is still reported as a super.
      if (processTopClasses) {
        for (JSClass aClass : classes) {
          if (visitedClasses.add(aClass) && !processor.processClass(aClass)) {
            return false;
          }
        }
      }

      boolean iterateTypeHierarchy = false;
      for (Deque<JSClass> parentClasses = new ArrayDeque<>(classes); ! parentClasses.isEmpty();) {
        JSClass parentClass = parentClasses.removeFirst();
        // Every class taken from the queue, top classes and supers alike, is checked, and the flag
        // stays true once set. One predefined library class anywhere in the chain is enough to let
        // the index walk run.
        iterateTypeHierarchy = iterateTypeHierarchy || JSCorePredefinedLibrariesProvider.isLibraryElement(parentClass);

        for (JSClass superClass : parentClass.getSupers()) {
          if (visitedClasses.add(superClass)) {
            if (!processor.processClass(superClass)) return false;
            parentClasses.add(superClass);
          }
        }
      }

      // Example with stopAtClasses true: for user class A extending user class B, this returns
      // false and the index walk is skipped. If B's chain reached a predefined library class, it
      // returns true and the index walk also runs.
      if (!iterateTypeHierarchy) {
        return !stopAtClasses;
      }
    }
    // When no class resolved for typeName, the caller always goes on to the index walk.
    return true;
  }

  /** Receives the qualified name of each type of a hierarchy and the file it comes from; false stops the walk. */
  public interface NamespaceProcessor {
    boolean process(String qName, VirtualFile file);
  }

  /**
   * Passes the qualified names of the base types of type, with their grandparents, to the
   * processor.
   *
   * @return false when the processor stopped the walk
   */
  public static boolean iterateTypeHierarchy(@NotNull PsiElement context, @Nullable String type, @NotNull NamespaceProcessor processor) {
    // Goes through the String overload below, which passes processObjectClass and withGrandparents
    // as true, so "Object" is reported last when it never appeared in the chain. A base type with
    // no matching namespace is skipped and does not stop the walk.
    return iterateTypeHierarchyFromBaseTypesIndex(context, type, (baseType, file) -> {
      final JSNamespace ns = JSTypeUtils.getNamespaceMatchingType(baseType, false);
      final String qName = ns != null ? JSQualifiedNameImpl.toString(ns.getQualifiedName()) : null;
      return qName == null || processor.process(qName, file);
    });
  }

  /**
   * The base types of each of the types, from the base-types index as the three-argument form walks them. The index
   * records type names only, so the object-literal processor is never called here.
   */
  public static boolean iterateTypeHierarchy(@NotNull PsiElement context,
                                             @NotNull java.util.Collection<String> types,
                                             boolean processObjectClass,
                                             boolean withGrandparents,
                                             @NotNull NamespaceProcessor processor,
                                             @Nullable com.intellij.util.Processor<com.intellij.lang.javascript.psi.JSObjectLiteralExpression> objectLiteralProcessor) {
    // Each type is walked with its own processing state, so a base shared by two types is reported
    // once for each. Null entries are skipped, and the first false from a walk ends the loop.
    for (String type : types) {
      if (type == null) continue;
      JSNamespace initialType = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(type), JSContext.INSTANCE, context, true);
      boolean goOn = iterateTypeHierarchyFromBaseTypesIndex(context, initialType, processObjectClass, withGrandparents, (baseType, file) -> {
        final JSNamespace ns = JSTypeUtils.getNamespaceMatchingType(baseType, false);
        final String qName = ns != null ? JSQualifiedNameImpl.toString(ns.getQualifiedName()) : null;
        return qName == null || processor.process(qName, file);
      });
      if (!goOn) return false;
    }
    return true;
  }

  /**
   * A null name walks nothing and reports nothing, not even Object, and returns true.
   */
  public static boolean iterateTypeHierarchyFromBaseTypesIndex(@NotNull PsiElement context, @Nullable String type, @NotNull JSHierarchyProcessor processor) {
    if (type == null) {
      return true;
    }
    return iterateTypeHierarchyFromBaseTypesIndex(context, JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromQualifiedName(type), JSContext.INSTANCE, context, true), true, true, processor);
  }

  /**
   * Moves one step at a time: the initial namespace is looked up first, and its base types are
   * deserialized, reported and queued. Each queued type is then looked up in turn. With
   * withGrandparents false, only the first step runs, so only direct base types are reported. It
   * returns false only when the index processing or the processor returned false.
   */
  public static boolean iterateTypeHierarchyFromBaseTypesIndex(@NotNull PsiElement context,
                                                               @NotNull JSNamespace initialType,
                                                               boolean processObjectClass,
                                                               boolean withGrandparents,
                                                               @NotNull JSHierarchyProcessor processor) {
    // TypeScript contexts return at once, and the processor is never called, not even for Object.
    if (DialectDetector.isTypeScript(context)) {
      return true;
    }
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(context);
    final PsiManager psiManager = context.getManager();
    final JSHierarchyProcessingState state = new JSHierarchyProcessingState(initialType);

    while (state.hasNext()) {
      final JSType currentType = state.next();
      // A type with no matching namespace uses up its queue slot without an index lookup.
      final JSNamespace ns = JSTypeUtils.getNamespaceMatchingType(currentType, false);
      if (ns == null) {
        continue;
      }
      if (!PROCESS_ONE_LETTER_NAMES) {
        JSQualifiedName name = ns.getQualifiedName();
        if (name != null && name.getParent() == null && name.getName().length() == 1) {
          continue;
        }
      }
      // processNamespaceBaseTypes only fills the state, and the results are pulled just below.
      if (!processNamespaceBaseTypes(ns, context, scope, state)) {
        return false;
      }

      // pullResults also queues each deserialized type, so the next round looks up grandparents.
      // Names pulled in an earlier round are never added again, which ends the loop when
      // inheritance is cyclic.
      final Collection<Pair<JSType, VirtualFile>> newResults = state.pullResults(psiManager);
      for (Pair<JSType, VirtualFile> newResult : newResults) {
        if (!processor.process(newResult.first, newResult.second)) {
          return false;
        }
      }

      // Without grandparents, the loop ends after the initial type even though base types were
      // queued.
      if (!withGrandparents) {
        break;
      }
    }

    // Object is reported last, with the context's original file, unless the initial type was a
    // JSObjectType or the exact name "Object" was pulled. With withGrandparents false, only direct
    // base names count toward that check.
    if (processObjectClass) {
      if (!state.hasObjectInHierarchy()) {
        final PsiFile containingFile = context.getContainingFile().getOriginalFile();
        if (!processor.process(JSNamedTypeFactory.createNamespace(
          JSQualifiedNameImpl.fromQualifiedName("Object"), JSContext.INSTANCE, null, true), containingFile.getVirtualFile())) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Looks up the namespace's hierarchy key in the base-types index. For each provider element, it
   * keeps the (subType, inherited) pairs whose subType areTypesRelevant accepts for the element's
   * file, and records each inherited name against that file in the state.
   */
  private static boolean processNamespaceBaseTypes(@NotNull final JSNamespace namespace,
                                                   @NotNull final PsiElement context,
                                                   @Nullable final GlobalSearchScope contextScope,
                                                   @NotNull final JSHierarchyProcessingState processingState) {
    final String indexKey = JSBaseTypesIndex.getHierarchyIndexKey(namespace);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Searching for " + indexKey + " base types");
    }

    GlobalSearchScope scope = contextScope;
    // A local namespace narrows the search to its own source file through the id-filter scope. If
    // that file is null, the context scope is used.
    if (namespace.isLocal()) {
      final PsiFile nsFile = namespace.getSource().getScope();
      if (nsFile != null) {
        scope = new GlobalSearchScopeWithIdFilter(nsFile);
      }
    }

    return StubIndex.getInstance().processElements(
      JSBaseTypesIndex.KEY, indexKey, context.getProject(), scope, JSElement.class, element -> {
        // Under assertOnStubLoading, the first index hit throws with the file path, so any
        // inheritance lookup that reaches the index fails loudly.
        if (ourAssertOnStubLoading.get()) {
          throw new RuntimeException("Inheritance checked at " + element.getContainingFile().getVirtualFile().getPath());
        }
        // Elements that are not implicit element providers add nothing, as do providers with no
        // indexing data or no base types.
        if (element instanceof JSImplicitElementProvider) {
          final PsiFile containingFile = element.getContainingFile();
          final VirtualFile file = containingFile.getVirtualFile();
          final JSElementIndexingData indexingData = ((JSImplicitElementProvider)element).getIndexingData();
          final Collection<Pair<String, String>> baseTypes = indexingData != null ? indexingData.getBaseTypes() : null;
          if (baseTypes != null) {
            for (Pair<String, String> inheritance : baseTypes) {
              final String subType = inheritance.first;
              if (JSBaseTypesIndex.areTypesRelevant(namespace, subType, containingFile)) {
                final String inherited = inheritance.second;
                if (LOG.isDebugEnabled()) {
                  LOG.debug("Found " + subType + " extends " + inheritance.second);
                }
                // The state drops names pulled in earlier steps and repeated (name, file) pairs.
                processingState.addBaseType(file, inherited);
              }
            }
          }
        }
        return true;
      });
  }

  /**
   * Builds a tree whose root holds type and whose children hold base-type names from the
   * base-types index, expanded recursively. visited is seeded with the root, so a chain that leads
   * back to the root stops there.
   */
  @NotNull
  public static TreeItem<String> buildSuperClassesHierarchy(@NotNull String type, @NotNull GlobalSearchScope scope) {
    final TreeItem<String> root = new TreeItem<>(type);
    final Set<String> visited = new THashSet<>();
    visited.add(type);
    addSuperClasses(root, visited, scope);
    return root;
  }

  /**
   * Matches index pairs by exact string equality with the namespace name, with no relevance check
   * and no narrowing for local namespaces. Each child name is expanded only the first time it is
   * seen. A name listed by two elements appears as two children, and the second stays a leaf.
   */
  private static void addSuperClasses(TreeItem<String> node, final Set<String> visited, @NotNull final GlobalSearchScope scope) {
    // The namespace form of the node's type serves both as the index key and as the value compared
    // with each pair's first name.
    final String nsName = JSTypeUtils.getTypeMatchingNamespace(node.getData());
    StubIndex.getInstance().processElements(
      JSBaseTypesIndex.KEY, nsName, scope.getProject(),
      scope, JSElement.class, element -> {
        final JSElementIndexingData indexingData = element instanceof JSImplicitElementProvider ?
                                                               ((JSImplicitElementProvider)element).getIndexingData() : null;
        if (indexingData != null) {
          Collection<Pair<String, String>> baseTypes = indexingData.getBaseTypes();
          if (baseTypes != null) {
            for (Pair<String, String> baseType : baseTypes) {
              if (nsName.equals(baseType.first)) {
                node.addChild(new TreeItem<>(baseType.second));
              }
            }
          }
        }
        return true;
      });
    for (TreeItem<String> child : node.getChildren()) {
      if (visited.add(child.getData())) {
        addSuperClasses(child, visited, scope);
      }
    }
  }

  /**
   * Depth-first and preorder: the node is tested before its children in order, and the first match
   * wins. The node's text is parsed as an explicitly declared type. If it does not parse, that
   * node cannot match, but its children are still searched.
   */
  @Nullable
  public static TreeItem<String> findSuperClass(@NotNull TreeItem<String> root, @NotNull String parentClassName) {
    final JSType type = JSTypeUtils.createType(root.getData(), JSTypeSource.EXPLICITLY_DECLARED);
    final String rootQName = type != null ? JSTypeUtils.getQualifiedNameMatchingType(type, true) : null;
    if (parentClassName.equals(rootQName)) {
      return root;
    }
    for (TreeItem<String> child : root.getChildren()) {
      TreeItem<String> childSuper = findSuperClass(child, parentClassName);
      if (childSuper != null) {
        return childSuper;
      }
    }
    return null;
  }

  /**
   * Works in two phases. First it looks up typeName and, transitively, every source-strict type
   * name found in the values, storing each name's typedef value or null in visited. Then
   * applyCompositeMapping replaces each JSTypeImpl part whose text has a stored value with that
   * value.
   */
  @Nullable
  public static JSType expandTypedefs(@Nullable final PsiElement context, @NotNull String typeName) {
    final Map<String, JSType> visited = new THashMap<>();
    final Set<String> notVisited = new THashSet<>();
    JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSTypeImpl(@NotNull com.intellij.lang.javascript.psi.JSType type) {
        // Only source-strict types are taken as possible typedef names. Names already in visited
        // are not queued again, and notVisited is a set, so each name gets one index lookup.
        if (type.isSourceStrict()) {
          String resolvedTypeText = type.getResolvedTypeText();
          if (!visited.containsKey(resolvedTypeText)) {
            notVisited.add(resolvedTypeText);
          }
        }
      }
    };
    notVisited.add(typeName);
    while (!notVisited.isEmpty()) {
      String next = notVisited.iterator().next();
      notVisited.remove(next);
      // A null value, for a non-typedef name or a null context, is stored too, so the name is not
      // looked up again and the mapping leaves it alone.
      JSType value = getTypedefValue(context, next);
      visited.put(next, value);
      if (value != null) {
        value.accept(visitor);
      }
    }
    // Each replacement takes one from a single budget of 30 shared by the whole mapping. Once it
    // reaches zero, any later typedef names stay as written.
    final Ref<Integer> substitutionsLeft = Ref.create(30); //do not allow cycles in typedef hierarchy
    final Function<JSType, JSType> expandNestedDefs = type -> {
      if (type instanceof JSTypeImpl) {
        JSType typedefValue = visited.get(type.getResolvedTypeText());
        if (typedefValue != null && substitutionsLeft.get() > 0) {
          substitutionsLeft.set(substitutionsLeft.get() - 1);
          return typedefValue;
        }
      }
      return type;
    };
    // Returns null when typeName itself has no typedef value.
    JSType typedefValue = visited.get(typeName);
    return typedefValue != null ? JSTypeUtils.applyCompositeMapping(typedefValue, expandNestedDefs) : null;
  }

  /**
   * Reads the typedef index for typeName. Elements that fail the checks are logged and skipped,
   * but the first element that passes them ends the index walk by returning false, so only that
   * element's pairs are searched. Within it, the last pair whose name equals typeName wins.
   */
  @Nullable
  public static JSType getTypedefValue(@Nullable final PsiElement context, String typeName) {
    if (context == null) {
      return null;
    }
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(context);
    final Ref<String> associatedType = Ref.create();
    associatedType.set(null);
    final Ref<JSElement> associatedTypeSource = Ref.create();
    associatedTypeSource.set(null);
    StubIndex.getInstance().processElements(
      JSTypedefIndex.KEY, typeName, context.getProject(), scope, JSElement.class,
      element -> {
        if (!(element instanceof JSImplicitElementProvider)) {
          LOG.error("only JSImplicitElementProviders should add info to typedef index, found " + element.getClass());
          return true;
        }
        final JSElementIndexingData data = ((JSImplicitElementProvider)element).getIndexingData();
        if (data == null) {
          LOG.error("JSElementIndexingData mustn't be null for element referenced in typedef index");
          return true;
        }
        final Collection<Pair<String, String>> typedefs = data.getTypedefs();
        if (typedefs == null || typedefs.isEmpty()) {
          LOG.error("JSElementIndexingData.getTypedef() mustn't be null");
          return true;
        }
        for (Pair<String, String> typedef : typedefs) {
          if (typeName.equals(typedef.first)) {
            associatedType.set(JSTypedefIndex.getTypeByIndexValue(typedef.second));
            JSElement sourceElement = element;
            // The implicit element whose qualified name equals the typedef name is preferred as
            // the type source, and the indexed element is used when none matches.
            Collection<JSImplicitElement> implicitElements = data.getImplicitElements();
            if (implicitElements != null) {
              for (JSImplicitElement implicitElement : implicitElements) {
                if (typedef.first.equals(implicitElement.getQualifiedName())) {
                  sourceElement = implicitElement;
                  break;
                }
              }
            }

            associatedTypeSource.set(sourceElement);
          }
        }
        return false;
      });
    if (!associatedType.isNull()) {
      // The stored index value is decoded first, then parsed as a serialized or JSDoc type with a
      // source built from the chosen element.
      return JSTypeUtils.parseSerializedOrJSDocType(associatedType.get(), JSTypeSourceFactory.createTypeSource(associatedTypeSource.get(), true));
    }
    return null;
  }

  /**
   * Reports one level of subclasses only. It groups, per file, the first name of every base-type
   * pair on elements found under typeName in the subclass index, without checking each pair's
   * second name. Files are visited in sortFiles order. The per-file set removes duplicate names,
   * but a name found in two files is reported once for each.
   */
  public static boolean iterateSubclasses(@NotNull final PsiElement context,
                                          @NotNull String typeName,
                                          @NotNull final JSHierarchyProcessor processor) {
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(context);
    final Map<VirtualFile, Set<String>> indexValues = new THashMap<>();
    Collection<JSElement> elements = StubIndex.getElements(JSSubclassIndex.KEY, typeName, context.getProject(), scope, JSElement.class);
    for (JSElement element : elements) {
      final JSElementIndexingData indexingData = element instanceof JSImplicitElementProvider ? ((JSImplicitElementProvider)element).getIndexingData() : null;
      if (indexingData != null) {
        final Collection<Pair<String, String>> baseTypes = indexingData.getBaseTypes();
        if (baseTypes != null) {
          final VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
          Set<String> fileBaseTypes = indexValues.get(virtualFile);
          if (fileBaseTypes == null) {
            fileBaseTypes = new THashSet<>();
            indexValues.put(virtualFile, fileBaseTypes);
          }
          for (Pair<String, String> baseType : baseTypes) {
            fileBaseTypes.add(baseType.first);
          }
        }
      }
    }

    final PsiManager psiManager = context.getManager();
    final Collection<VirtualFile> files = JSResolveUtil.sortFiles(indexValues.keySet());
    for (VirtualFile file : files) {
      for (String s : indexValues.get(file)) {
        // Names that do not deserialize in their file are skipped, and the first false from the
        // processor stops the walk.
        JSType type = JSBaseTypesIndex.deserializeHierarchyElement(s, psiManager.findFile(file));
        if (type != null && !processor.process(type, file)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Examples: "int[]" is true, and so is "a[b", since any '[' counts. "...args", "Array<int>" and
   * "Vector.<String>" are true. "Map<K>" and null are false.
   */
  @Deprecated
  public static boolean isArrayType(final String typeName) {
    if (typeName == null) return false;

    return typeName.endsWith("[]") ||
           typeName.indexOf('[') != -1 ||
           typeName.startsWith("...") ||
           (typeName.indexOf('<') != -1 && (typeName.startsWith("Vector") || typeName.startsWith("Array") || typeName.startsWith("Object")));
  }

  /**
   * Mirrors the isArrayType cases in order: "int[]" gives "int", "...String" gives "String", and
   * "x[int" gives "int", the text after the first '['. A generic Vector, Array or Object name
   * gives its last type argument, so a two-argument form yields the second. A name that matches no
   * case, or a generic that does not parse to JSGenericTypeImpl, comes back unchanged.
   */
  @Deprecated
  public static String getComponentType(final String type) {
    if (type.endsWith("[]")) {
      return type.substring(0, type.length() - 2);
    }
    else if (type.startsWith("...")) {
      return type.substring(3);
    }
    int i = type.indexOf('[');
    if (i != -1) {
      return type.substring(i + 1);
    }
    if (type.indexOf('<') != -1 && (type.startsWith("Vector") || type.startsWith("Array") || type.startsWith("Object"))) {
      JSType type1 = new JSTypeParser(type, JSTypeSource.EMPTY).parse();
      if (type1 instanceof JSGenericTypeImpl) {
        final List<JSType> genericArguments = ((JSGenericTypeImpl)type1).getArguments();
        final JSType lastGenericType = genericArguments.get(genericArguments.size() - 1);
        return lastGenericType.getResolvedTypeText();
      }
    }

    return type;
  }

  /**
   * Turns the flag on until parentDisposable is disposed. If it is already on, nothing is
   * registered and the earlier holder keeps control of it.
   */
  public static void assertOnStubLoading(@NotNull Disposable parentDisposable) {
    setFlag(parentDisposable, true, ourAssertOnStubLoading);
  }

  /**
   * Does nothing when the flag already equals toAssert. On dispose, it throws if the flag no
   * longer holds toAssert, so nested holders must be disposed innermost first, and otherwise it
   * restores the earlier value.
   */
  private static void setFlag(@NotNull final Disposable parentDisposable, final boolean toAssert, @NotNull final AtomicBoolean flag) {
    final boolean prev = flag.get();
    if (toAssert == prev) return;

    flag.set(toAssert);
    Disposer.register(parentDisposable, new Disposable() {
      @Override
      public void dispose() {
        if (flag.get() != toAssert) {
          throw new IllegalStateException("Non-nested assertion flag modifications");
        }
        flag.set(prev);
      }
    });
  }

  /**
   * State for one index walk. next() yields the initial type once, then a FIFO queue of
   * deserialized base types. Names found during the current step wait with their files in
   * myCurrentBaseTypes until pullResults. myProcessedSerializedTypes holds every name already
   * pulled and keeps it from being added again.
   */
  private static class JSHierarchyProcessingState {
    /**
     * Insertion order makes pullResults report names in the order the index produced them. Files
     * under each name are sorted only at pull time.
     */
    private final Map<String, List<VirtualFile>> myCurrentBaseTypes;
    private final Set<String> myProcessedSerializedTypes;
    private final Deque<JSType> myBaseTypesQueue;
    private final JSNamespace myInitialType;
    private boolean myInitialTypeProcessed;

    private JSHierarchyProcessingState(@NotNull JSNamespace initialType) {
      myCurrentBaseTypes = new LinkedHashMap<>();
      myProcessedSerializedTypes = new HashSet<>();
      myBaseTypesQueue = new ArrayDeque<>();
      myInitialTypeProcessed = false;
      myInitialType = initialType;
    }

    public boolean hasNext() {
      // Stays true until the initial type has been returned and the queue is empty.
      return !myInitialTypeProcessed || !myBaseTypesQueue.isEmpty();
    }

    @NotNull
    public JSType next() {
      if (!myInitialTypeProcessed) {
        myInitialTypeProcessed = true;
        return myInitialType;
      }

      return myBaseTypesQueue.removeFirst();
    }

    /**
     * Ignores names pulled in earlier steps and repeated files for the same name. A name found in
     * two files keeps both, and each is later reported and queued on its own.
     */
    public void addBaseType(@NotNull final VirtualFile file, @NotNull final String inherited) {
      if (!myProcessedSerializedTypes.contains(inherited)) {
        List<VirtualFile> files = myCurrentBaseTypes.get(inherited);

        if (files == null) {
          files = new SmartList<>();
          myCurrentBaseTypes.put(inherited, files);
        }

        if (!files.contains(file)) {
          files.add(file);
        }
      }
    }

    @NotNull
    public List<Pair<JSType, VirtualFile>> pullResults(@NotNull final PsiManager psiManager) {
      // Names are marked processed before they are deserialized, so a name that fails to
      // deserialize in every file is still never collected again.
      myProcessedSerializedTypes.addAll(myCurrentBaseTypes.keySet());
      final List<Pair<JSType, VirtualFile>> result = new SmartList<>();
      for (Map.Entry<String, List<VirtualFile>> entry : myCurrentBaseTypes.entrySet()) {
        final Collection<VirtualFile> files = JSResolveUtil.sortFiles(entry.getValue());
        for (VirtualFile file : files) {
          final JSType type = JSBaseTypesIndex.deserializeHierarchyElement(entry.getKey(), psiManager.findFile(file));
          if (type != null) {
            result.add(Pair.create(type, file));
            myBaseTypesQueue.addLast(type);
          }
        }
      }
      // Clearing lets the next lookup collect only that step's names.
      myCurrentBaseTypes.clear();
      return result;
    }

    public boolean hasObjectInHierarchy() {
      // Detects Object only by the exact serialized name "Object" among pulled names or by the
      // initial type being a JSObjectType.
      return myInitialType instanceof JSObjectType || myProcessedSerializedTypes.contains("Object");
    }

  }
}
