/*
 * Resolves and inspects TypeScript code for the IDE: files named by reference paths, external
 * modules found by exact or pattern names, constructors and classes reached through aliases and
 * hierarchies, members a class still has to implement, enum literal values and the shortest type
 * name that works in a context. Reference-path lookups are cached per PSI file in a concurrent map
 * that is rebuilt when the file or the VFS structure changes. Misses are stored as
 * ObjectUtils.NULL so they are not recomputed. Module lookups query the external module stub
 * index, with the resolve scope narrowed to the requester's closest node_modules root. The two
 * external-module lookups assert read access before touching indexes.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleIndex;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeMemberParser;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents utility methods for TypeScript
 */
public class TypeScriptUtil {
  /**
   * The two TypeScript file types, plain and JSX; the collection on the next line is a list built
   * from this array.
   */
  public static final FileType[] TYPESCRIPT_FILE_TYPES_ARRAY = {TypeScriptFileType.INSTANCE, TypeScriptJSXFileType.INSTANCE};
  public static final Collection<FileType> TYPESCRIPT_FILE_TYPES = ContainerUtil.newArrayList(TYPESCRIPT_FILE_TYPES_ARRAY);
  public static final String TYPESCRIPT_FILE_EXTENSION = ".ts";
  public static final String TYPESCRIPT_JSX_FILE_EXTENSION = ".tsx";
  public static final String[] TYPESCRIPT_EXTENSIONS_WITHOUT_DTS = {TYPESCRIPT_FILE_EXTENSION, TYPESCRIPT_JSX_FILE_EXTENSION};
  public static final String TYPESCRIPT_DECLARATIONS_FILE_EXTENSION = ".d.ts";
  /**
   * Used by getFileNameWithoutExtension. A name ending in .d.ts also ends in .ts, so both of those
   * entries match such a name.
   */
  public static final String[] TYPESCRIPT_EXTENSIONS = {TYPESCRIPT_DECLARATIONS_FILE_EXTENSION,
    TYPESCRIPT_FILE_EXTENSION,
    TYPESCRIPT_JSX_FILE_EXTENSION};
  public static final String[] TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS = {TYPESCRIPT_DECLARATIONS_FILE_EXTENSION};
  /**
   * Directory that getTypeScriptCompilerFolderFile looks for, either as a class-loader resource or
   * beside the plugin jar.
   */
  public static final String COMPILER_DIRECTORY_NAME = "jsLanguageServicesImpl";

  /**
   * Maps an element to itself when it is a TypeScriptInterface and to null otherwise, so it works
   * as a filter-and-cast step.
   */
  public static final Function<PsiElement, TypeScriptInterface> TYPESCRIPT_INTERFACE_FILTER =
    element -> element instanceof TypeScriptInterface ? (TypeScriptInterface)element : null;

  public static final String TYPINGS = "typings";

  public static final String TYPES = "types";

  /**
   * Callback for JSClassUtils.processClassesInHierarchy. It gets each visited class, the
   * substitutor that maps that class's type parameters as seen from the starting class, and
   * whether the class was reached through an implements clause. Both implementations in this file
   * return true.
   */
  public interface JSClassHierarchyProcessor {
    boolean process(@NotNull final JSClass<?> aClass, @NotNull final JSTypeSubstitutor typeSubstitutor, boolean fromImplements);
  }

  /**
   * Finds the constructors that a new-expression on clazz would call. It searches breadth-first
   * through super classes and returns the explicit or indirect super constructors of the first
   * class that has any. Calls that are not new-expressions, and searches that find nothing, give
   * an empty list.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> resolveConstructorFunctions(@NotNull final TypeScriptClass clazz,
                                                                                  @NotNull final PsiElement methodExpression) {

    final Set<String> visitedClasses = new THashSet<>();
    final Queue<JSClass> classQueue = new ArrayDeque<>();
    final PsiElement parent = methodExpression.getParent();

    // The check covers both the new-expression itself and its callee reference. A plain call such
    // as C() falls through to the empty result.
    if (methodExpression instanceof JSNewExpression || parent instanceof JSNewExpression) {
      //non static class call
      classQueue.add(clazz);
      while (!classQueue.isEmpty()) {
        JSClass rawClass = classQueue.poll();
        // Queue entries that are not TypeScriptClass are polled and dropped without queueing their
        // supers.
        if (rawClass instanceof TypeScriptClass) {
          TypeScriptClass currentClass = (TypeScriptClass)rawClass;
          // Classes are deduplicated by qualified name. This stops cycles in the extends chain and
          // means two classes sharing a name are examined once.
          if (visitedClasses.add(currentClass.getQualifiedName())) {
            final JSFunction[] constructors = currentClass.getConstructors();
            if (constructors.length > 0) {
              // Returns at the first class with explicit constructors, so classes further up are
              // not consulted.
              return Arrays.stream(constructors).map(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR).collect(Collectors.toList());
            }
            Collection<JSFunction> indirectConstructors = currentClass.getIndirectSuperConstructors();
            if (!indirectConstructors.isEmpty()) {
              return indirectConstructors.stream().map(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR).collect(Collectors.toList());
            }
            // Appending to the queue keeps the search breadth-first, so nearer supers win over
            // deeper ones.
            Collections.addAll(classQueue, currentClass.getSuperClasses());
          }
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  /**
   * @param file - containing file of declaration
   * @param referencePath - reference path
   */
  @Nullable
  public static VirtualFile findFileByReferencePath(@NotNull PsiFile file, @NotNull String referencePath, @NotNull Project project) {
    //check cache
    ConcurrentMap<String, Object> refPathToVirtualFile =
      CachedValuesManager.getCachedValue(file, () -> {
        // Per-file cache from reference path to result, invalidated when this file changes or on
        // any VFS structure modification, because a file's appearance or disappearance can change
        // the answer.
        ConcurrentMap<String, Object> result = ContainerUtil.newConcurrentMap();
        return CachedValueProvider.Result.create(result, file, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
      });
    // A null here means the path was never computed. A computed miss is stored as ObjectUtils.NULL
    // and turned back into null by getValue.
    Object value = refPathToVirtualFile.get(referencePath);
    if (value == null) {
      final VirtualFile result = calcFileByReferencePath(file.getProject(), file.getVirtualFile(), referencePath);
      // The sentinel stands in for a miss because a null value could not be told apart from an
      // absent key.
      refPathToVirtualFile.put(referencePath, result == null ? ObjectUtils.NULL : result);
      return result;
    } else {
      return getValue(value);
    }
  }

  /**
   * Decodes a cache entry: a VirtualFile is returned as is, and the NULL sentinel or any other
   * object yields null.
   */
  @Nullable
  private static VirtualFile getValue(@NotNull final Object object) {
    if (object instanceof VirtualFile) {
      return (VirtualFile)object;
    } else {
      return null;
    }
  }

  /**
   * Search for ts definition file by reference path e.g. via ContentRoot or from current projectRoot
   * it returns null if declaration file not found
   *
   */
  @Nullable
  public static VirtualFile calcFileByReferencePath(final Project project,
                                                    @Nullable final VirtualFile virtualFile,
                                                    @NotNull String referencePath) {
    // Without a virtual file, such as an in-memory PSI file, there is no directory to search from.
    if (virtualFile == null) return null;
    VirtualFile result = null;
    // Backslashes are normalized so that Windows-style reference paths work with VirtualFile
    // relative lookups.
    referencePath = referencePath.replace('\\', '/');
    final VirtualFile dir = virtualFile.getParent();
    // Paths starting with "." (e.g. "./a" or "../lib/b") are resolved only against the file's own
    // directory, with no content-root search. This also applies to a name like ".x".
    if (referencePath.startsWith(".")) {
      if (dir != null) {
        result = getFileByRelativePath(referencePath, dir);
      }
    }
    else {
      // Other paths are first searched by walking up from the file's directory to the parent of
      // its content root. Example: file /p/src/app/x.ts, root /p, path "typings/lib" tries
      // /p/src/app, /p/src, /p and then /.
      final VirtualFile contentRootForFile = ProjectRootManager.getInstance(project).getFileIndex()
                                                               .getContentRootForFile(virtualFile, true);
      result = findForContentRoot(referencePath, contentRootForFile, dir);
      if (result == null) {
        // Fallback: each other content root is searched, starting at the root itself and walking
        // up; the first hit wins.
        for (VirtualFile contentRoot : ProjectRootManager.getInstance(project).getContentRoots()) {
          if (!contentRoot.equals(contentRootForFile)) {
            result = findForContentRoot(referencePath, contentRoot, contentRoot);
            if (result != null) {
              break;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Walks up from startFrom, trying the path in each directory. It stops at the first hit, after
   * searching contentRoot's parent, on leaving the local file system (e.g. entering a jar), or at
   * the top. A null contentRoot means no parent limit.
   */
  @Nullable
  private static VirtualFile findForContentRoot(@NotNull final String referencePath, final VirtualFile contentRoot, VirtualFile startFrom) {
    VirtualFile result = null;
    final VirtualFile contentRootParent = contentRoot != null ? contentRoot.getParent() : null;
    while (result == null && startFrom != null && startFrom.isInLocalFileSystem()) {
      result = getFileByRelativePath(referencePath, startFrom);
      // The limit is checked after the lookup so that the content root's parent directory is
      // itself searched.
      if (contentRootParent != null && startFrom.equals(contentRootParent)) break;
      startFrom = startFrom.getParent();
    }
    return result;
  }

  /**
   * Tries the exact path, then the path with .ts, .d.ts and .tsx appended, in that order.
   * currentParent must be non-null; both callers ensure that.
   */
  private static VirtualFile getFileByRelativePath(@NotNull final String referencePath, final VirtualFile currentParent) {
    VirtualFile result;
    result = currentParent.findFileByRelativePath(referencePath);
    // An exact hit that is a directory is discarded. If "lib" is only a directory this returns
    // null; if lib.d.ts exists beside it, that file is returned.
    if (result == null || result.isDirectory()) {
      result = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_FILE_EXTENSION);
    }
    if (result == null) {
      result = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
    }
    if (result == null) {
      result = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_JSX_FILE_EXTENSION);
    }
    return result;
  }

  @NotNull
  public static ResolveResult[] findExternalModule(@NotNull PsiFile refFile, @NotNull String moduleReference) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Normalizes the reference to a double-quoted form: 'lodash' or "lodash" both become "lodash"
    // with double quotes, matching how module qualified names are unified.
    String unquotedModuleName = StringUtil.unquoteString(moduleReference);
    String quotedModuleName = unifyModuleName(StringUtil.wrapWithDoubleQuote(unquotedModuleName));
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(refFile);
    final Collection<JSQualifiedNamedElement> modules =
      TypeScriptClassResolver.getInstance().findGlobalElementsByQName(quotedModuleName, scope);
    if (!modules.isEmpty()) {
      final List<ResolveResult> result = ContainerUtil.newArrayList();
      for (JSNamedElement module : modules) {
        // Only non-augmentation TypeScriptModule results are kept. If the index returns only
        // augmentations or other elements, the result is empty.
        if (module instanceof TypeScriptModule && !((TypeScriptModule)module).isAugmentation()) {
          result.add(new JSResolveResult(module));
        }
      }
      if (!ContainerUtil.isEmpty(result)) {
        ResolveResult[] results = result.toArray(new ResolveResult[result.size()]);
        return results;
      }
    }
    ResolveResult[] results = ResolveResult.EMPTY_ARRAY;
    return results;
  }

  public static ResolveResult[] findPatternBasedExternalModule(@NotNull PsiFile refFile, @NotNull String moduleReference, @NotNull Project project) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    String unquotedModuleName = StringUtil.unquoteString(moduleReference);

    Collection<TypeScriptModule> patternExternalModules = getAllPatternExternalModules(project, refFile);

    List<JSModulePattern> patterns = patternExternalModules.stream()
      .map(m -> JSPathMappingsUtil.createPatternForString(StringUtil.unquoteString(m.getName())))
      .collect(Collectors.toList());

    Pair<JSModulePattern, String> path = JSPathMappingsUtil.findMaxElementByPaths(unquotedModuleName, patterns);
    if (path != null && path.getFirst() != null) {
      Collection<ResolveResult> resultPatternModules = ContainerUtil.newArrayList();
      // Module names are stored quoted, so the chosen pattern is re-wrapped in double quotes
      // before the exact string comparison.
      String pattern = StringUtil.wrapWithDoubleQuote(path.getFirst().getPattern());
      for (TypeScriptModule module : patternExternalModules) {
        if (pattern.equals(module.getName())) {
          resultPatternModules.add(new JSResolveResult(module));
        }
      }
      return resultPatternModules.toArray(ResolveResult.EMPTY_ARRAY);
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  /**
   * Index entries under the "reg" key, limited to the owner's resolve scope after node_modules
   * filtering; the other two getters differ only in the key.
   */
  public static Collection<TypeScriptModule> getAllRegularExternalModules(Project project, @NotNull PsiElement owner) {
    return StubIndex.getElements(TypeScriptExternalModuleIndex.KEY, "reg", project,
                                 createScopeWithFilterByNodeModules(owner), TypeScriptModule.class);
  }

  @NotNull
  private static GlobalSearchScope createScopeWithFilterByNodeModules(@NotNull PsiElement owner) {
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(owner);

    return createFilterByNodeModuleScope(scope, owner);
  }

  public static Collection<TypeScriptModule> getAllPatternExternalModules(Project project, @NotNull PsiElement owner) {
    // Same query as getAllRegularExternalModules with the "pat" key;
    // findPatternBasedExternalModule relies on these names being quoted patterns.
    return StubIndex.getElements(TypeScriptExternalModuleIndex.KEY, "pat", project,
                                 createScopeWithFilterByNodeModules(owner), TypeScriptModule.class);
  }

  public static Collection<TypeScriptModule> getAllAugmentationModules(Project project, @NotNull PsiElement owner) {
    // Same query with the "aug" key.
    return StubIndex.getElements(TypeScriptExternalModuleIndex.KEY, "aug", project,
                                 createScopeWithFilterByNodeModules(owner), TypeScriptModule.class);
  }

  @Contract("!null -> !null")
  public static String unifyModuleName(@Nullable String qualifiedName) {
    if (qualifiedName == null) {
      return null;
    }
    return (qualifiedName).replace('\'', '\"');
  }

  /**
   * Qualified-name variant. It scans the parent chain and rebuilds from components only when some
   * component holds a single quote; otherwise the same instance is returned. Example: 'm'.X
   * becomes "m".X.
   */
  public static JSQualifiedName unifyModuleName(JSQualifiedName qualifiedName) {
    if (qualifiedName == null) return null;
    JSQualifiedName q = qualifiedName;
    boolean containsSingleQuote = false;
    while (q != null) {
      if (StringUtil.containsChar(q.getName(), '\'')) {
        containsSingleQuote = true;
        break;
      }
      q = q.getParent();
    }
    if (containsSingleQuote) {
      final List<String> components = qualifiedName.toComponents();
      for (int i = 0; i < components.size(); i++) {
        components.set(i, components.get(i).replace('\'', '\"'));
      }
      return JSQualifiedNameImpl.fromComponents(components);
    }
    return qualifiedName;
  }

  @NotNull
  public static Collection<JSClass<?>> getNonStrictParents(@NotNull JSClass<?> clazz, boolean includeInterfaces) {
    final Collection<JSClass<?>> result = new ArrayList<>();
    JSClassUtils.processClassesInHierarchy(clazz, includeInterfaces, new JSClassHierarchyProcessor() {
      @Override
      public boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        result.add(aClass);
        return true;
      }
    });
    return result;
  }

  @NotNull
  public static Collection<JSClass> resolveAliasesToClass(@NotNull JSClass[] classes, boolean includeInterfaces) {
    if (classes.length == 0) {
      return ContainerUtil.emptyList();
    }
    if (!includeInterfaces) {
      return ContainerUtil.newSmartList(classes);
    }
    List<JSClass> result = ContainerUtil.newSmartList();
    for (JSClass currentClass : classes) {
      if (currentClass instanceof TypeScriptTypeAlias) {
        resolveAliasToClass((TypeScriptTypeAlias)currentClass, result, null);
      }
      else {
        result.add(currentClass);
      }
    }
    return result;
  }

  /**
   * Resolves name through the import handler and adds every class it names. Aliases are expanded
   * recursively with the shared visitedAliases set. A null or empty name adds nothing.
   */
  public static void resolveNameToClassesOverAliases(@Nullable String name,
                                                     @NotNull PsiElement context,
                                                     @NotNull Collection<JSClass> resultCollection,
                                                     Collection<JSClass> visitedAliases) {
    if (StringUtil.isEmpty(name)) {
      return;
    }
    JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(name, context);
    for (PsiElement element : result.getElements()) {
      if (element instanceof JSClass) {
        if (element instanceof TypeScriptTypeAlias) {
          resolveAliasToClass((TypeScriptTypeAlias)element, resultCollection, visitedAliases);
        }
        else {
          resultCollection.add((JSClass)element);
        }
      }
    }
  }

  /**
   * Follows only aliases whose declaration is a single named type, e.g. type A = ns.B; unions,
   * object literals and the like add nothing.
   */
  public static void resolveAliasToClass(@NotNull TypeScriptTypeAlias alias,
                                         @NotNull Collection<JSClass> resultCollection,
                                         @Nullable Collection<JSClass> visitedAliases) {
    final JSTypeDeclaration declaration = alias.getTypeDeclaration();
    if (declaration instanceof TypeScriptSingleType) {
      // The visited set is created on the first hop and passed down. With type A = B; type B = A,
      // the second visit to A returns, so the recursion ends.
      if (visitedAliases == null) {
        visitedAliases = ContainerUtil.newHashSet();
      }
      if (!visitedAliases.add(alias)) {
        return;
      }
      TypeScriptSingleType singleType = (TypeScriptSingleType)declaration;
      resolveNameToClassesOverAliases(singleType.getQualifiedTypeName(), alias, resultCollection, visitedAliases);
    }
  }

  @NotNull
  public static Iterable<JSNamedElement> getNamedMembers(@NotNull JSClass<?> aClass) {
    final Iterable<? extends JSElement> members = aClass.getMembers();
    final List<JSNamedElement> namedElements = new ArrayList<>();
    for (JSElement member : members) {
      if (member instanceof JSNamedElement) {
        namedElements.add((JSNamedElement)member);
      }
    }
    return namedElements;
  }

  @NotNull
  public static JSType applyGenericsToType(@NotNull JSType typeInParentClass,
                                           @Nullable JSClass surroundClass,
                                           @Nullable JSClass parentClass) {
    // Only when both classes are known and the surrounding class is TypeScript is the parent-class
    // type re-evaluated as seen from surroundClass, with no explicit type arguments. Otherwise the
    // input type is returned unchanged.
    if (parentClass != null &&
        surroundClass != null &&
        DialectDetector.isTypeScript(surroundClass)) {
      return TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(surroundClass, ContainerUtil.emptyList(), parentClass,
                                                                              typeInParentClass);
    }
    return typeInParentClass;
  }

  @NotNull
  public static String buildParameterTypeListStringWithApplyingGenerics(TypeScriptFunction function, @Nullable JSClass surroundClass) {
    final JSClass classOfContext = JSResolveUtil.getClassOfContext(function);
    if (classOfContext != null) {
      final TypeScriptTypeParameterList list = function.getTypeParameterList();
      if (list != null) {
        final String join = StringUtil.join(list.getTypeParameters(), element -> {
          final TypeScriptTypeParameter parameter = (TypeScriptTypeParameter)element;
          if (parameter.getTypeConstraint() != null) {
            JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(parameter.getTypeConstraint());
            // Constraints with no generic parameter are printed directly, skipping the evaluator.
            if (JSTypeUtils.hasGenericParameter(type)) {
              type = applyGenericsToType(type, surroundClass, classOfContext);
            }
            return parameter.getName() + " extends " + type.getTypeText(JSType.TypeTextFormat.CODE);
          }
          return parameter.getName();
        }, ", ");
        return StringUtil.isEmpty(join) ? "" : "<" + join + ">";
      }
    }
    return "";
  }


  @NotNull
  public static Map<JSNamedElement, JSClass> getUnimplementedMembers(@NotNull final JSClass jsClass, final boolean includeOptional) {
    final Collection<JSClass> implementedInterfaces = new ArrayList<>();
    final Map<JSClass, JSTypeSubstitutor> typeSubstitutors = ContainerUtil.newHashMap();
    JSClassUtils.processClassesInHierarchy(jsClass, true, new JSClassHierarchyProcessor() {
      @Override
      public boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        JSAttributeList attributeList = aClass.getAttributeList();
        // Members are taken from every hierarchy class when includeOptional is set, and otherwise
        // only from classes reached through implements or marked abstract. A substitutor is
        // recorded for every visited class either way.
        if (includeOptional || fromImplements ||
            attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
          implementedInterfaces.add(aClass);
        }
        typeSubstitutors.put(aClass, typeSubstitutor);
        return true;
      }

    });

    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsClass);

    Map<Pair<JSRecordType.TypeMember, JSNamedElement>, JSClass> membersToImplement = new LinkedHashMap<>();

    for (JSClass implementedInterface : implementedInterfaces) {
      List<Pair<JSRecordType.TypeMember, JSNamedElement>> implementedMembers = new ArrayList<>();

      if (implementedInterface instanceof TypeScriptInterface) {
        TypeScriptObjectType body = ((TypeScriptInterface)implementedInterface).getBody();
        // An interface without a body contributes nothing.
        if (body == null) continue;

        for (TypeScriptTypeMember typeMember : body.getTypeMembers()) {
          // Index signatures are not members a class implements by name, so they are skipped.
          if (!(typeMember instanceof TypeScriptIndexSignature)) {
            JSRecordType.TypeMember interfaceTypeMember = TypeScriptTypeMemberParser.buildTypeMember(typeMember);
            if (interfaceTypeMember != null) {
              implementedMembers.add(Pair.create(interfaceTypeMember, (JSNamedElement)typeMember));
            }
          }
        }
      } else if (implementedInterface instanceof TypeScriptClass) {
        // Class members are converted with the substitutor recorded for that class, so their
        // generic parameters read as seen from jsClass.
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(implementedInterface, true);
        for (JSNamedElement classMember : getNamedMembers(implementedInterface)) {
          if (classMember instanceof TypeScriptIndexSignature) continue;
          JSRecordType.TypeMember member = TypeScriptTypeMemberParser.buildTypeMemberFromClassMember(implementedInterface, classMember, false, typeSource, typeSubstitutors.get(implementedInterface));
          if (member != null) {
            implementedMembers.add(Pair.create(member, classMember));
          }
        }
      }

      // jsClass's own record type, with every generic this type rebound to jsClass so that
      // this-typed members compare against the concrete class.
      JSRecordType thisActualType = TypeScriptTypeParser.buildTypeFromClass(jsClass, false, true, false);
      thisActualType = (JSRecordType)thisActualType.transformTypeHierarchy(type -> {
        return replaceThisType(type, jsClass, source);
      });

      JSRecordType objectType = null;
      List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
      for (Pair<JSRecordType.TypeMember, JSNamedElement> implementedMember : implementedMembers) {
        boolean memberIsAlreadyAdded = false;
        for (Pair<JSRecordType.TypeMember, JSNamedElement> member : membersToImplement.keySet()) {
          // A member equivalent to one already queued from an earlier class is skipped. A member
          // declared in two interfaces is therefore reported once, under the first.
          if (member != null && member.first.isEquivalentTo(implementedMember.first, true)) {
            memberIsAlreadyAdded = true;
            break;
          }
        }

        if (!memberIsAlreadyAdded) {
          typeMembers.clear();
          // With includeOptional, optional properties are made required. The check then asks
          // whether jsClass actually declares them instead of letting optionality satisfy the
          // comparison.
          typeMembers.add(includeOptional ? overrideOptionalFlagForTypeMember(implementedMember.first) : implementedMember.first);
          // A record holding only this member. If jsClass's type is assignable to it, the class
          // already supplies the member compatibly.
          JSType type = new JSRecordTypeImpl(source, typeMembers);
          type = type.transformTypeHierarchy(originalType -> {
            return replaceThisType(originalType, jsClass, source);
          });
          // Comparison context shared with the type-comparison cache for jsClass, flagged with the
          // generic call-environment key before both assignability checks below.
          ProcessingContext context = JSTypeComparingCacheService.getProcessingContextWithCache(jsClass);
          context.put(JSGenericParameterImpl.CALL_ENV_KEY, true);
          if (!type.isDirectlyAssignableType(thisActualType, context)) {
            // The Object fallback is built lazily, at most once per class in the outer loop. It
            // merges the members of every Object class found, or is an empty record when none
            // exist.
            if (objectType == null) {
              List<JSClass> objectClasses = TypeScriptClassResolver.getInstance().findObjectClasses(jsClass);
              for (JSClass objectClass : objectClasses) {
                JSRecordType currentObjectType = TypeScriptTypeParser.buildTypeFromClass(objectClass, false, false, false);
                if (objectType == null) {
                  objectType = currentObjectType;
                } else {
                  List<JSRecordType.TypeMember> objectTypeMembers = ContainerUtil.concat(objectType.getTypeMembers(), currentObjectType.getTypeMembers());
                  objectType = new JSRecordTypeImpl(objectType.getSource(), objectTypeMembers);
                }
              }
              if (objectType == null) {
                objectType = new JSRecordTypeImpl(source, Collections.emptyList());
              }
            }
            // Members that the Object type already satisfies (e.g. a toString signature) are not
            // reported.
            if (!type.isDirectlyAssignableType(objectType, context)) {
              membersToImplement.put(implementedMember, implementedInterface);
            }
          }
        }
      }
    }

    // Re-keys by declaration element only; a LinkedHashMap keeps the discovery order.
    final HashMap<JSNamedElement, JSClass> result = ContainerUtil.newLinkedHashMap();
    for (Map.Entry<Pair<JSRecordType.TypeMember, JSNamedElement>, JSClass> entry : membersToImplement.entrySet()) {
      result.put(entry.getKey().second, entry.getValue());
    }
    return result;
  }

  /**
   * Rewrites a generic this type so it refers to jsClass by qualified name. Other types, and
   * classes without a qualified name, are left unchanged.
   */
  private static JSType replaceThisType(JSType type, JSClass jsClass, JSTypeSource source) {
    if (type instanceof TypeScriptGenericThisTypeImpl) {
      String name = jsClass.getQualifiedName();
      if (name != null) {
        return new TypeScriptGenericThisTypeImpl(type.getSource(), JSNamedType.createType(name, source, JSTypeContext.INSTANCE));
      }
    }
    return type;
  }

  /**
   * Only optional property signatures change, copied with the optional flag cleared; methods and
   * required properties are returned as is.
   */
  private static JSRecordType.TypeMember overrideOptionalFlagForTypeMember(JSRecordType.TypeMember member) {
    if (member instanceof JSRecordType.PropertySignature) {
      JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
      if (propertySignature.isOptional()) {
        return new JSRecordTypeImpl.PropertySignatureImpl(propertySignature.getMemberName(), propertySignature.getType(), false, propertySignature.getSource());
      }
    }
    return member;
  }

  public static boolean isTypeScriptMethod(PsiElement element) {
    // Call signatures are JSFunctions too but are excluded, since they have no method name.
    return element instanceof JSFunction && !(element instanceof TypeScriptCallSignature);
  }

  public static boolean isTypeScriptProperty(PsiElement element) {
    return element instanceof TypeScriptPropertySignature ||
           element instanceof JSVariable;
  }

  /**
   * Only JSGenericParameterImpl instances are cloned with the call-environment flag set; every
   * other type passes through.
   */
  public static JSType setCallEnvironmentIfGenericParameterType(JSType type) {
    if (type instanceof JSGenericParameterImpl) {
      return JSGenericParameterImpl.cloneWithEnvironment((JSGenericParameterImpl)type, true);
    }
    return type;
  }

  @NotNull
  public static String getShortestTypeNameInContext(@NotNull String name, @NotNull PsiElement context) {
    // Wraps the name in a named type sourced at context so the shared logic below can shorten it.
    JSType type = JSNamedType.createType(name,
                                         JSTypeSourceFactory.createTypeSource(context),
                                         JSContext.INSTANCE);
    return getShortestTypeNameInContext(type, context);
  }

  @NotNull
  public static String getShortestTypeNameInContext(@NotNull JSType type, @Nullable PsiElement context) {
    // The type is reduced to its valuable part and composite types are optimized. Only
    // non-primitive named types with a context are shortened by qualified name; everything else is
    // printed as code text.
    type = JSCompositeTypeImpl.optimizeTypeIfComposite(JSTypeUtils.getValuableType(type));
    if (type instanceof JSNamedType && (context != null && !(type instanceof JSPrimitiveType))) {
      String text = type.getResolvedTypeText();
      return getShortestTypeNameInContextForQualifiedName(context, text);
    }
    return type.getTypeText(JSType.TypeTextFormat.CODE);
  }

  @NotNull
  public static EnumConstantValue getEnumLiteralValue(@NotNull JSTypeImpl type) {
    Pair<TypeScriptEnum, TypeScriptEnumField> field = getEnumLiteralParentAndField(type);
    if (field == null || field.second == null) {
      return InvalidEnumConstantValue.INSTANCE;
    }
    return field.second.getConstantValue();
  }

  @Nullable
  public static TypeScriptEnum getEnumDeclaration(@NotNull JSTypeImpl type) {
    // Only enum types are resolved, by looking up their type text from the source element; the
    // first TypeScriptEnum among the results is returned.
    if (type.isEnum()) {
      PsiElement sourceElement = type.getSource().getSourceElement();
      if (JSTypeImpl.isSourceElementNotValid(sourceElement)) {
        return null;
      }
      JSTypeResolveResult result =
        JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler().resolveMainElementName(type.getTypeText(), sourceElement);
      for (PsiElement element : result.getElements()) {
        if (element instanceof TypeScriptEnum) {
          return (TypeScriptEnum)element;
        }
      }
    }
    return null;
  }

  @Nullable
  public static Pair<TypeScriptEnum, TypeScriptEnumField> getEnumLiteralParentAndField(@NotNull JSTypeImpl type) {
    // Only TypeScript enum literal types qualify. The first resolved enum field whose containing
    // class is an enum is returned together with that enum.
    if (type.isTypeScript() && type.isEnumLiteral()) {
      PsiElement sourceElement = type.getSource().getSourceElement();
      if (JSTypeImpl.isSourceElementNotValid(sourceElement)) {
        return null;
      }
      JSTypeResolveResult result =
        JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler().resolveMainElementName(type.getTypeText(),
                                                                                                             sourceElement);
      for (PsiElement element : result.getElements()) {
        if (element instanceof TypeScriptEnumField) {
          JSClass owner = JSUtils.getMemberContainingClass(element);
          if (owner instanceof TypeScriptEnum) {
            return Pair.create((TypeScriptEnum)owner, (TypeScriptEnumField)element);
          }
        }
      }
    }
    return null;
  }

  @SuppressWarnings("StringEquality")
  @NotNull
  public static String getShortestTypeNameInContextForQualifiedName(@NotNull PsiElement context, @NotNull String startQName) {
    JSQualifiedName name = JSQualifiedNameImpl.fromQualifiedName(startQName);
    if (name.getParent() == null) return startQName;

    JSQualifiedName q = name;
    String result = null;
    String qName = null;
    while (q != null) {
      // The check runs before qName is extended, so when it breaks, qName still holds the suffix
      // that resolved correctly.
      if (!StringUtil.isEmpty(result) && StringUtil.equals(startQName, result)) {
        break;
      }

      // Quoted module segments are unquoted before being joined, so "'m'.X" is tried as "X" and
      // then "m.X".
      final String unquotedName = StringUtil.unquoteString(q.getName());
      qName = qName == null ? unquotedName : unquotedName + "." + qName;

      result = TypeScriptImportHandler.getInstance().getQualifiedNameResolvedType(qName, context);

      q = q.getParent();
    }

    // Covers a match on the last, full-length iteration, where the loop ends without reaching the
    // break.
    if (result != null && StringUtil.equals(startQName, result)) {
      return qName;
    }
    return startQName;
  }

  public static boolean hasAmbientExternalModuleInQName(@Nullable String value) {
    // Any single or double quote in the name counts as a quoted module segment.
    return value != null && (value.contains("'") || value.contains("\""));
  }

  public static boolean isEnumLiteralType(@NotNull JSType type) {
    return type instanceof JSTypeImpl && ((JSTypeImpl)type).isEnumLiteral();
  }

  /**
   * Locates the compiler directory. When this class is not loaded from a jar, the directory is a
   * class-loader resource. When it is, the directory sits in the jar's grandparent, e.g.
   * /plugins/js/lib/x.jar leads to /plugins/js/jsLanguageServicesImpl. Every failure is rethrown
   * as a RuntimeException.
   */
  public static File getTypeScriptCompilerFolderFile() {
    try {
      String jarPath = PathUtil.getJarPathForClass(TypeScriptUtil.class);
      if (!jarPath.endsWith(".jar")) {
        URL resource = TypeScriptUtil.class.getClassLoader().getResource(COMPILER_DIRECTORY_NAME);
        if (resource == null) {
          throw new RuntimeException("Cannot find file compiler implementation");
        }
        // The resource URL path is percent-encoded, so it is decoded (e.g. %20 becomes a space)
        // before building the File.
        return new File(URLDecoder.decode(resource.getPath(), "UTF-8"));
      } else {

        File jarFile = new File(jarPath);

        if (!jarFile.isFile()) {
          throw new RuntimeException("jar file cannot be null");
        }

        final File pluginBaseDir = jarFile.getParentFile().getParentFile();

        return new File(pluginBaseDir, COMPILER_DIRECTORY_NAME);
      }
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Decides whether an unresolved reference should be treated strictly. It is strict when
   * unqualified, qualified by super or by a this that resolves to a class, or qualified by a
   * reference to a module, import, imported binding, alias or file. Otherwise it is strict when
   * the qualifier's type is explicitly declared and not any or null.
   */
  public static boolean resolveIsStrict(@NotNull JSReferenceExpression node) {
    JSExpression qualifier = node.getQualifier();
    if (qualifier instanceof JSThisExpression && JSContextResolver.findContextElement((JSThisExpression)qualifier) instanceof JSClass ||
        qualifier instanceof JSSuperExpression || qualifier == null) {
      return true;
    }
    if (qualifier instanceof JSReferenceExpression) {
      final ResolveResult[] results = ((JSReferenceExpression)qualifier).multiResolve(false);
      for (ResolveResult result : results) {
        PsiElement resolve = result.getElement();
        // One resolve result of a namespace-like kind is enough; the other results are not
        // checked.
        if (resolve instanceof TypeScriptModule || resolve instanceof TypeScriptImportStatement ||
            resolve instanceof ES6ImportedBinding || resolve instanceof ES6ImportSpecifierAlias || resolve instanceof JSFile) {
          return true;
        }
      }
    }
    JSType jsType = JSResolveUtil.getExpressionJSType(qualifier);
    if (TypeScriptUtil.isStrictType(jsType)) {
      return true;
    }
    return false;
  }

  public static ProblemHighlightType getProblemHighlightTypeForType(@Nullable JSType type) {
    // Strict types produce errors; anything else, including a null type, produces only a weak
    // warning.
    if (isStrictType(type)) {
      return ProblemHighlightType.GENERIC_ERROR;
    }
    return ProblemHighlightType.WEAK_WARNING;
  }

  public static boolean isStrictType(JSType jsType) {
    // Strict means non-null, explicitly declared at its source, containing no any, and not the
    // null type.
    return jsType != null &&
           jsType.getSource().isExplicitlyDeclared() &&
           !JSTypeUtils.hasAnyType(jsType) &&
           !(jsType instanceof JSNullType);
  }

  /**
   * checks whether the file is a probable library file, e.g. located in node_modules
   */
  public static boolean isUnderNodeModules(@NotNull VirtualFile file, @NotNull Project project) {
    // Delegates to JSLibraryUtil, so any probable library file counts.
    return JSLibraryUtil.isProbableLibraryFile(file, project);
  }

  public static boolean isDefinitionFile(@NotNull VirtualFile file) {
    return isDefinitionFile(file.getName());
  }

  public static boolean isDefinitionFile(@NotNull String fileName) {
    // Case-insensitive, so "Foo.D.TS" counts as a definition file.
    return StringUtil.endsWithIgnoreCase(fileName, TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
  }

  public static JSRecordType getFunctionTypeMembers(@Nullable PsiElement source) {
    // Outside the TypeScript dialect, or for a null source, there is no Function type and the
    // result is null.
    if (source != null && DialectDetector.isTypeScript(source)) {
      return getTypeMembers(source, "Function");
    }
    return null;
  }

  /**
   * Merges into one record the members of every class named className that is visible from source.
   * Lookup runs from the source's non-strict export scope when there is one.
   */
  private static JSRecordType getTypeMembers(@NotNull PsiElement source, @NotNull String className) {
    List<JSRecordType.TypeMember> members = ContainerUtil.newArrayList();

    PsiElement context = ES6PsiUtil.getNonStrictExportScope(source);

    if (context == null) {
      context = source;
    }

    final Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(className, context);

    for (PsiElement aClass : elements) {
      PsiElement container = ES6PsiUtil.getExportScope(aClass);
      // Declarations whose export scope is an external module are skipped, as are those the
      // accessibility checker returns a problem for; only globally declared classes contribute.
      if (aClass instanceof JSClass && container != null && !ES6PsiUtil.isExternalModule(container)
        && TypeScriptModuleAccessibilityChecker.INSTANCE.check(context, aClass) == null) {

        JSRecordType current = TypeScriptTypeParser.buildTypeFromClass(((JSClass)aClass), false);

        members.addAll(current.getTypeMembers());
      }
    }

    // When nothing qualifies, the result is an empty record rather than null.
    return new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), members);
  }

  @NotNull
  public static GlobalSearchScope createFilterByNodeModuleScope(@NotNull GlobalSearchScope scope, @NotNull PsiElement context) {
    VirtualFile contextFile = PsiUtilCore.getVirtualFile(context);
    VirtualFile nodeModules = contextFile == null ? null : JSLibraryUtil.findUpClosestNodeModulesResolveRoot(contextFile);
    if (nodeModules == null) {
      return scope;
    }

    return new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // The delegate's check comes first, so the filter only removes files and never adds them.
        if (!super.contains(file)) return false;

        VirtualFile currentLibrary = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(file);
        if (currentLibrary == null || currentLibrary.equals(nodeModules)) {
          return true;
        }
        return false;
      }
    };
  }

  @NotNull
  public static String getFileNameWithoutExtension(@NotNull String name) {
    String extension = JSFileReference.findExtension(name, TYPESCRIPT_EXTENSIONS);

    return extension != null ? getNameWithoutExtension(name, extension) : name;
  }

  /**
   * Requires name to end with extension: ("foo.tsx", ".tsx") gives "foo". An extension longer than
   * the name makes substring throw.
   */
  public static String getNameWithoutExtension(@NotNull String name, @NotNull String extension) {
    return name.substring(0, name.length() - extension.length());
  }

}
