/*
 * Static helpers for TypeScript support: resolving constructors, reference paths and external
 * modules, walking class hierarchies with generic type substitution, finding members a class still
 * has to implement, shortening type names for a context, and small file and strictness checks.
 * Hierarchy work goes through processClassesInHierarchy, which hands each reachable class and its
 * accumulated type substitutor to a JSClassHierarchyProcessor; getNonStrictParents and
 * getUnimplementedMembers are built on it. Type aliases are expanded to the classes they name by
 * the resolveAlias methods. Reference-path lookups go through findFileByReferencePath, which
 * memoizes calcFileByReferencePath per file, and findExternalModule falls back to that lookup when
 * no declared module matches.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.index.JavaScriptIndex;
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
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSSuperExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptUtil {
  /**
   * Both the plain and the JSX TypeScript file types, kept as an array for APIs that take varargs
   * and mirrored as a list in the next field.
   */
  public static final FileType[] TYPESCRIPT_FILE_TYPES_ARRAY = new FileType[] {TypeScriptFileType.INSTANCE, TypeScriptJSXFileType.INSTANCE};
  public static final Collection<FileType> TYPESCRIPT_FILE_TYPES = ContainerUtil.newArrayList(TYPESCRIPT_FILE_TYPES_ARRAY);

  public static final String TYPESCRIPT_FILE_EXTENSION = ".ts";
  public static final String TYPESCRIPT_JSX_FILE_EXTENSION = ".tsx";
  public static final String TYPESCRIPT_DECLARATIONS_FILE_EXTENSION = ".d.ts";
  public static final String TYPESCRIPT_DECLARATIONS_JSX_FILE_EXTENSION = ".d.tsx";
  /**
   * Only three suffixes are listed here; isDefinitionFile additionally accepts the .d.tsx suffix
   * declared above.
   */
  public static final String[] TYPESCRIPT_EXTENSIONS = {TYPESCRIPT_FILE_EXTENSION, TYPESCRIPT_JSX_FILE_EXTENSION, TYPESCRIPT_DECLARATIONS_FILE_EXTENSION};
  public static final String COMPILER_DIRECTORY_NAME = "typescriptCompiler";

  /**
   * Mapping function that passes interfaces through and turns every other element into null, so a
   * mapping that drops nulls keeps only interfaces.
   */
  public static final Function<PsiElement, TypeScriptInterface> TYPESCRIPT_INTERFACE_FILTER = new Function<PsiElement, TypeScriptInterface>() {
    @Override
    public TypeScriptInterface fun(PsiElement element) {
      return element instanceof TypeScriptInterface ? (TypeScriptInterface) element : null;
    }
  };

  /**
   * Searches the class and then its supertypes breadth-first for a "constructor" declaration
   * matching the call's argument types, returning the first valid function found. If the hierarchy
   * yields nothing, a zero-argument new expression resolves to the class itself as a valid result;
   * otherwise the class's own constructor is returned marked invalid.
   */
  @NotNull
  public static ResolveResult resolveConstructorMatchingArguments(@NotNull JSClass clazz, @NotNull PsiElement methodExpression) {
    final SinkResolveProcessor processor = new TypeScriptResolveProcessor("constructor", methodExpression.getContainingFile(), methodExpression);
    // Argument checking makes the processor prefer overloads whose parameter types fit the call's
    // arguments.
    processor.setCheckArgumentTypes(true);

    // Classes are deduplicated by qualified name, so cyclic or repeated supertypes are visited
    // once.
    final Set<String> visitedClasses = new THashSet<>();
    final Queue<JSClass> classQueue = new ArrayDeque<JSClass>();

    final PsiElement parent = methodExpression.getParent();
    classQueue.add(clazz);
    while (!classQueue.isEmpty()) {
      final JSClass currentClass = classQueue.poll();
      // A class whose qualified name was already seen is skipped without processing.
      if (!visitedClasses.add(currentClass.getQualifiedName())) {
        continue;
      }
      
      JSResolveUtil.processDeclarationsInScope(currentClass, processor, ResolveState.initial(), null, methodExpression);
      // The same processor is reused for every class, but the loop returns as soon as any result
      // exists, so later iterations only run while it is still empty.
      final ResolveResult[] results = processor.getResultsAsResolveResults();

      for (ResolveResult resolveResult : results) {
        if (resolveResult.isValidResult() && resolveResult.getElement() instanceof JSFunction) {
          //noinspection ConstantConditions
          return new PsiElementResolveResult(resolveResult.getElement(), true);
        }
      }
      // No valid function was found but something matched, so the first candidate is returned as
      // it is, possibly as an invalid result.
      if (results.length >= 1) {
        //noinspection ConstantConditions
        return results[0];
      }

      // For new expressions on TypeScript classes, a constructor inherited through a super class
      // is matched separately.
      if (currentClass instanceof TypeScriptClass && parent instanceof JSNewExpression) {
        final PsiElement element = JSSuperExpressionImpl.matchTypeScriptSuperConstructor((JSNewExpression) parent, (TypeScriptClass) currentClass);
        //noinspection ConstantConditions
        if (element != null) {
          return new PsiElementResolveResult(element, true);
        }
      }
      // Supertypes are queued after the current class, which gives the breadth-first order: direct
      // parents before grandparents.
      Collections.addAll(classQueue, currentClass.getSuperClasses());
    }
    // With no arguments the implicit constructor fits, so the class itself is a valid target.
    if (parent instanceof JSNewExpression && ((JSNewExpression) parent).getArguments().length == 0) {
      return new PsiElementResolveResult(clazz, true);
    }

    // Fallback: exactly one own "constructor" function is returned; zero or more than one leave
    // the class itself as the target. Either way the result is flagged invalid.
    final JSFunction[] functions = clazz.getFunctions();
    PsiElement resolveResult = clazz;
    boolean constructorFound = false;

    for (JSFunction function : functions) {
      if ("constructor".equals(function.getName())) {
        if (constructorFound) {
          // A second constructor means overloads with no single target, so resolution falls back
          // to the class.
          resolveResult = clazz;
          break;
        }

        resolveResult = function;
        constructorFound = true;
      }
    }

    return new PsiElementResolveResult(resolveResult, false);
  }

  @Nullable
  public static VirtualFile findFileByReferencePath(@NotNull final PsiFile file,
                                                    @NotNull String referencePath,
                                                    @NotNull final Project project) {
    final CachedValueProvider<ConcurrentMap<String, Object>> provider = new CachedValueProvider<ConcurrentMap<String, Object>>() {
      @Override
      public Result<ConcurrentMap<String, Object>> compute() {
        final ConcurrentMap<String, Object> result = ContainerUtil.newConcurrentMap();
        return Result.create(result, file, JSProjectUtil.FILE_SYSTEM_STRUCTURE_MODIFICATION_TRACKER);
      }
    };

    final ConcurrentMap<String, Object> refPathToVirtualFile = CachedValuesManager.getCachedValue(file, provider);
    final Object value = refPathToVirtualFile.get(referencePath);
    // Absent key means not computed yet. A computed miss is stored as the ObjectUtils.NULL
    // sentinel so it is not recomputed.
    if (value == null) {
      final VirtualFile result = calcFileByReferencePath(file, referencePath);
      refPathToVirtualFile.put(referencePath, result == null ? ObjectUtils.NULL : result);
      return result;
    }

    return getValue(value);
  }

  @Nullable
  private static VirtualFile getValue(@NotNull Object object) {
    if (object instanceof VirtualFile) {
      return (VirtualFile) object;
    }
    return null;
  }

  @Nullable
  private static VirtualFile calcFileByReferencePath(@NotNull final PsiFile file, @NotNull String referencePath) {
    VirtualFile result = null;
    // Windows separators are normalized so findFileByRelativePath sees only forward slashes.
    referencePath = StringUtil.replaceChar(referencePath, '\\', '/');

    final VirtualFile virtualFile = file.getVirtualFile();
    // Files with no backing virtual file, for example in-memory ones, cannot anchor a relative
    // lookup.
    if (virtualFile == null) {
      return null;
    }

    final VirtualFile dir = virtualFile.getParent();

    if (!referencePath.startsWith(".")) {
      VirtualFile imported = null;
      // The content root limits the upward walk: the loop breaks after checking it.
      final VirtualFile contentRootForFile = ProjectRootManager.getInstance(file.getProject()).getFileIndex().getContentRootForFile(virtualFile, true);

      // Walks ancestors while nothing is found and the directory is on the local file system.
      // Example: for /p/src/a/x.ts and "lib/y" it tries /p/src/a/lib/y, lib/y.ts, lib/y.d.ts and
      // lib/y.tsx, then the same under /p/src, and so on.
      for (VirtualFile currentParent = dir; imported == null && currentParent != null && currentParent.isInLocalFileSystem(); currentParent = currentParent.getParent()) {
        imported = currentParent.findFileByRelativePath(referencePath);
        // A match that is a directory is not usable, so extensions are tried; ".ts" comes first,
        // so y.ts is preferred over y.d.ts when both exist.
        if (imported == null || imported.isDirectory()) {
          imported = currentParent.findFileByRelativePath(referencePath + TypeScriptUtil.TYPESCRIPT_FILE_EXTENSION);
        }
        if (imported == null) {
          imported = currentParent.findFileByRelativePath(referencePath + TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
        }
        if (imported == null) {
          imported = currentParent.findFileByRelativePath(referencePath + TypeScriptUtil.TYPESCRIPT_JSX_FILE_EXTENSION);
        }

        // Stopping at the content root keeps the search from leaving the module's sources.
        if (contentRootForFile != null && currentParent.equals(contentRootForFile)) {
          break;
        }
      }
      result = imported;
    }
    else {
      // A relative path is looked up only from the file's own directory.
      if (dir != null) {
        VirtualFile imported = dir.findFileByRelativePath(referencePath);
        if (imported == null || imported.isDirectory()) {
          imported = dir.findFileByRelativePath(referencePath + TypeScriptUtil.TYPESCRIPT_FILE_EXTENSION);
        }

        if (imported == null) {
          imported = dir.findFileByRelativePath(referencePath + TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
        }

        if (imported == null) {
          imported = dir.findFileByRelativePath(referencePath + TypeScriptUtil.TYPESCRIPT_JSX_FILE_EXTENSION);
        }

        result = imported;
      }
    }

    return result;
  }

  @NotNull
  public static ResolveResult[] findExternalModule(@NotNull PsiFile refFile, @NotNull String moduleReference, @NotNull Project project) {
    final String unquotedModuleName = StringUtil.unquoteString(moduleReference);
    // Normalizes quoting so every spelling meets the same index key: 'foo', "foo" and foo all
    // become "foo".
    final String quotedModuleName = TypeScriptUtil.unifyModuleName("\"" + unquotedModuleName + "\"");
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(refFile);
    final Collection<JSQualifiedNamedElement> modules = TypeScriptClassResolver.getInstance().findElementsByQName(quotedModuleName, scope);
    if (!modules.isEmpty()) {
      final List<ResolveResult> result = ContainerUtil.newArrayList();
      for (JSQualifiedNamedElement module: modules) {
        // Only module declarations count; other elements indexed under the same quoted name are
        // ignored.
        if (module instanceof TypeScriptModule) {
          result.add(new JSResolveResult(module));
        }
      }
      if (!ContainerUtil.isEmpty(result)) {
        final ResolveResult[] results = result.toArray(new ResolveResult[result.size()]);
        assert results != null;
        return results;
      }
    }

    final VirtualFile referencedFile = findFileByReferencePath(refFile, unquotedModuleName, project);
    final PsiManager psiManager = PsiManager.getInstance(project);

    // The file must be one the JavaScript index accepts before it is parsed; the assert records
    // that this check already excludes null.
    if (JavaScriptIndex.isAcceptableFile(referencedFile)) {
      assert referencedFile != null;
      final PsiFile psiFile = psiManager.findFile(referencedFile);
      if (psiFile instanceof JSFile && ((JSFile)psiFile).isCommonJSModule()) {
        final ResolveResult[] results = { new JSResolveResult(psiFile) };
        assert results != null;
        return results;
      }
    }

    final ResolveResult[] results = ResolveResult.EMPTY_ARRAY;
    assert results != null;
    return results;
  }

  /**
   * Reports whether the element's own file declares a non-internal module with this name, compared
   * after unquoting. Only top-level source elements are scanned, not nested modules or other
   * files.
   */
  public static boolean hasExternalModuleWithNameInFileContext(@Nullable String name, @NotNull PsiElement context) {
    final JSFile file = (JSFile) context.getContainingFile();
    if (file == null) return false;

    if (StringUtil.isEmpty(name)) return false;

    for (JSSourceElement statement : JSResolveUtil.getSourceElements(file)) {
      if (statement instanceof TypeScriptModule) {
        final TypeScriptModule module = (TypeScriptModule) statement;
        String moduleName = module.getName();

        if (!StringUtil.isEmpty(moduleName)) {
          if (StringUtil.equals(name, StringUtil.unquoteString(moduleName))) {
            if (!module.isInternal()) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Collects every non-internal module from the namespace-members stub index entry under the empty
   * key, within the owner's resolve scope.
   */
  public static Collection<TypeScriptModule> getAllExternalModules(Project project, PsiElement owner) {
    final Collection<JSElement> elements = StubIndex.getElements(JSNamespaceMembersIndex.KEY, "", project, JSResolveUtil.getResolveScope(owner), JSElement.class);
    final Collection<TypeScriptModule> result = ContainerUtil.newArrayList();
    for (JSElement element : elements) {
      if (element instanceof  TypeScriptModule && !((TypeScriptModule) element).isInternal()) {
        result.add(((TypeScriptModule) element));
      }
    }
    return result;
  }

  /**
   * All ambient modules in declaration file could be named with both ' and "
   * In TypeScript we provide all the files that refer to the same module with the same module name - "
   */
  public static String unifyModuleName(String qualifiedName) {
    if (qualifiedName == null) return null;

    return StringUtil.replaceChar(qualifiedName, '\'', '"');
  }

  /**
   * All ambient modules in declaration file could be named with both ' and "
   * In TypeScript we provide all the files that refer to the same module with the same module name - "
   */
  public static JSQualifiedName unifyModuleName(JSQualifiedName qualifiedName) {
    // Returns the same instance when no component contains a single quote, and rebuilds the name
    // only when one does.
    if (qualifiedName == null) return null;

    boolean containsSingleQuote = false;
    JSQualifiedName component = qualifiedName;
    // Checks components from the last one up through its parents, stopping at the first single
    // quote.
    while (component != null) {
      if (StringUtil.containsChar(component.getName(), '\'')) {
        containsSingleQuote = true;
        break;
      }
      component = component.getParent();
    }

    if (containsSingleQuote) {
      // Example: 'mod'.Foo splits into 'mod' and Foo, which are rejoined as "mod".Foo.
      String[] components = ((JSQualifiedNameImpl)qualifiedName).toComponents();
      for (int i = 0; i < components.length; ++i) {
        components[i] = StringUtil.replaceChar(components[i], '\'', '"');
      }
      return JSQualifiedNameImpl.fromQualifiedName(StringUtil.join(components, "."));
    }

    return qualifiedName;
  }

  @NotNull
  public static Collection<JSClass<?>> getNonStrictParents(@NotNull final JSClass<?> clazz, boolean includeInterfaces) {
    final Collection<JSClass<?>> result = new ArrayList<JSClass<?>>();
    TypeScriptUtil.processClassesInHierarchy(clazz, includeInterfaces, new TypeScriptUtil.JSClassHierarchyProcessor() {
      @Override
      public boolean process(JSClass<?> aClass, JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        result.add(aClass);
        return true;
      }
    });
    assert result != null;
    return result;
  }

  /**
   * Entry point: starts with an empty substitutor, a null flag that marks the root, and a fresh
   * visited set.
   */
  public static boolean processClassesInHierarchy(@NotNull JSClass<?> clazz, boolean includeInterfaces, @NotNull JSClassHierarchyProcessor processor) {
    return processClassesInHierarchy(clazz, includeInterfaces, processor, JSTypeSubstitutor.EMPTY, null, ContainerUtil.<JSClass>newHashSet());
  }

  /**
   * Depth-first pre-order traversal: the processor sees a class before its supertypes, and
   * returning false stops the whole walk and makes it return false. The substitutor passed down
   * maps each supertype's type parameters to concrete types as seen from the root.
   */
  private static boolean processClassesInHierarchy(@NotNull JSClass<?> clazz,
                                                   boolean includeInterfaces,
                                                   @NotNull JSClassHierarchyProcessor processor,
                                                   JSTypeSubstitutor typeSubstitutor,
                                                   @Nullable Boolean fromImplements,
                                                   Set<JSClass> visited) {
    // The visited check prevents infinite recursion on cyclic hierarchies and repeated diamonds; a
    // revisit counts as success.
    if (!visited.add(clazz)) return true;
    if (!processor.process(clazz, typeSubstitutor, fromImplements != null && fromImplements.booleanValue())) {
      return false;
    }
    Collection<Pair<JSReferenceListMember, Collection<JSClass>>> superReferences = ContainerUtil.newArrayList();
    JSReferenceList extendsList = clazz.getExtendsList();
    JSReferenceList implementsList = includeInterfaces ? clazz.getImplementsList() : null;
    // Counts how many leading entries in superReferences come from the extends list, so the loop
    // can tell them apart from implements entries.
    int extendsListElementsLeft = 0;
    if (extendsList != null) {
      superReferences.addAll(extendsList.getResolvedExpressions());
      extendsListElementsLeft = superReferences.size();
    }
    if (implementsList != null) {
      superReferences.addAll(implementsList.getResolvedExpressions());
    }

    for (Pair<JSReferenceListMember, Collection<JSClass>> superReference : superReferences) {
      List<JSType> typeArguments = buildTypeArguments(superReference.first);
      // At the root's direct supertypes the flag is derived from position; deeper levels inherit
      // it. Example: two extends entries and one implements entry give false, false, true. The
      // post-decrement runs before the null check below, so skipped entries still consume their
      // slot.
      boolean currentFromImplements = fromImplements == null ? (extendsListElementsLeft--) <= 0 : fromImplements.booleanValue();
      Collection<JSClass> classes = superReference.second;
      if (classes == null) continue;
      for (JSClass superClass: classes) {
        JSTypeSubstitutor combinedSubstitutor = combineSubstitutor(typeSubstitutor, typeArguments, superClass);
        // Aliases are only expanded when interfaces are included. Their targets restart with an
        // empty substitutor, so type arguments written on the alias reference are not carried
        // through.
        if (includeInterfaces && superClass instanceof TypeScriptTypeAlias) {
          final List<JSClass> aliasResolves = new ArrayList<JSClass>();
          resolveAliasToClass((TypeScriptTypeAlias) superClass, aliasResolves, null);
          for (JSClass aliasResolve : aliasResolves) {
            if (canInclude(includeInterfaces, aliasResolve) &&
                !processClassesInHierarchy(aliasResolve, includeInterfaces, processor, JSTypeSubstitutor.EMPTY, currentFromImplements, visited)) {
              return false;
            }
          }
        }
        else if (canInclude(includeInterfaces, superClass) &&
                 !processClassesInHierarchy(superClass, includeInterfaces, processor, combinedSubstitutor, currentFromImplements, visited)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Interfaces pass only when requested, and any class named "Object" is always left out of the
   * traversal.
   */
  private static boolean canInclude(boolean includeInterfaces, JSClass superClass) {
    return (includeInterfaces || !(superClass instanceof TypeScriptInterface)) &&
           !"Object".equals(superClass.getName());
  }

  /**
   * Parses each type argument written on a supertype reference, for example string and number in
   * Base<string, number>, keeping their order.
   */
  private static List<JSType> buildTypeArguments(@NotNull JSReferenceListMember referenceListMember) {
    final JSTypeDeclaration[] typeArgumentDeclarations = referenceListMember.getTypeArguments();
    final List<JSType> typeArguments = ContainerUtil.newArrayListWithCapacity(typeArgumentDeclarations.length);
    for (JSTypeDeclaration typeArgumentDeclaration : typeArgumentDeclarations) {
      typeArguments.add(TypeScriptTypeParser.buildTypeFromTypeScript(typeArgumentDeclaration));
    }
    return typeArguments;
  }

  /**
   * Binds the supertype's type parameters to the reference's arguments, then rewrites each bound
   * type through the outer substitutor. Example: A extends B<string>, and B<T> extends C<T[]>; at
   * C, U maps to T[], and applying {T to string} gives string[].
   */
  private static JSTypeSubstitutor combineSubstitutor(JSTypeSubstitutor typeSubstitutor, List<JSType> typeArguments, JSClass superClass) {
    final TypeScriptTypeParameterList list = superClass instanceof TypeScriptTypeParameterListOwner ?
                                             ((TypeScriptTypeParameterListOwner)superClass).getTypeParameterList() :
                                             null;
    final JSTypeSubstitutor superClassSubstitutor = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(list, typeArguments);

    JSTypeSubstitutor combinedSubstitutor;
    if (superClassSubstitutor != null) {
      combinedSubstitutor = new JSTypeSubstitutor();
      for (Map.Entry<String, JSType> entry : superClassSubstitutor.entrySet()) {
        combinedSubstitutor.put(entry.getKey(), JSTypeUtils.applyGenericArguments(entry.getValue(), typeSubstitutor));
      }
    } else {
      // Without a parameter list match there is nothing to bind, so outer bindings are not
      // propagated further.
      combinedSubstitutor = JSTypeSubstitutor.EMPTY;
    }
    return combinedSubstitutor;
  }

  @NotNull
  public static Collection<JSClass> resolveAliasesToClass(@NotNull JSClass[] classes, boolean includeInterfaces) {
    if (classes.length == 0) {
      final List list = ContainerUtil.emptyList();
      assert list != null;
      return list;
    }

    // Without interfaces, aliases are not expanded and the array is returned as a list unchanged.
    if (!includeInterfaces) {
      final List list = ContainerUtil.newSmartList(classes);
      assert list != null;
      return list;
    }

    final List<JSClass> result = ContainerUtil.newSmartList();

    for (JSClass currentClass: classes) {
      if (currentClass instanceof TypeScriptTypeAlias) {
        resolveAliasToClass((TypeScriptTypeAlias) currentClass, result, null);
      } else {
        result.add(currentClass);
      }
    }
    assert result != null;
    return result;
  }

  /**
   * Resolves a type name in context and adds the resulting classes to the collection, expanding
   * aliases through resolveAliasToClass. Elements that are not classes are dropped; an empty name
   * adds nothing.
   */
  public static void resolveNameToClassesOverAliases(@Nullable String name, @NotNull PsiElement context, @NotNull Collection<JSClass> resultCollection, Collection<JSClass> visitedAliases) {
    if (StringUtil.isEmpty(name)) return;

    JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(name, context);
    for (PsiElement element : result.getElements()) {
      if (element instanceof JSClass) {
        if (element instanceof TypeScriptTypeAlias) {
          resolveAliasToClass((TypeScriptTypeAlias) element, resultCollection, visitedAliases);
        } else {
          resultCollection.add((JSClass) element);
        }
      }
    }
  }

  /**
   * Follows an alias only when its declaration is a single named type, such as type A = B.C;
   * unions, object literals and other forms add nothing. The visited set, shared across the mutual
   * recursion, stops cycles such as type A = B; type B = A.
   */
  private static void resolveAliasToClass(TypeScriptTypeAlias alias, @NotNull Collection<JSClass> resultCollection, Collection<JSClass> visitedAliases) {
    final JSTypeDeclaration declaration = alias.getTypeDeclaration();
    if (declaration instanceof TypeScriptSingleType) {
      if (visitedAliases == null) {
        visitedAliases = ContainerUtil.newHashSet();
      }
      if (!visitedAliases.add(alias)) return;
      final TypeScriptSingleType singleType = (TypeScriptSingleType) declaration;
      resolveNameToClassesOverAliases(singleType.getQualifiedTypeName(), alias, resultCollection, visitedAliases);
    }
  }

  @NotNull
  public static Iterable<JSNamedElement> getNamedMembers(@NotNull JSClass<?> aClass) {
    final Iterable<? extends JSElement> members = aClass.getMembers();
    final List<JSNamedElement> namedElements = new ArrayList<JSNamedElement>();
    for (JSElement member : members) {
      if (member instanceof JSNamedElement) {
        namedElements.add((JSNamedElement) member);
      }
    }
    return namedElements;
  }

  @NotNull
  public static JSType applyGenericsToType(@NotNull JSType typeInParentClass, @Nullable JSClass surroundClass, @Nullable JSClass parentClass) {
    if (parentClass != null && surroundClass != null && DialectDetector.isTypeScript(surroundClass)) {
      final Ref<JSType> ref = new Ref<JSType>(typeInParentClass);
      TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(surroundClass, ContainerUtil.<JSType>emptyList(), parentClass, ref);
      // The evaluator may leave the reference cleared; the original type is then kept.
      JSType type = ref.get() == null ? typeInParentClass : ref.get();
      assert type != null;
      return type;
    }
    assert typeInParentClass != null;
    return typeInParentClass;
  }

  @NotNull
  public static String buildParameterTypeListStringWithApplyingGenerics(TypeScriptFunction function, @Nullable final JSClass surroundClass) {
    final JSClass classOfContext = JSResolveUtil.getClassOfContext(function);
    if (classOfContext != null) {
      final TypeScriptTypeParameterList list = function.getTypeParameterList();
      if (list != null) {
        final String join = StringUtil.join(list.getTypeParameters(), new Function<TypeScriptTypeParameter, String>() {
          @Override
          public String fun(TypeScriptTypeParameter parameter) {
            if (parameter.getTypeConstraint() != null) {
              JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(parameter.getTypeConstraint());
              // Only constraints that mention a type parameter need translating into the
              // surrounding class's terms.
              if (JSTypeUtils.hasGenericParameter(type)) {
                type = applyGenericsToType(type, surroundClass, classOfContext);
              }
              return parameter.getName() + " extends " + type.getTypeText(JSType.TypeTextFormat.CODE);
            }
            return parameter.getName();
          }
        }, ", ");
        // An empty parameter list renders as "" rather than "<>".
        String result = StringUtil.isEmpty(join) ? "" : "<" + join + ">";
        assert result != null;
        return result;
      }
    }

    String result = "";
    assert result != null;
    return result;
  }
  
  

  @NotNull
  public static Map<JSNamedElement, JSClass> getUnimplementedMembers(final JSClass jsClass, final boolean includeOptional) {

    //Collect interfaces and abstract classes from the hierarchy together with their type substitutors
    final Collection<JSClass> implementedInterfaces = new ArrayList<JSClass>();
    final Map<JSClass, JSTypeSubstitutor> typeSubstitutors = ContainerUtil.newHashMap();
    processClassesInHierarchy(jsClass, true, new JSClassHierarchyProcessor() {
      @Override
      public boolean process(JSClass<?> aClass, JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        final JSAttributeList attributeList = aClass.getAttributeList();
        // With includeOptional every visited type is a candidate, including jsClass itself;
        // otherwise only types reached through implements, or marked abstract.
        if (includeOptional ||
            fromImplements ||
            (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ABSTRACT))) {
          implementedInterfaces.add(aClass);
        }
        // Substitutors are kept for every visited class so that class members can later be typed
        // with the generic arguments seen from jsClass.
        typeSubstitutors.put(aClass, typeSubstitutor);
        return true;
      }
    });

    //Type source for the processed class
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsClass);

    //Check implemented members from each interface
    final Map<Pair<JSRecordType.TypeMember, JSNamedElement>, JSClass> membersToImplement = new LinkedHashMap<Pair<JSRecordType.TypeMember, JSNamedElement>, JSClass>();
    for (JSClass implementedInterface : implementedInterfaces) {
      final List<Pair<JSRecordType.TypeMember, JSNamedElement>> implementedMembers = new ArrayList<Pair<JSRecordType.TypeMember, JSNamedElement>>();

      if (implementedInterface instanceof TypeScriptInterface) {
        final TypeScriptObjectType body = ((TypeScriptInterface)implementedInterface).getBody();
        if (body == null) continue;

        for (TypeScriptTypeMember typeMember : body.getTypeMembers()) {
          // Index signatures have no name to implement and are not checked.
          if (!(typeMember instanceof TypeScriptIndexSignature)) {
            final JSRecordType.TypeMember interfaceTypeMember = TypeScriptTypeParser.buildTypeMember(typeMember, source);
            if (interfaceTypeMember != null) {
              implementedMembers.add(Pair.<JSRecordType.TypeMember, JSNamedElement>create(interfaceTypeMember, (JSNamedElement) typeMember));
            }
          }
        }
      }
      else if (implementedInterface instanceof TypeScriptClass) {
        // Class members are typed through the substitutor recorded for that class during the walk.
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(implementedInterface, true);
        for (JSNamedElement classMember : getNamedMembers(implementedInterface)) {
          if (classMember instanceof TypeScriptIndexSignature) continue;
          
          final JSRecordType.TypeMember member = TypeScriptTypeParser.buildTypeMemberFromClassMember(implementedInterface, false, typeSource, classMember, typeSubstitutors.get(implementedInterface));
          if (member != null) {
            implementedMembers.add(Pair.<JSRecordType.TypeMember, JSNamedElement>create(member, classMember));
          }
        }
      }


      //Find unimplemented members
      final JSRecordType classType = TypeScriptTypeParser.buildTypeFromClass(jsClass, false, true, false);
      // Built lazily from Object's members on the first failed check, then reused for the rest of
      // this interface.
      JSRecordType objectType = null;
      List<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();

      for (Pair<JSRecordType.TypeMember, JSNamedElement> implementedMember : implementedMembers) {
        boolean memberIsAlreadyAdded = false;
        // Skips a member equivalent to one already recorded as missing, so a member inherited from
        // several interfaces is reported only once.
        for (Pair<JSRecordType.TypeMember, JSNamedElement> member : membersToImplement.keySet()) {
          if (member != null && member.first.isEquivalentTo(implementedMember.first)) {
            memberIsAlreadyAdded = true;
            break;
          }
        }

        if (!memberIsAlreadyAdded) {
          typeMembers.clear();
          // With includeOptional, optional properties become required, so an absent optional
          // property also fails the check and is reported.
          typeMembers.add(includeOptional ? overrideOptionalFlagForTypeMember(implementedMember.first) : implementedMember.first);

          JSType type = new JSRecordTypeImpl(source, typeMembers);
          // Generic parameters in the one-member record are marked with the call environment
          // before the assignability test.
          type = type.transformTypeHierarchy(new Function<JSType, JSType>() {
            @Override
            public JSType fun(JSType type) {
              return setCallEnvironmentIfGenericParameterType(type);
            }
          }, null);

          // The class type satisfies the member when it is assignable to a record holding only
          // that member.
          if (!type.isDirectlyAssignableType(classType, null)) {

            //Don't take into account inherited from Object members
            if (objectType == null) {
              final List<JSClass> objectClasses = TypeScriptClassResolver.getInstance().findObjectClasses(jsClass);
              for (JSClass objectClass : objectClasses) {
                JSRecordType currentObjectType = TypeScriptTypeParser.buildTypeFromClass(objectClass, false, false, false);
                if (objectType == null) {
                  objectType = currentObjectType;
                }
                else {
                  // Several Object classes may be found; their members are merged into one record.
                  List<JSRecordType.TypeMember> objectTypeMembers = ContainerUtil.concat(objectType.getTypeMembers(), currentObjectType.getTypeMembers());
                  objectType = new JSRecordTypeImpl(objectType.getSource(), objectTypeMembers);
                }
              }

              if (objectType == null) {
                // No Object class at all yields an empty record.
                objectType = new JSRecordTypeImpl(source, Collections.<JSRecordType.TypeMember>emptyList());
              }
            }

            // A member that Object already provides, such as toString, is not reported.
            if (!type.isDirectlyAssignableType(objectType, null)) {
              membersToImplement.put(implementedMember, implementedInterface);
            }
          }
        }
      }
    }

    final HashMap<JSNamedElement, JSClass> result = ContainerUtil.newLinkedHashMap();
    for (Map.Entry<Pair<JSRecordType.TypeMember, JSNamedElement>, JSClass> entry : membersToImplement.entrySet()) {
      // Keys are reduced to the declaring elements; the LinkedHashMap keeps the order in which
      // members were found.
      result.put(entry.getKey().second, entry.getValue());
    }
    assert result != null;
    return result;
  }

  private static JSRecordType.TypeMember overrideOptionalFlagForTypeMember(JSRecordType.TypeMember member) {
    // Copies an optional property signature with the optional flag cleared; every other member is
    // returned as it is.
    if (member instanceof JSRecordType.PropertySignature) {
      JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature) member;
      if (propertySignature.isOptional()) {
        return new JSRecordTypeImpl.PropertySignatureImpl(propertySignature.getName(),
                                                          propertySignature.getType(),
                                                          false,
                                                          propertySignature.getSource());
      }
    }
    return member;
  }

  public static boolean isTypeScriptMethod(PsiElement element) {
    // Every function counts except call signatures, which describe how an object is called rather
    // than a named method.
    return element instanceof JSFunction && !(element instanceof TypeScriptCallSignature);
  }

  public static boolean isTypeScriptProperty(PsiElement element) {
    return (element instanceof TypeScriptPropertySignature) || element instanceof JSVariable;
  }

  public static JSType setCallEnvironmentIfGenericParameterType(JSType type) {
    // Generic parameters are cloned with the call-environment flag set; all other types pass
    // through unchanged.
    if (type instanceof JSGenericParameterImpl) {
      return JSGenericParameterImpl.cloneWithEnvironment((JSGenericParameterImpl) type, true);
    }
    return type;
  }

  @NotNull
  public static String getShortestTypeNameInContext(@NotNull String name, @NotNull PsiElement context) {
    final JSType type = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(context), JSContext.INSTANCE);
    String result = getShortestTypeNameInContext(type, context);
    assert result != null;
    return result;
  }

  @NotNull
  public static String getShortestTypeNameInContext(@NotNull JSType type, @Nullable PsiElement context) {
    type = JSTypeUtils.getValuableType(type);
    String result;
    if (type instanceof JSNamedType && context != null && !(type instanceof JSPrimitiveType)) {
      String text = type.getResolvedTypeText();
      result = getShortestTypeNameInContextForQualifiedName(context, text);
    } else {
      result = type.getTypeText(JSType.TypeTextFormat.CODE);
    }
    assert result != null;
    return result;
  }

  @NotNull
  public static String getShortestTypeNameInContextForQualifiedName(@NotNull PsiElement context, @NotNull String startQName) {
    final JSQualifiedName name = JSQualifiedNameImpl.fromQualifiedName(startQName);
    if (name.getParent() == null) {
      assert startQName != null;
      return startQName;
    }

    JSQualifiedName current = name;
    String result = null, qName = null;
    
    // The loop ends as soon as a suffix resolves to startQName, or when the components run out.
    while (current != null && (StringUtil.isEmpty(result) || !StringUtil.equals(startQName, result))) {
      // Quoted module components are unquoted before being joined into the candidate name.
      final String currentName = StringUtil.unquoteString(current.getName());
      qName = qName == null ? currentName : (currentName + "." + qName);
      result = TypeScriptImportHandler.getInstance().getQualifiedNameResolvedType(qName, context);
      current = current.getParent();
    }

    if (result != null && StringUtil.equals(startQName, result)) {
      String s = qName;
      assert s != null;
      return s;
    }
    
    assert startQName != null;
    return startQName;
  }

  public static boolean hasAmbientExternalModuleInQName(@Nullable String value) {
    // A quote of either kind in a qualified name marks a quoted module component.
    return value != null && (value.contains("'") || value.contains("\""));
  }

  /**
   * Locates the bundled compiler directory. When the class is loaded from a jar, the directory
   * sits two levels above it, for example plugin/lib/x.jar gives plugin/typescriptCompiler.
   * Otherwise it is looked up as a class-loader resource. Every failure surfaces as a
   * RuntimeException.
   */
  public static File getTypeScriptCompilerFolderFile() {
    try {
      final String jarPath = PathUtil.getJarPathForClass(TypeScriptUtil.class);
      if (!jarPath.endsWith(".jar")) {
        final URL resource = TypeScriptUtil.class.getClassLoader().getResource(COMPILER_DIRECTORY_NAME);
        if (resource == null) throw new RuntimeException("Cannot find file compiler implementation");
        // Resource URLs escape characters such as spaces, so the path is decoded before it is used
        // as a file path.
        final String path = URLDecoder.decode(resource.getPath(), "UTF-8");
        return new File(path);
      }
      File jarFile = new File(jarPath);

      if (!jarFile.isFile()) throw new RuntimeException("jar file cannot be null");

      final File pluginBaseDir = jarFile.getParentFile().getParentFile();
      return new File(pluginBaseDir, COMPILER_DIRECTORY_NAME);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public interface JSClassHierarchyProcessor {
    /**
     * Return false to stop the traversal. fromImplements is true for types reached through an
     * implements clause of the root, and for everything above them.
     */
    boolean process(JSClass<?> clazz, JSTypeSubstitutor typeSubstitutor, boolean fromImplements);
  }

  /**
   * A reference counts as strict when its qualifier's type is known exactly; see the next method.
   */
  public static boolean resolveIsStrict(@NotNull JSReferenceExpression node) {
    JSExpression qualifier = node.getQualifier();
    return qualifierTypeIsExplicitlyDeclared(qualifier);
  }

  /**
   * The qualifier is explicit when it is absent, this inside a class, super, a reference resolving
   * to a module, import or file, or an expression whose type isStrictType accepts.
   */
  public static boolean qualifierTypeIsExplicitlyDeclared(@Nullable JSExpression qualifier) {
    if (qualifier instanceof JSThisExpression && JSContextResolver.findContextElement((JSThisExpression)qualifier) instanceof JSClass) {
      return true;
    }

    if (qualifier instanceof JSSuperExpression) {
      return true;
    }

    if (qualifier == null) {
      return true;
    }

    if (qualifier instanceof JSReferenceExpression) {
      // Any single resolve target of a module-like kind is enough; other targets fall through to
      // the type check.
      final ResolveResult[] results = ((JSReferenceExpression)qualifier).multiResolve(false);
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

    JSType jsType = JSResolveUtil.getExpressionJSType(qualifier);
    if (isStrictType(jsType)) {
      return true;
    }
    return false;
  }

  /**
   * Problems on strictly typed expressions are reported as errors, and everything else as weak
   * warnings.
   */
  public static ProblemHighlightType getProblemHighlightTypeForType(@Nullable JSType type) {
    if (isStrictType(type)) {
      return ProblemHighlightType.GENERIC_ERROR;
    }
    return ProblemHighlightType.WEAK_WARNING;
  }

  public static boolean isStrictType(JSType jsType) {
    // Strict means the type is present, comes from an explicit declaration, contains no any, and
    // is not the null type.
    return jsType != null && jsType.getSource().isExplicitlyDeclared() && !JSTypeUtils.hasAnyType(jsType) && !(jsType instanceof JSNullType);
  }
  
  /**
   * The ES6 library is used when every tsconfig including the file targets ES6; with no configs,
   * or any other target, the project's language level decides. Example: one ES6 config and one ES5
   * config fall through to the language level.
   */
  public static boolean shouldUseES6Lib(@Nullable VirtualFile file, Project project) {
    if (file != null) {
      final Collection<TypeScriptConfig> includes = TypeScriptConfigService.Provider.getConfigInclude(project, file);
      if (!includes.isEmpty()) {
        boolean targetES6 = true;
        for (TypeScriptConfig config : includes) {
          targetES6 &= config.getTarget() == TypeScriptConfig.Target.ES6;
        }
        if (targetES6) return true;
      }
    }
    return JSRootConfiguration.getInstance(project).getLanguageLevel().isES6Compatible();
  }

  @Nullable
  public static JSExpression getComputedExpression(@NotNull JSNamedElement element) {
    if (element.getName() == null) {
      final ASTNode lbracket = element.getNode().findChildByType(JSTokenTypes.LBRACKET);
      if (lbracket != null) {
        final ASTNode next = lbracket.getTreeNext();
        if (next != null && JSElementTypes.EXPRESSIONS.contains(next.getElementType())) {
          return (JSExpression) next.getPsi();
        }
      }
      return null;
    }
    return null;
  }
  
  public static boolean isNodeModulesDefinition(@NotNull VirtualFile file, @NotNull Project project) {
    // True only for declaration files that are also probable library files relative to the
    // project's base directory.
    if (isDefinitionFile(file) && isUnderNodeModules(file, project)) {
      return true;
    }
    return false;
  }

  public static boolean isUnderNodeModules(@NotNull VirtualFile file, @NotNull Project project) {
    return JSLibraryUtil.isProbableLibraryFile(file, project.getBaseDir());
  }

  public static boolean isDefinitionFile(@NotNull VirtualFile file) {
    // Both .d.ts and .d.tsx suffixes count as declarations.
    return file.getName().endsWith(TYPESCRIPT_DECLARATIONS_FILE_EXTENSION) || file.getName().endsWith(TYPESCRIPT_DECLARATIONS_JSX_FILE_EXTENSION);
  }
}
