/*
 * Static helpers for TypeScript support in the IDE. They resolve constructors through class
 * hierarchies and find the files named by reference paths, caching those lookups on each PSI file.
 * They look up external modules in a stub index, with scopes narrowed to one node_modules tree,
 * and find the members a class still has to implement by checking its type against one member at a
 * time. They also shorten qualified type names for a place in code, recognize declaration and
 * library file names, and locate the bundled compiler folder beside the plugin jar or on the
 * classpath. Apart from the cached map kept per file, every member is stateless, and the module
 * lookups assert read access before touching indexes.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModulePattern;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.PropertySignature;
import com.intellij.lang.javascript.psi.JSRecordType.TypeMember;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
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
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.PropertySignatureImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCacheService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeMemberParser;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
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

public class TypeScriptUtil {
  /**
   * Both TypeScript file types, plain and JSX; the collection below holds the same two entries as
   * a list.
   */
  public static final FileType[] TYPESCRIPT_FILE_TYPES_ARRAY = {TypeScriptFileType.INSTANCE, TypeScriptJSXFileType.INSTANCE};
  public static final Collection<FileType> TYPESCRIPT_FILE_TYPES = ContainerUtil.newArrayList(TYPESCRIPT_FILE_TYPES_ARRAY);
  public static final String TYPESCRIPT_FILE_EXTENSION = ".ts";
  public static final String TYPESCRIPT_JSX_FILE_EXTENSION = ".tsx";
  /**
   * Source extensions only, so a ".d.ts" name is not among them.
   */
  public static final String[] TYPESCRIPT_EXTENSIONS_WITHOUT_DTS = {TYPESCRIPT_FILE_EXTENSION, TYPESCRIPT_JSX_FILE_EXTENSION};
  public static final String TYPESCRIPT_DECLARATIONS_FILE_EXTENSION = ".d.ts";
  public static final String VUE_FILE_EXTENSION = ".vue";
  // order is important for computing name of file without extension
  public static final String[] TYPESCRIPT_EXTENSIONS = {TYPESCRIPT_DECLARATIONS_FILE_EXTENSION, TYPESCRIPT_FILE_EXTENSION,
    TYPESCRIPT_JSX_FILE_EXTENSION};
  /**
   * Prefix of the bundled library declaration files: getLibFiles keeps only names that start with
   * it, and getLibraryName strips it.
   */
  public static final String LIB_PREFIX = "lib.";
  public static final String[] TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS = {TYPESCRIPT_DECLARATIONS_FILE_EXTENSION};
  /**
   * getTypeScriptCompilerFolderFile looks this name up as a classpath resource, or as a directory
   * beside the folder that holds the plugin jar.
   */
  public static final String COMPILER_DIRECTORY_NAME = "jsLanguageServicesImpl";
  /**
   * Maps an element to itself when it is a TypeScriptInterface and to null otherwise, so it can
   * serve as a filtering map over PSI elements.
   */
  public static final Function<PsiElement, TypeScriptInterface> TYPESCRIPT_INTERFACE_FILTER
    = element -> element instanceof TypeScriptInterface ? (TypeScriptInterface)element : null;

  public static final String TYPINGS = "typings";
  public static final String TYPES = "types";

  /**
   * Walks the class and its superclasses breadth-first and returns the constructors of the first
   * TypeScript class that declares any, or else that class's indirect super constructors, each
   * wrapped with its substitutor. For example, for class C extends B where only B declares
   * constructor(x), the result is B's constructor. The result is empty when the expression is not
   * a new expression and is not directly inside one, and also when no class in the walk yields
   * constructors.
   */
  @NotNull
  public static Collection<JSFunctionWithSubstitutor> resolveConstructorFunctions(@NotNull final TypeScriptClass clazz,
                                                                     @NotNull PsiElement methodExpression) {
    final Set<String> visitedClasses = new THashSet<>();
    final Queue<JSClass> classQueue = new ArrayDeque<>();

    final PsiElement parent = methodExpression.getParent();
    // Only construction sites count: the expression itself or its parent must be a new expression.
    if (!(methodExpression instanceof JSNewExpression) && !(parent instanceof JSNewExpression)) {
      return ContainerUtil.emptyList();
    }

    classQueue.add(clazz);

    while (!classQueue.isEmpty()) {
      final JSClass rawClass = classQueue.poll();

      // Classes that are not TypeScript classes are dropped together with their superclasses,
      // because superclasses are only queued further down.
      if (!(rawClass instanceof TypeScriptClass)) {
        continue;
      }

      final TypeScriptClass currentClass = (TypeScriptClass)rawClass;
      // Visited classes are tracked by qualified name, so a class reached twice, through a cycle
      // or a diamond, is processed once.
      if (!visitedClasses.add(currentClass.getQualifiedName())) {
        continue;
      }

      final TypeScriptFunction[] constructors = currentClass.getConstructors();
      if (constructors.length > 0) {
        return Arrays.stream(constructors).map(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR).collect(Collectors.toList());
      }
      else {
        final Collection<JSFunction> indirectConstructors = currentClass.getIndirectSuperConstructors();
        if (!indirectConstructors.isEmpty()) {
          return indirectConstructors.stream().map(JSPsiImplUtils.TO_FUNCTION_WITH_SUBSTITUTOR).collect(Collectors.toList());
        }
      }

      // Superclasses are queued only after this class gave no constructors, so a nearer class
      // always wins over a farther one.
      Collections.addAll(classQueue, currentClass.getSuperClasses());
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Resolves the reference path from this file and memoizes the answer in a map cached on the
   * file, which is dropped when the file or the virtual file system structure changes. A missing
   * key means the path has not been computed yet. A failed lookup is stored as ObjectUtils.NULL,
   * so it is not recomputed either.
   */
  @Nullable
  public static VirtualFile findFileByReferencePath(@NotNull final PsiFile file, @NotNull final String referencePath, @NotNull final Project project) {
    final ConcurrentMap<String, Object> refPathToVirtualFile = CachedValuesManager.getCachedValue(file, () -> {
      ConcurrentMap<String, Object> result = ContainerUtil.newConcurrentMap();
      return CachedValueProvider.Result.create(result, file, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
    });

    final Object value = refPathToVirtualFile.get(referencePath);
    if (value == null) {
      final VirtualFile result = calcFileByReferencePath(file.getProject(), file.getVirtualFile(), referencePath);
      // The sentinel stands for a known miss, which keeps it apart from a key that was never
      // looked up.
      refPathToVirtualFile.put(referencePath, result == null ? ObjectUtils.NULL : result);
      return result;
    }

    // Turns the stored sentinel back into null.
    return getValue(value);
  }

  /** The file the reference path names, seen from the given file; null when that file has no PSI or the path names nothing. */
  @Nullable
  public static VirtualFile findFileByReferencePath(@NotNull VirtualFile file, @NotNull String referencePath, @NotNull Project project) {
    final PsiFile psiFile = com.intellij.psi.PsiManager.getInstance(project).findFile(file);
    return psiFile != null ? findFileByReferencePath(psiFile, referencePath, project) : null;
  }

  @Nullable
  private static VirtualFile getValue(@NotNull Object object) {
    return object instanceof VirtualFile ? (VirtualFile)object : null;
  }

  /**
   * Resolves a reference path to a file. Backslashes become forward slashes first. A path starting
   * with a dot is resolved only against the file's own directory. Any other path is searched
   * upward from that directory within the file's content root, and then from each other content
   * root of the project. For example, for "lib/a" seen from /p/src/x.ts with content root /p, the
   * tries are /p/src/lib/a, then /p/lib/a, then /lib/a. Returns null when the file is null or
   * nothing is found.
   */
  @Nullable public static VirtualFile calcFileByReferencePath(Project project, @Nullable final VirtualFile virtualFile, @NotNull String referencePath) {
    if (virtualFile == null) {
      return null;
    }

    VirtualFile result = null;

    referencePath = referencePath.replace('\\', '/');
    final VirtualFile dir = virtualFile.getParent();

    // The check looks only at the first character, so "./x", "../x" and a name such as ".x" all
    // take this branch.
    if (referencePath.startsWith(".")) {
      if (dir != null) {
        result = getFileByRelativePath(referencePath, dir);
      }
    }
    else {
      final VirtualFile contentRootForFile = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(virtualFile, true);
      VirtualFile imported = findForContentRoot(referencePath, contentRootForFile, dir);

      if (imported == null) {
        for (VirtualFile contentRoot : ProjectRootManager.getInstance(project).getContentRoots()) {
          // The file's own content root was already searched above, so it is skipped here.
          if (!contentRoot.equals(contentRootForFile)) {
            // For another root the walk starts at the root itself, so it tries the root and then
            // the root's parent.
            imported = findForContentRoot(referencePath, contentRoot, contentRoot);
            if (imported != null) {
              break;
            }
          }
        }
      }
      result = imported;
    }

    return result;
  }

  @Nullable
  private static VirtualFile findForContentRoot(@NotNull String referencePath, VirtualFile contentRoot, VirtualFile startFrom) {
    VirtualFile imported = null;
    final VirtualFile contentRootParent = contentRoot != null ? contentRoot.getParent() : null;

    while (imported == null && startFrom != null && startFrom.isInLocalFileSystem()) {
      imported = getFileByRelativePath(referencePath, startFrom);
      if (contentRootParent != null && startFrom.equals(contentRootParent)) {
        break;
      }
      startFrom = startFrom.getParent();
    }
    return imported;
  }

  /**
   * Resolves the path under one directory. The path as written is accepted only when it names a
   * file, not a directory; after that come the ".ts", ".d.ts" and ".tsx" suffixes, in that order.
   * For example, when "foo" is a directory and only foo.d.ts exists, the directory is rejected,
   * foo.ts is missing and foo.d.ts is returned.
   */
  private static VirtualFile getFileByRelativePath(@NotNull String referencePath, VirtualFile currentParent) {
    VirtualFile imported = currentParent.findFileByRelativePath(referencePath);
    if (imported == null || imported.isDirectory()) {
      imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_FILE_EXTENSION);
    }
    if (imported == null) {
      imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
    }
    if (imported == null) {
      imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_JSX_FILE_EXTENSION);
    }
    return imported;
  }

  /** The same unification applied to a qualified name. */
  public static com.intellij.lang.javascript.psi.JSQualifiedName unifyModuleName(@Nullable com.intellij.lang.javascript.psi.JSQualifiedName name) {
    // A null name gives null; otherwise the name goes through its string form and is parsed back
    // into a qualified name.
    return name == null ? null : com.intellij.lang.javascript.psi.JSQualifiedNameImpl.fromQualifiedName(unifyModuleName(name.getQualifiedName()));
  }

  /**
   * Replaces every single quote with a double quote, so 'fs' and "fs" become the same key, and
   * 'a'.B becomes "a".B. Null gives null.
   */
  public static String unifyModuleName(@Nullable String qualifiedName) {
    if (qualifiedName == null) {
      return null;
    }
    return (qualifiedName).replace('\'', '\"');
  }

  /** The external module the quoted module text names, seen from the context file; null when none is found. */
  @Nullable
  public static PsiElement findExternalModule(@Nullable VirtualFile contextFile, @NotNull String quotedModuleText, @NotNull Project project) {
    final PsiFile refFile = contextFile != null ? com.intellij.psi.PsiManager.getInstance(project).findFile(contextFile) : null;
    if (refFile == null) return null;
    // The overload below expects text without outer quotes, and only its first result is used
    // here.
    final ResolveResult[] results = findExternalModule(refFile, StringUtil.unquoteString(quotedModuleText));
    return results.length > 0 ? results[0].getElement() : null;
  }

  /**
   * Unescapes the text, wraps it in double quotes and unifies it through CommonJSUtil. It then
   * searches the file's resolve scope for global elements under that name. Only TypeScript modules
   * that are not augmentations are kept, and an empty array comes back when none remain.
   */
  @NotNull
  public static ResolveResult[] findExternalModule(@NotNull PsiFile refFile, @NotNull String unquotedEscapedModuleText) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    String quoted = StringUtil.wrapWithDoubleQuote(JSStringUtil.unescapeStringLiteralValue(unquotedEscapedModuleText));
    final String unifiedName = CommonJSUtil.unifyModuleName(quoted);
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(refFile);
    final Collection<JSQualifiedNamedElement> modules = TypeScriptClassResolver.getInstance().findGlobalElementsByQName(unifiedName, scope);
    if (!modules.isEmpty()) {
      final List<ResolveResult> result = ContainerUtil.newArrayList();
      for (JSNamedElement module : modules) {
        // Module augmentations add to a module declared elsewhere, so only the declaring modules
        // are returned.
        if (module instanceof TypeScriptModule && !((TypeScriptModule)module).isAugmentation()) {
          result.add(new JSResolveResult(module));
        }
      }
      if (!ContainerUtil.isEmpty(result)) {
        return result.toArray(ResolveResult.EMPTY_ARRAY);
      }
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  /**
   * Gathers the pattern-declared modules from the index and turns each module's unquoted text into
   * a path pattern. JSPathMappingsUtil.findMaxElementByPaths then picks one pattern for the name.
   * Every module whose text equals that pattern wrapped in double quotes is returned; for example,
   * if it picks *.css, each module written as "*.css" is a result. The result is empty when no
   * pattern is chosen.
   */
  public static ResolveResult[] findPatternBasedExternalModule(@NotNull PsiFile refFile,
                                                               @NotNull String unquotedEscapedModuleName,
                                                               @NotNull Project project) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    String unquotedModuleName = JSStringUtil.unescapeStringLiteralValue(unquotedEscapedModuleName);

    final Collection<TypeScriptModule> patternExternalModules = getAllPatternExternalModules(project, refFile);
    List<JSModulePattern> patterns = patternExternalModules.stream()
                                                           .map(module -> JSPathMappingsUtil.createPatternForString(StringUtil.unquoteString(module.getExternalModuleText())))
                                                           .collect(Collectors.toList());
    Pair<JSModulePattern, String> path = JSPathMappingsUtil.findMaxElementByPaths(unquotedModuleName, patterns);
    // A pair can come back with no pattern in it, and that is treated like no match.
    if (path != null && path.getFirst() != null) {
      Collection<ResolveResult> resultPatternModules = ContainerUtil.newArrayList();
      String pattern = StringUtil.wrapWithDoubleQuote(path.getFirst().getPattern());
      for (TypeScriptModule module : patternExternalModules) {
        if (pattern.equals(module.getExternalModuleText())) {
          resultPatternModules.add(new JSResolveResult(module));
        }
      }
      return resultPatternModules.toArray(ResolveResult.EMPTY_ARRAY);
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  /**
   * Index key "reg" selects the regular external modules in TypeScriptExternalModuleIndex. The
   * scope is the owner's resolve scope, narrowed to the owner's node_modules tree.
   */
  public static Collection<TypeScriptModule> getAllRegularExternalModules(Project project, @NotNull PsiElement owner) {
    return StubIndex.getElements(
      TypeScriptExternalModuleIndex.KEY, "reg", project, createScopeWithFilterByNodeModules(owner),
      TypeScriptModule.class
    );
  }

  /**
   * The owner's resolve scope, with files that belong to another node_modules tree left out.
   */
  @NotNull
  public static GlobalSearchScope createScopeWithFilterByNodeModules(@NotNull PsiElement owner) {
    return createFilterByNodeModuleScope(JSResolveUtil.getResolveScope(owner), owner);
  }

  /**
   * Same "reg" lookup over a scope the caller supplies, with no node_modules filtering.
   */
  public static Collection<TypeScriptModule> getAllRegularExternalModules(Project project, @NotNull GlobalSearchScope scope) {
    return StubIndex.getElements(TypeScriptExternalModuleIndex.KEY, "reg", project, scope, TypeScriptModule.class);
  }

  /**
   * Key "pat" selects the modules declared with a name pattern, searched in the owner's narrowed
   * scope.
   */
  public static Collection<TypeScriptModule> getAllPatternExternalModules(Project project, @NotNull PsiElement owner) {
    return StubIndex.getElements(
      TypeScriptExternalModuleIndex.KEY, "pat", project,
      createScopeWithFilterByNodeModules(owner),
      TypeScriptModule.class
    );
  }

  /**
   * Key "aug" selects the module augmentations, searched in the owner's narrowed scope.
   */
  public static Collection<TypeScriptModule> getAllAugmentationModules(Project project, @NotNull PsiElement owner) {
    return StubIndex.getElements(
      TypeScriptExternalModuleIndex.KEY, "aug", project,
      createScopeWithFilterByNodeModules(owner),
      TypeScriptModule.class
    );
  }

  /**
   * Collects every class the hierarchy walk reports, in the order of the walk, and returning true
   * keeps the walk going. The walk can report the starting class itself, as the aClass != jsClass
   * check in getUnimplementedMembers shows, so the result is not limited to strict ancestors.
   */
  @NotNull
  public static Collection<JSClass<?>> getNonStrictParents(@NotNull JSClass<?> clazz, boolean includeInterfaces) {
    Collection<JSClass<?>> result = new ArrayList<>();
    JSClassUtils.processClassesInHierarchy(clazz, includeInterfaces, new JSClassHierarchyProcessor() {
      @Override
      public boolean process(
        @NotNull JSClass<?> aClass,
        @NotNull JSTypeSubstitutor typeSubstitutor,
        boolean fromImplements
      ) {
        result.add(aClass);
        return true;
      }
    });

    return result;
  }

  /**
   * Only names starting with "module:" convert. The 7 characters of that prefix are cut off and
   * the rest is double-quoted unless it already is. For example, "module:fs" gives "fs" in double
   * quotes, "module:\"fs\"" keeps its quotes, and "Foo.Bar" gives null.
   */
  @Contract("null->null")
  public static String convertToExternalModuleText(@Nullable String unifiedModuleName) {
    if (unifiedModuleName == null) return null;
    if (unifiedModuleName.startsWith("module:")) {
      final String sub = unifiedModuleName.substring(7);
      return JSStringUtil.isDoubleQuotedString(sub) ? sub : StringUtil.wrapWithDoubleQuote(sub);
    }
    return null;
  }

  /**
   * Extends the simple processor with the substitutor for the class reached and whether it was
   * reached through an implements clause.
   */
  public interface JSClassHierarchyProcessor extends JSClassUtils.JSSimpleClassHierarchyProcessor {
    boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements);
  }

  /**
   * With includeInterfaces false, the classes come back as they are, aliases included. With it
   * true, each type alias is replaced by the classes it names, and each alias starts with a fresh
   * visited set. An empty array gives an empty list.
   */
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
        resolveAliasToClass(((TypeScriptTypeAlias) currentClass), result, null);
      }
      else {
        result.add(currentClass);
      }
    }
    return result;
  }

  /**
   * Resolves the name from the context through the import handler and keeps only classes,
   * following any type alias among them. Aliases reached here share the caller's visited set,
   * which is what stops cycles. A null or empty name adds nothing.
   */
  public static void resolveNameToClassesOverAliases(@Nullable String name, @NotNull PsiElement context,
                                                      @NotNull Collection<JSClass> resultCollection, Collection<JSClass> visitedAliases) {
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
   * Follows an alias only when its declaration is a plain type name without type arguments; any
   * other alias is added itself. For example, type A = Foo, with Foo a class, adds Foo, while type
   * A = Foo<string> adds A, since following it would drop the arguments. For type A = B; type B =
   * A, the second visit to A returns early, so nothing is added.
   */
  public static void resolveAliasToClass(@NotNull TypeScriptTypeAlias alias, @NotNull Collection<JSClass> resultCollection,
                                          @Nullable Collection<JSClass> visitedAliases) {
    final JSTypeDeclaration declaration = alias.getTypeDeclaration();
    if (declaration instanceof TypeScriptSingleType && !hasTypeArguments((TypeScriptSingleType)declaration)) {
      // The set is created lazily and passed down the recursion, so one chain of aliases shares
      // it.
      if (visitedAliases == null) {
        visitedAliases = ContainerUtil.newHashSet();
      }
      if (!visitedAliases.add(alias)) {
        return;
      }
      final TypeScriptSingleType singleType = (TypeScriptSingleType)declaration;
      resolveNameToClassesOverAliases(singleType.getQualifiedTypeName(), alias, resultCollection, visitedAliases);
    }
    else {
      resultCollection.add(alias);
    }
  }

  /**
   * True only when an argument list exists and holds at least one argument.
   */
  private static boolean hasTypeArguments(@NotNull TypeScriptSingleType singleType) {
    final TypeScriptTypeArgumentList arguments = singleType.getTypeArguments();
    return arguments != null && arguments.getTypeArguments().length > 0;
  }

  /**
   * Copies the named members into a new list, leaving out members without names.
   */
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

  /**
   * When both classes are given and surroundClass is TypeScript, the type, the two classes and an
   * empty argument list go to TypeScriptGenericTypesEvaluator for generic substitution. In every
   * other case the type is returned unchanged.
   */
  @NotNull
  public static JSType applyGenericsToType(@NotNull JSType typeInParentClass, @Nullable JSClass surroundClass,
                                                            @Nullable JSClass parentClass) {
    if (parentClass != null && surroundClass != null && DialectDetector.isTypeScript(surroundClass)) {
      return TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(surroundClass, ContainerUtil.emptyList(), parentClass,
                                                                              typeInParentClass);
    }
    return typeInParentClass;
  }

  /**
   * Renders the function's type parameters as text such as "<T, U extends Foo>", with each
   * constraint in code form. When surroundClass is a class and a constraint contains a generic
   * parameter, the constraint has generics applied through the function's containing class first.
   * The result is empty when the function has no containing class, no type parameter list, or an
   * empty list.
   */
  @NotNull
  public static String buildParameterTypeListStringWithApplyingGenerics(TypeScriptFunction function, @Nullable PsiElement surroundClass) {

    final JSClass classOfContext = JSResolveUtil.getClassOfContext(function);
    if (classOfContext != null) {
      final TypeScriptTypeParameterList list = function.getTypeParameterList();
      if (list != null) {
        final String join = StringUtil.join(list.getTypeParameters(), parameter -> {
          if (parameter.getTypeConstraint() != null) {
            JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(parameter.getTypeConstraint());
            if (surroundClass instanceof JSClass && JSTypeUtils.hasGenericParameter(type)) {
              type = applyGenericsToType(type, (JSClass) surroundClass, classOfContext);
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

  /**
   * @param jsClass Class element to find unimplemented members against.
   * @param includeOptional If true, optional members are also included in the result.
   * @return a map from unimplemented elements to the class or interface in which they are declared.
   */
  @NotNull
  public static Map<JSElement, JSClass> getUnimplementedMembers(@NotNull JSClass jsClass, boolean includeOptional) {
    // Ancestors whose members must be checked: all of them when includeOptional is true, otherwise
    // those reached through implements or declared abstract, and never jsClass itself.
    Collection<JSClass> implementedInterfaces = new ArrayList<>();
    Map<JSClass, JSTypeSubstitutor> typeSubstitutors = ContainerUtil.newHashMap();
    JSClassUtils.processClassesInHierarchy(jsClass, true, new JSClassHierarchyProcessor() {
      @Override
      public boolean process(
        @NotNull JSClass<?> aClass,
        @NotNull JSTypeSubstitutor typeSubstitutor,
        boolean fromImplements
      ) {
        if ((includeOptional || fromImplements || TypeScriptPsiUtil.isAbstractElement(aClass)) && aClass != jsClass) {
          implementedInterfaces.add(aClass);
        }
        // A substitutor is recorded for every class visited, because class ancestors need it when
        // their members are turned into type members below.
        typeSubstitutors.put(aClass,  typeSubstitutor);
        return true;
      }
    });

    // One source for jsClass, shared by the synthetic record types and the rebuilt this types.
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsClass);

    // A LinkedHashMap keeps members in the order they are found; each key pairs the parsed member
    // with its PSI element.
    final Map<Pair<TypeMember, JSElement>, JSClass> membersToImplement = new LinkedHashMap<>();
    for (JSClass implementedInterface : implementedInterfaces) {

      final List<Pair<TypeMember, JSElement>> implementedMembers = new ArrayList<>();

      // Interfaces contribute the members of their body, and an interface without a body is
      // skipped.
      if (implementedInterface instanceof TypeScriptInterface) {
        final TypeScriptObjectType body = ((TypeScriptInterface)implementedInterface).getBody();
        if (body == null) continue;

        for (TypeScriptTypeMember typeMember : body.getTypeMembers()) {
          final TypeMember interfaceTypeMember = TypeScriptTypeMemberParser.buildTypeMember(typeMember);
          if (interfaceTypeMember != null) {
            implementedMembers.add(Pair.create(interfaceTypeMember, (JSElement)typeMember));
          }
        }
      }
      else if (implementedInterface instanceof TypeScriptClass) {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(implementedInterface, true);
        for (JSNamedElement classMember : getNamedMembers(implementedInterface)) {
          final TypeMember member = TypeScriptTypeMemberParser.buildTypeMemberFromClassMember(implementedInterface, classMember,
                                                                                                false, typeSource, typeSubstitutors.get(implementedInterface));
          if (member != null) {
            implementedMembers.add(Pair.create(member, classMember));
          }
        }
      }

      // The record type of jsClass itself; each candidate member below is tested by whether this
      // type is assignable to it.
      JSRecordType classType = TypeScriptTypeParser.buildTypeFromClass(jsClass, false, true, TypeScriptPsiUtil.isAbstractElement(jsClass), false);
      // replace the polymorphic this type with the type of jsClass
      classType = (JSRecordType) classType.transformTypeHierarchy(typeInHierarchy -> replaceThisType(typeInHierarchy, jsClass, source));

      JSRecordType objectType = null;
      final List<TypeMember> typeMembers = new ArrayList<>();
      for (Pair<TypeMember, JSElement> implementedMember : implementedMembers) {
        // A member equivalent to one already recorded from an earlier ancestor is not reported a
        // second time.
        boolean memberIsAlreadyAdded = false;

        // try to search for same members from another interface
        for (Pair<TypeMember, JSElement> member : membersToImplement.keySet()) {
          if (member != null && member.first.isEquivalentTo(implementedMember.first, true)) {
            memberIsAlreadyAdded = true;
            break;
          }
        }

        if (!memberIsAlreadyAdded) {
          // The list is cleared each time, so every check builds a record holding just this
          // member.
          typeMembers.clear();
          // Forcing optional properties to be required makes an absent one fail. For example, with
          // interface I { x?: number } and an empty class C implements I, C is assignable to { x?:
          // number } but not to { x: number }, so x is reported only when includeOptional is true.
          typeMembers.add(includeOptional ? overrideOptionalFlagForTypeMember(implementedMember.first) : implementedMember.first);

          JSType type = new JSRecordTypeImpl(source, typeMembers);
          // replace the polymorphic this type with the type of jsClass
          type = type.transformTypeHierarchy(
            typeInHierarchy -> replaceThisType(typeInHierarchy, jsClass, source)
          );

          ProcessingContext context = JSTypeComparingCacheService.getProcessingContextWithCache(jsClass);
          context.put(JSTypeBaseImpl.CALL_ENV_KEY, true);

          // The member is missing from the class; before it is reported, the members of Object are
          // checked.
          if (!type.isDirectlyAssignableType(classType, context)) {
            // The Object type is built at most once per ancestor, merging the members of every
            // Object class found. When none is found it is an empty record, and then any member
            // the class lacks is reported.
            if (objectType == null) {
              final List<JSClass> objectClasses = TypeScriptClassResolver.getInstance().findObjectClasses(jsClass);
              for (JSClass objectClass : objectClasses) {
                final JSRecordType currentObjectType = TypeScriptTypeParser.buildTypeFromClass(objectClass, false, false, false, false);
                if (objectType == null) {
                  objectType = currentObjectType;
                }
                else {
                  final List<TypeMember> objectTypeMembers = ContainerUtil.concat(objectType.getTypeMembers(), currentObjectType.getTypeMembers());
                  objectType = new JSRecordTypeImpl(objectType.getSource(), objectTypeMembers);
                }
              }

              if (objectType == null) {
                objectType = new JSRecordTypeImpl(source, Collections.emptyList());
              }
            }

            // try to search in object members like "toString", "valueOf", ...
            if (!type.isDirectlyAssignableType(objectType, context)) {
              membersToImplement.put(implementedMember, implementedInterface);
            }
          }
        }
      }
    }

    // Keys become the PSI elements, in discovery order; should two pairs share an element, the
    // later one is kept.
    HashMap<JSElement, JSClass> result = ContainerUtil.newLinkedHashMap();
    for (Map.Entry<Pair<TypeMember, JSElement>, JSClass> entry : membersToImplement.entrySet()) {
      result.put(entry.getKey().second, entry.getValue());
    }

    return result;
  }

  /**
   * A polymorphic this type is rebuilt to point at jsClass's named type, keeping the original
   * source. Other types, and this types when jsClass has no qualified name, are returned
   * unchanged.
   */
  private static JSType replaceThisType(JSType type, JSClass jsClass, JSTypeSource source) {
    if (type instanceof TypeScriptGenericThisTypeImpl) {
      final String name = jsClass.getQualifiedName();
      if (name != null) {
        return new TypeScriptGenericThisTypeImpl(type.getSource(), JSNamedType.createType(name, source, JSTypeContext.INSTANCE));
      }
    }
    return type;
  }

  /**
   * An optional property signature is copied with optional set to false, keeping its name, type
   * and source. Every other member, methods included, is returned as is.
   */
  private static TypeMember overrideOptionalFlagForTypeMember(TypeMember member) {
    if (member instanceof PropertySignature) {
      final PropertySignature propertySignature = (PropertySignature)member;
      if (propertySignature.isOptional()) {
        return new PropertySignatureImpl(propertySignature.getMemberName(), propertySignature.getType(), false, propertySignature.getMemberSource());
      }
    }
    return member;
  }

  /**
   * Any function counts except a call signature.
   */
  public static boolean isTypeScriptMethod(PsiElement element) {
    return element instanceof JSFunction && !(element instanceof TypeScriptCallSignature);
  }

  public static boolean isTypeScriptProperty(PsiElement element) {
    return element instanceof TypeScriptPropertySignature || element instanceof JSVariable;
  }

  /**
   * A generic parameter type is cloned with its environment flag set to true; any other type is
   * returned unchanged.
   */
  public static JSType setCallEnvironmentIfGenericParameterType(JSType type) {
    if (type instanceof JSGenericParameterImpl) {
      return JSGenericParameterImpl.cloneWithEnvironment(((JSGenericParameterImpl)type), true);
    }
    return type;
  }

  /**
   * Wraps the name in a named type whose source is the context, then shortens it like any other
   * type.
   */
  @NotNull
  public static String getShortestTypeNameInContext(@NotNull String name, @NotNull PsiElement context) {
    final JSType type = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(context), JSContext.INSTANCE);
    return getShortestTypeNameInContext(type, context);
  }

  /**
   * The type is first reduced to its valuable part and, if composite, optimized. Named types that
   * are not primitive are shortened by qualified name when a context is given. Every other type is
   * returned as its code text.
   */
  @NotNull
  public static String getShortestTypeNameInContext(@NotNull JSType type, @Nullable PsiElement context) {
    type = JSCompositeTypeImpl.optimizeTypeIfComposite(JSTypeUtils.getValuableType(type));

    if ((type instanceof JSNamedType) && context != null && !(type instanceof JSPrimitiveType)) {
      final String text = type.getResolvedTypeText();
      return getShortestTypeNameInContextForQualifiedName(context, text);
    }

    return type.getTypeText(JSType.TypeTextFormat.CODE);
  }

  /**
   * Builds candidates from the last segment leftward and resolves each one in the context,
   * stopping at the first that resolves back to the full name. For example, for "A.B.C" where only
   * B is imported, "C" fails and "B.C" resolves to A.B.C, so the result is "B.C". A single-segment
   * name, or one where no candidate resolves back, is returned as given.
   */
  @NotNull
  public static String getShortestTypeNameInContextForQualifiedName(@NotNull PsiElement context,
                                                                    @NotNull String startQName) {
    JSQualifiedName name = JSQualifiedNameImpl.fromQualifiedName(startQName);
    if (name.getParent() == null) return startQName;

    String result = null;
    String qName = null;

    while (name != null && (StringUtil.isEmpty(result) || !StringUtil.equals(startQName, result))) {
      // Quotes are removed from each segment, so a quoted module segment takes part as bare text.
      final String currentName = StringUtil.unquoteString(name.getName());
      qName = qName == null ? currentName : currentName + "." + qName;
      result = TypeScriptImportHandler.getInstance().getQualifiedNameResolvedType(qName, context);
      name = name.getParent();
    }

    if (result != null && StringUtil.equals(startQName, result)) return qName;
    return startQName;
  }

  /**
   * A quote character means a quoted module name is part of the name: "\"fs\".Stats" gives true,
   * "a.b" and null give false.
   */
  public static boolean hasAmbientExternalModuleInQName(@Nullable String value) {
    return value != null && (value.contains("'") || value.contains("\""));
  }
  
  /**
   * Drops the last segment of the resolved name: "Color.Red" becomes a named type "Color" with the
   * same source. A single-segment name returns the type unchanged.
   */
  @NotNull
  public static JSType getBaseTypeOfEnumLiteralType(@NotNull JSResolvableType type) {
    final String text = type.getResolvedTypeText();
    final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(text);
    final JSQualifiedName parent = name.getParent();
    if (parent != null) {
      final String qualifiedName = parent.getQualifiedName();
      final JSType baseType = JSNamedType.createType(qualifiedName, type.getSource(), JSTypeContext.INSTANCE);
      return baseType;
    }
    return type;
  }

  /**
   * The "external" subfolder of the compiler folder; it is not checked for existence here, while
   * getLibFiles checks it.
   */
  @NotNull
  public static File getTypeScriptExternalFolderFile() {
    final File compilerFolder = getTypeScriptCompilerFolderFile();

    return new File(compilerFolder,"external");
  }

  /**
   * Outside a jar, the folder is found as a classpath resource, and its URL path is decoded as
   * UTF-8 so that escapes such as %20 become characters. Inside a jar, the folder sits in the
   * jar's grandparent directory: for plugin/lib/x.jar it is plugin/jsLanguageServicesImpl. Every
   * failure, including those thrown inside the try, is rethrown as a RuntimeException that keeps
   * the message and cause.
   */
  @NotNull
  public static File getTypeScriptCompilerFolderFile() throws RuntimeException {
    try {
      String jarPath = PathUtil.getJarPathForClass(TypeScriptUtil.class);
      if ( !jarPath.endsWith(".jar")) {
        URL resource = TypeScriptUtil.class.getClassLoader().getResource(COMPILER_DIRECTORY_NAME);
        if ( resource == null ) {
          throw new RuntimeException("Cannot find file compiler implementation");
        }
        return new File(URLDecoder.decode(resource.getPath(), "UTF-8"));
      }

      final File jarFile = new File(jarPath);

      if ( !jarFile.isFile() ) {
        throw new RuntimeException("jar file cannot be null");
      }

      final File pluginBaseDir = jarFile.getParentFile().getParentFile();

      return new File(pluginBaseDir, COMPILER_DIRECTORY_NAME);
    }
    catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Decides whether failing to resolve this reference counts as strict. It is strict for
   * unqualified references, for super qualifiers, for this inside a class context, and for
   * qualifiers that resolve to a module, import, imported binding, import alias or file. Otherwise
   * the answer follows the qualifier's type, through isStrictType.
   */
  public static boolean resolveIsStrict(@NotNull JSReferenceExpression node) {
    final JSExpression qualifier = node.getQualifier();
    // The null qualifier case is caught here, so the type lookup below always gets a qualifier.
    if (qualifier instanceof JSThisExpression && JSContextResolver.findContextElement((JSThisExpression)qualifier) instanceof JSClass ||
        qualifier instanceof JSSuperExpression ||
        qualifier == null) {
      return true;
    }
    else if (qualifier instanceof JSReferenceExpression) {
      // One such result among all those returned is enough.
      ResolveResult[] results = ((JSReferenceExpression)qualifier).multiResolve(false);
      for (ResolveResult result : results) {
        PsiElement resolve = result.getElement();
        if (resolve instanceof TypeScriptModule ||
            resolve instanceof TypeScriptImportStatement ||
            resolve instanceof ES6ImportedBinding ||
            resolve instanceof ES6ImportSpecifierAlias ||
            resolve instanceof JSFile) {
          return true;
        }
      }
    }

    final JSType jsType = JSResolveUtil.getExpressionJSType(qualifier);
    if (isStrictType(jsType)) return true;

    return false;
  }

  /**
   * A strict type gives an error, and any other type, null included, gives a weak warning.
   */
  public static ProblemHighlightType getProblemHighlightTypeForType(@Nullable JSType type) {
    if (isStrictType(type)) return ProblemHighlightType.GENERIC_ERROR;
    return ProblemHighlightType.WEAK_WARNING;
  }

  /**
   * Strict means the type exists, comes from a strict source, contains no any type, and is not the
   * null type.
   */
  public static boolean isStrictType(JSType jsType) {
    return jsType != null && jsType.getSource().isStrict() && !JSTypeUtils.hasAnyType(jsType) && !(jsType instanceof JSNullType);
  }

  public static boolean isUnderNodeModules(@NotNull VirtualFile file, @NotNull Project project) {
    return JSLibraryUtil.isProbableLibraryFile(file, project);
  }

  /** Whether the file name has a JavaScript extension (".js" or ".jsx"). */
  public static boolean isJavaScriptFile(@NotNull String fileName) {
    // The check is case-sensitive, so "A.JS" gives false.
    return fileName.endsWith(".js") || fileName.endsWith(".jsx");
  }

  public static boolean isDefinitionFile(@NotNull VirtualFile file) {
    // Passes the name as a character sequence, so no String is built.
    return isDefinitionFile(file.getNameSequence());
  }

  /**
   * Compares the last five characters with ".d.ts", folding only A to Z to lower case, without
   * allocating. The name must be strictly longer than the extension, so ".d.ts" alone gives false,
   * while "a.D.TS" gives true.
   */
  public static boolean isDefinitionFile(@NotNull CharSequence fileName) {
    int length = fileName.length();
    final int dtslength = TYPESCRIPT_DECLARATIONS_FILE_EXTENSION.length();
    if (length <= dtslength) return false;
    for (int i = 0; i < dtslength; i++) {
      char c = fileName.charAt(i + length - dtslength);
      if (('A' <= c) && (c <= 'Z')) c = (char)(c + ('a' - 'A'));
      if (c != TYPESCRIPT_DECLARATIONS_FILE_EXTENSION.charAt(i)) return false;
    }
    return true;
  }

  @Nullable
  public static JSRecordType getFunctionTypeMembers(@Nullable PsiElement source) {
    // Only TypeScript sources get the members of the global Function declarations; other sources
    // get null.
    if (source != null && DialectDetector.isTypeScript(source)) {
      return getTypeMembers(source, "Function");
    }
    return null;
  }

  /**
   * The lookup context is the source's export scope, falling back to the source itself. A
   * declaration counts only if it is a class, has an export scope that is not an external module,
   * and passes the accessibility check (a null answer). The members of all such declarations are
   * merged, duplicates included, so when none counts the result is an empty record, not null.
   */
  private static JSRecordType getTypeMembers(@NotNull PsiElement source, @NotNull String className) {
    final List<TypeMember> members = ContainerUtil.newArrayList();
    PsiElement context = ES6PsiUtil.getNonStrictExportScope(source);
    if (context == null) {
      context = source;
    }
    Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(className, context);
    for (PsiElement aClass : elements) {
      final PsiElement container = ES6PsiUtil.getExportScope(aClass);
      if (aClass instanceof JSClass && container != null && !ES6PsiUtil.isExternalModule(container) &&
          TypeScriptModuleAccessibilityChecker.INSTANCE.check(context, aClass) == null) {
        final JSRecordType current = TypeScriptTypeParser.buildTypeFromClass(((JSClass)aClass), false);
        members.addAll(current.getTypeMembers());
      }
    }
    return new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), members);
  }

  /**
   * When the context has no file, or JSLibraryUtil finds no node_modules root above it, the scope
   * is returned as it is. Otherwise a file is admitted only if the base scope has it and either it
   * lies in no node_modules directory or its node_modules directory is the one found for the
   * context. Project sources stay visible, while declarations from another node_modules tree drop
   * out.
   */
  @NotNull
  public static GlobalSearchScope createFilterByNodeModuleScope(@NotNull GlobalSearchScope scope, @NotNull final PsiElement context) {
    final VirtualFile contextFile = PsiUtilCore.getVirtualFile(context);
    final VirtualFile nodeModules = contextFile == null ? null : JSLibraryUtil.findUpClosestNodeModulesResolveRoot(contextFile);
    GlobalSearchScope filteredScope;
    filteredScope = nodeModules == null ? scope : new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!super.contains(file)) return false;
        VirtualFile currentLibrary = JSLibraryUtil.findAncestorLibraryDir(file, "node_modules");
        return currentLibrary == null || currentLibrary.equals(nodeModules);
      }
    };
    return filteredScope;
  }

  @Nullable
  public static JSRecordType getTypeAliasRecordTypeForSubstitutor(@NotNull TypeScriptTypeAlias alias, @Nullable JSTypeSubstitutor substitutor) {
    final JSType typeToProcess = JSTypeUtils.applyGenericArguments(alias.getParsedTypeDeclaration(), substitutor);
    return typeToProcess == null ? null : typeToProcess.asRecordType();
  }

  public static boolean isDefinitionFile(@NotNull PsiFile file) {
    // Tests only the file name, so a PSI file with no virtual file is handled too.
    return isDefinitionFile(file.getName());
  }

  /**
   * Lists the library files in the compiler's external folder.
   */
  public static List<VirtualFile> getLibFiles(@NotNull Condition<String> includeCondition, boolean includeInvalid) {
    final File externalDirectory = getTypeScriptExternalFolderFile();
    return getLibFiles(externalDirectory, includeCondition, includeInvalid);
  }

  /**
   * Keeps regular files whose names start with "lib.", end in ".d.ts" and pass includeCondition.
   * Each is mapped to a VirtualFile through findFileByIO with the includeInvalid flag, and files
   * that do not map are dropped. The order follows File.listFiles, which guarantees none. A
   * missing folder, or one that cannot be listed, is logged as an error and gives an empty list.
   */
  @NotNull
  public static List<VirtualFile> getLibFiles(@NotNull File libFolder,
                                             @NotNull Condition<String> includeCondition,
                                             boolean includeInvalid) {
    if (libFolder.exists() && libFolder.isDirectory()) {
      File[] files = libFolder.listFiles();

      if (files == null) {
        Logger.getInstance(TypeScriptUtil.class).error("Cannot find files in the external directory, the installation is possibly broken.");
        return ContainerUtil.emptyList();
      }

      final ArrayList<VirtualFile> result = ContainerUtil.newArrayListWithCapacity(files.length);

      for (File file : files) {
        if (!file.isDirectory()) {
          String name = file.getName();
          if (name.startsWith(LIB_PREFIX) && isDefinitionFile(name) && includeCondition.value(name)) {
            ContainerUtil.addIfNotNull(result, JSLibraryUtil.findFileByIO(file, includeInvalid));
          }
        }
      }
      return result;
    }
    Logger.getInstance(TypeScriptUtil.class).error("Cannot find external directory, the installation is possibly broken.");
    return ContainerUtil.emptyList();
  }

  /**
   * A name with none of the TypeScript extensions comes back unchanged; otherwise the length of
   * the extension found is cut from its end.
   */
  @NotNull
  public static String getFileNameWithoutExtension(@NotNull String name) {
    final String extension = JSFileReference.findExtension(name, TYPESCRIPT_EXTENSIONS);
    if ( extension != null ) {
      return getNameWithoutExtension(name, extension);
    }
    return name;
  }

  /**
   * Precondition: the name ends with the extension. Only the length is used, so the ending is not
   * checked.
   */
  public static String getNameWithoutExtension(@NotNull String name, @NotNull String extension) {
    return name.substring(0, name.length() - extension.length());
  }

  /**
   * True for a named type that resolves to an interface, or for a simple record type built from an
   * object type literal; any other type, null included, gives false.
   */
  @Contract("null -> false")
  public static boolean typeCanHaveExplicitCallSignatures(@Nullable JSType type) {
    if (type instanceof JSTypeImpl) {
      final JSResolvedTypeInfo resolvedInfo = ((JSTypeImpl)type).resolveType();
      return resolvedInfo != null && resolvedInfo.isInterface();
    }
    else if (type instanceof JSSimpleRecordTypeImpl) {
      return type.getSource().getSourceElement() instanceof TypeScriptObjectType;
    }
    return false;
  }

  /**
   * Walks from the class up through its superclasses, looking for "constructor" with argument
   * types checked. The first valid function found is returned as valid; a single result is
   * returned even if invalid; several results stop the walk. Without a match, "new X()" with no
   * arguments resolves to the class as valid. Otherwise the class's own constructors decide:
   * exactly one gives that function, none or several give the class, both marked invalid. For
   * example, two non-matching overloads called with arguments give the class, marked invalid.
   */
  @NotNull
  public static ResolveResult resolveConstructorMatchingArguments(JSClass clazz, PsiElement place) {
    final com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor processor = new TypeScriptResolveProcessor("constructor", place.getContainingFile(), place);
    processor.setCheckArgumentTypes(true);

    final Queue<JSClass> classQueue = new java.util.LinkedList<JSClass>();
    classQueue.add(clazz);
    while (!classQueue.isEmpty()) {
      final JSClass currentClass = classQueue.poll();
      JSResolveUtil.processDeclarationsInScope(currentClass, processor, com.intellij.psi.ResolveState.initial(), null, place);
      final ResolveResult[] results = processor.getResultsAsResolveResults();
      for (ResolveResult resolveResult : results) {
        if (resolveResult.isValidResult() && resolveResult.getElement() instanceof JSFunction) {
          return new com.intellij.psi.PsiElementResolveResult(resolveResult.getElement(), true);
        }
      }
      if (results.length == 1) return results[0];
      // Several candidates here mean overloads exist, so superclasses are not searched.
      if (results.length > 0) break;
      Collections.addAll(classQueue, currentClass.getSuperClasses());
    }
    final PsiElement parent = place.getParent();
    if (parent instanceof JSNewExpression && ((JSNewExpression)parent).getArguments().length == 0) {
      return new com.intellij.psi.PsiElementResolveResult(clazz, true);
    }
    // This fallback looks only at the class itself, not at its superclasses.
    JSFunction[] functions = clazz.findFunctionsByNameAndKind("constructor", null);
    PsiElement resolveResult = clazz;
    boolean constructorFound = false;
    for (JSFunction function : functions) {
      if ("constructor".equals(function.getName())) {
        if (constructorFound) {
          resolveResult = clazz;
          break;
        }
        resolveResult = function;
        constructorFound = true;
      }
    }
    return new com.intellij.psi.PsiElementResolveResult(resolveResult, false);
  }

  /** Whether the ES6 library applies to the file: its config targets ES6, or else the project's language level is ES6-compatible. */
  public static boolean shouldUseES6Lib(@Nullable VirtualFile file, Project project) {
    com.intellij.lang.typescript.tsconfig.TypeScriptConfigService service =
      com.intellij.lang.typescript.tsconfig.TypeScriptConfigService.Provider.get(project);
    // There is no config without a file or without the config service.
    com.intellij.lang.typescript.tsconfig.TypeScriptConfig config = file == null || service == null ? null : service.getPreferableConfig(file);
    // Only a target of exactly ES6 counts; any other target falls through to the project's
    // language level.
    if (config != null && config.getTarget() == com.intellij.lang.typescript.tsconfig.TypeScriptConfig.Target.ES6) return true;
    return com.intellij.lang.javascript.settings.JSRootConfiguration.getInstance(project).getLanguageLevel().isES6Compatible();
  }

  /**
   * Works on the lowercased name: names starting with "esnext" count, and other names must start
   * with "es". The text between "es" and the first dot must be a number that is either one digit
   * of at least 6 or four digits of at least 2015. For example, "es6" and "es2017.object" give
   * true, while "es5" and "dom" give false. A part that is not a number, as in "es" or "es.x", is
   * logged at debug level and gives false.
   */
  public static boolean isES6LibName(@NotNull String libraryName) {
    libraryName = StringUtil.toLowerCase(libraryName);
    if (libraryName.startsWith("esnext")) {
      return true;
    }
    if (!libraryName.startsWith("es")) {
      return false;
    }

    int indexOfEnd = libraryName.indexOf(".");
    if (indexOfEnd == -1) {
      indexOfEnd = libraryName.length();
    }

    try {
      final String index = libraryName.substring(2, indexOfEnd);
      final int parsedValue = Integer.parseInt(index);
      if (index.length() == 1 && parsedValue >= 6) {
        return true;
      }
      if (index.length() == 4 && parsedValue >= 2015) {
        return true;
      }
      return false;
    }
    catch (Exception e) {
      Logger.getInstance(TypeScriptUtil.class).debug(e);
      return false;
    }
  }

  /**
   * Strips the "lib." prefix and the ".d.ts" suffix, so "lib.es2015.core.d.ts" gives
   * "es2015.core", while "lib.d.ts" itself is returned whole. Precondition: other names start with
   * "lib.", end in ".d.ts" and are long enough for both, since otherwise the substring bounds
   * fail.
   */
  @NotNull
  public static String getLibraryName(@NotNull String fileName) {
    final int end = fileName.length() - TYPESCRIPT_DECLARATIONS_FILE_EXTENSION.length();
    final int start = LIB_PREFIX.length();
    final String s = "lib.d.ts".equals(fileName) ? fileName : fileName.substring(start, end);
    return s;
  }

  /**
   * Collects the return types of the type's constructor signatures. One return type is the result,
   * and several are combined into a composite type whose source is the context. When there are
   * none, or the lookup reports an error, the type is copied into the instance context instead.
   * That copy requires the type to be a JSTypeImpl.
   */
  @NotNull
  public static JSType getConstructedType(@NotNull JSType type, @Nullable JSExpression context) {
    final ES6ReferenceListImpl.ClassExpressionResolve constructorSignatureType = ES6ReferenceListImpl.getConstructorSignatureType(type, context);
    if (!constructorSignatureType.hasError() && constructorSignatureType.types != null && constructorSignatureType.types.size() > 0) {
      List<JSType> types = ContainerUtil.newArrayListWithCapacity(constructorSignatureType.types.size());
      for (JSType cType : constructorSignatureType.types) {
        if (cType instanceof TypeScriptJSFunctionTypeImpl) {
          final JSType retType = ((TypeScriptJSFunctionTypeImpl)cType).getReturnType();
          if (retType != null) {
            types.add(retType);
          }
        }
      }
      if (types.size() == 1) {
        return types.get(0);
      }
      else if (types.size() > 0) {
        return new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(context, true), types);
      }
    }
    return ((JSTypeImpl)type).copyWithJSContext(JSContext.INSTANCE);
  }

  /**
   * How loosely a type binds, higher values more loosely: a single type 0, an array type 2, a type operator 3, an
   * intersection 13, a union 14, a function type 15; -1 for any other.
   */
  public static int getTypePrecedence(@NotNull JSTypeDeclaration declaration) {
    if (declaration instanceof TypeScriptSingleType) return 0;
    if (declaration instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType) return 2;
    if (declaration instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator) return 3;
    if (declaration instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType) {
      return ((com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType)declaration).isIntersectionType() ? 13 : 14;
    }
    if (declaration instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType) return 15;
    return -1;
  }

  /** The first name of a JSX factory, which resolves it: "React.createElement" gives "React", "h" gives "h". */
  public static @NotNull String extractQualifierForJsxFactory(@NotNull String factory) {
    int dot = factory.indexOf('.');
    // With no dot the whole text comes back; a leading dot, as in ".x", gives an empty string.
    return dot < 0 ? factory : factory.substring(0, dot);
  }
}
