/*
 * Maps named elements between TypeScript sources, their declaration files and JavaScript files
 * with the same base name. Each public lookup asserts read access and returns an empty list while
 * the project is indexing. It then builds candidate files by re-suffixing the source file's base
 * name with other extensions through FilenameIndex. It queries JSSymbolQualifiedNamesIndex for the
 * element's qualified name inside those files and keeps only candidates that pass
 * areElementsEqual. getSourceElement tries TypeScript sources before JavaScript ones.
 * getJSSourceElements falls back to a project-wide search of JavaScript-type files when the
 * same-named files yield nothing.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSymbolQualifiedNamesIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSEvaluableTypeBase;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDeclarationMappingsImpl implements TypeScriptDeclarationMappings {
  /**
   * Suffixes added to a declaration file's base name to find JavaScript counterparts: for base
   * name foo, the lookup asks for foo.js and foo.jsx.
   */
  private static final String[] JS_GENERATED_EXTENSIONS = new String[]{".js", ".jsx"};
  private static final Logger LOGGER = Logger.getInstance(TypeScriptDeclarationMappingsImpl.class);

  /**
   * Project whose file-name index, stub index and search scopes every lookup uses.
   */
  @NotNull private final Project myProject;

  public TypeScriptDeclarationMappingsImpl(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Tries to find elements in TS declaration files matching the given TS source element.
   */
  @Override
  @NotNull
  public Collection<JSQualifiedNamedElement> getDeclarationElements(@NotNull JSQualifiedNamedElement element) {
    // Index queries below require a read action, and during dumb mode the indices are unavailable,
    // so the method returns an empty list instead of waiting.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (DumbService.isDumb(myProject)) return ContainerUtil.emptyList();
    PsiFile file = element.getContainingFile();
    if (file == null) return ContainerUtil.emptyList();

    String name = file.getName();
    // Only elements of the TypeScript dialect are mapped to declaration files; any other dialect
    // gives an empty result.
    if (!DialectDetector.isTypeScript(element)) {
      return ContainerUtil.emptyList();
    }
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return ContainerUtil.emptyList();
    }
    // Files of the predefined TypeScript libraries are never mapped to declarations.
    if (TypeScriptLibraryProvider.getAllPredefinedLibraries(myProject).contains(virtualFile)) {
      return ContainerUtil.emptyList();
    }

    // Strips a TypeScript source extension other than the declaration one, so the base name can be
    // re-suffixed with each declaration extension; an empty base name ends the search.
    String fileNameWithoutExtension =
      JSFileReference.getFileNameWithoutExtension(name, TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS);
    if (StringUtil.isEmpty(fileNameWithoutExtension)) {
      return ContainerUtil.emptyList();
    }
    Collection<VirtualFile> candidates = getDeclarationFileCandidatesByName(element, fileNameWithoutExtension);
    // false disables the weak name fallbacks, so only candidates indexed under the exact same
    // qualified name are checked.
    return getEqualElementsInFiles(element, candidates, false);
  }

  /**
   * Tries to find TS source elements for the given declaration element
   * and marks the found elements with SOURCE_FILE_MARKER.
   */
  @Override
  @NotNull
  public Collection<JSQualifiedNamedElement> getTSSourceElements(@NotNull JSQualifiedNamedElement element) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    PsiFile file = element.getContainingFile();
    if (file == null) return ContainerUtil.emptyList();
    // Null unless the file is a declaration file with a virtual file outside the predefined
    // libraries; these file checks run before the dumb-mode check.
    String fileNameWithoutExtension = getDeclarationFileNameWithoutExtension(file);
    if (StringUtil.isEmpty(fileNameWithoutExtension)) return ContainerUtil.emptyList();
    if (DumbService.isDumb(myProject)) return ContainerUtil.emptyList();
    Collection<VirtualFile> candidates = getTypeScriptSourceFileCandidatesByName(element, fileNameWithoutExtension);
    Collection<JSQualifiedNamedElement> tsSourceElements = getEqualElementsInFiles(element, candidates, false);
    // Writes true under SOURCE_FILE_MARKER into each found element's user data; the mark stays on
    // those PSI elements after this call returns.
    tsSourceElements.forEach(el -> el.putUserData(SOURCE_FILE_MARKER, true));
    return tsSourceElements;
  }

  /**
   * returns TS or JS source elements for an element from a TS declarations file
   */
  @NotNull
  @Override
  public Collection<JSQualifiedNamedElement> getSourceElement(@NotNull JSQualifiedNamedElement element) {
    // TypeScript sources take precedence: the JavaScript lookup runs only when no TypeScript
    // source element was found.
    Collection<JSQualifiedNamedElement> elements = getTSSourceElements(element);
    return !elements.isEmpty() ? elements : getJSSourceElements(element);
  }

  @Nullable
  private String getDeclarationFileNameWithoutExtension(@NotNull PsiFile file) {
    // Returns null for three cases: a name that is not a definition file, a file without a virtual
    // file, and a file from the predefined libraries.
    if (!TypeScriptUtil.isDefinitionFile(file.getName())) {
      return null;
    }
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null || TypeScriptLibraryProvider.getAllPredefinedLibraries(myProject).contains(virtualFile)) {
      return null;
    }
    return JSFileReference.getFileNameWithoutExtension(file.getName(), TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS);
  }

  @Override
  @NotNull
  public Collection<JSQualifiedNamedElement> getJSSourceElements(@NotNull JSQualifiedNamedElement element) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Interfaces and type aliases are never matched to JavaScript elements, so they return an
    // empty list before any file lookup.
    if (element instanceof TypeScriptInterface || element instanceof TypeScriptTypeAlias) {
      return ContainerUtil.emptyList();
    }
    PsiFile psiFile = element.getContainingFile();
    if (psiFile == null) return ContainerUtil.emptyList();
    String fileNameWithoutExtension = getDeclarationFileNameWithoutExtension(psiFile);
    if (StringUtil.isEmpty(fileNameWithoutExtension)) {
      return ContainerUtil.emptyList();
    }

    if (DumbService.isDumb(myProject)) return ContainerUtil.emptyList();
    Collection<VirtualFile> candidates = getJavaScriptFileCandidatesByName(element, fileNameWithoutExtension);
    // true enables the weak fallbacks in getEqualElementsInScope (simple name, Class.member,
    // exports prefixes) within the same-named JavaScript files.
    Collection<JSQualifiedNamedElement> elements = getEqualElementsInFiles(element, candidates, true);
    if (!elements.isEmpty()) {
      return elements;
    }
    // Reaching this point means getDeclarationFileNameWithoutExtension returned a non-empty name,
    // which it does only when the virtual file is non-null, so the scope below can call equals on
    // it.
    VirtualFile currentVirtualFile = psiFile.getVirtualFile();
    GlobalSearchScope project = GlobalSearchScope.allScope(myProject);
    GlobalSearchScope projectWithFileTypeFilter =
      GlobalSearchScope.getScopeRestrictedByFileTypes(project, JavaScriptFileType.INSTANCE);

    // The wider pass skips the declaration file itself and the same-named candidates already
    // searched, so only files not yet examined are queried again.
    GlobalSearchScope projectScopeWithExcludes = new DelegatingGlobalSearchScope(projectWithFileTypeFilter) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return !currentVirtualFile.equals(file)
               && !candidates.contains(file)
               && super.contains(file);
      }
    };
    return getEqualElementsInScope(element, projectScopeWithExcludes, true);
  }

  @NotNull
  private Collection<VirtualFile> getJavaScriptFileCandidatesByName(@NotNull JSQualifiedNamedElement context,
                                                                    @NotNull String fileNameWithoutExtension) {
    // Candidates are every file in the whole-project scope, libraries included, named base name
    // plus .js or .jsx.
    Collection<VirtualFile> filesByName = getFilesByName(context, fileNameWithoutExtension, JS_GENERATED_EXTENSIONS);
    return filesByName;
  }

  @NotNull
  private Collection<VirtualFile> getTypeScriptSourceFileCandidatesByName(@NotNull JSQualifiedNamedElement context,
                                                                          @NotNull String fileNameWithoutExtension) {
    Collection<VirtualFile> filesByName = getFilesByName(context,
                                                         fileNameWithoutExtension,
                                                         TypeScriptUtil
                                                           .TYPESCRIPT_EXTENSIONS_WITHOUT_DTS);
    return filesByName;
  }

  private Collection<VirtualFile> getDeclarationFileCandidatesByName(@NotNull JSQualifiedNamedElement context,
                                                                     @NotNull String fileNameWithoutExtension) {
    return getFilesByName(context, fileNameWithoutExtension, TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS);
  }

  /**
   * Concatenates the hits for each base-name-plus-extension in the order of the extensions array;
   * because each name differs, a file appears at most once.
   */
  private Collection<VirtualFile> getFilesByName(@NotNull JSQualifiedNamedElement context,
                                                 @NotNull String fileNameWithoutExtension,
                                                 String[] extensions) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    List<VirtualFile> result = ContainerUtil.newArrayList();
    // allScope covers project and library files, so generated JavaScript in dependencies is also
    // found.
    GlobalSearchScope scope = GlobalSearchScope.allScope(myProject);
    for (String extension : extensions) {
      ContainerUtil.addAll(result,
                           FilenameIndex.getVirtualFilesByName(myProject, fileNameWithoutExtension + extension, scope));
    }
    return result;
  }

  @NotNull
  private Collection<JSQualifiedNamedElement> getEqualElementsInFiles(@NotNull JSQualifiedNamedElement element,
                                                                      @NotNull Collection<VirtualFile> files,
                                                                      boolean processWeakElements) {
    // Restricts the index search to exactly the given candidate files; all filtering by similarity
    // happens in getEqualElementsInScope.
    GlobalSearchScope scope = GlobalSearchScope.filesScope(myProject, files);
    return getEqualElementsInScope(element, scope, processWeakElements);
  }

  @NotNull
  private Collection<JSQualifiedNamedElement> getEqualElementsInScope(@NotNull JSQualifiedNamedElement element,
                                                                      @NotNull GlobalSearchScope scope,
                                                                      boolean processWeakElements) {
    // The incoming scope is narrowed by TypeScriptUtil.createFilterByNodeModuleScope relative to
    // the element before any index query.
    scope = TypeScriptUtil.createFilterByNodeModuleScope(scope, element);

    String qualifiedName = element.getQualifiedName();
    // The qualified name is the index key, so an element without one cannot be looked up and
    // yields an empty list.
    if (StringUtil.isEmpty(qualifiedName)) {
      return ContainerUtil.emptyList();
    }
    // Filled by the processor across every index query below, so results of the exact and the
    // fallback lookups accumulate in one list.
    Collection<JSQualifiedNamedElement> result = ContainerUtil.newSmartList();

    // Runs for each indexed element under the current key; only JSQualifiedNamedElement instances
    // passing areElementsEqual are kept.
    Processor<JSElement> processor = candidate -> {
      try {
        if ((candidate instanceof JSQualifiedNamedElement) && areElementsEqual(element, (JSQualifiedNamedElement)candidate)) {
          result.add((JSQualifiedNamedElement)candidate);
        }
      }
      catch (ProcessCanceledException e) {
        // Cancellation is rethrown so the surrounding progress can stop; any other runtime error
        // is logged and the search goes on.
        throw e;
      }
      catch (RuntimeException e) {
        LOGGER.error(e.getMessage(), e);
      }
      // Returning true lets the index visit every remaining entry instead of stopping at the first
      // match.
      return true;
    };

    processSymbolsWithQualifier(scope, processor, qualifiedName);
    // Weak fallbacks run only when requested and the exact qualified-name lookup found nothing.
    if (processWeakElements && (result.size() <= 0)) {
      String name = element.getName();
      // Applies to nested elements whose qualified name differs from the simple name, e.g.
      // qualified Ns.foo with name foo.
      if (!StringUtil.isEmpty(name) && !StringUtil.equals(qualifiedName, name)) {

        PsiElement parent = JSResolveUtil.findParent(element);
        // Inside a TypeScript module the simple name is tried (foo); otherwise, for a member of
        // class C, the key C.foo is tried.
        if (parent instanceof TypeScriptModule) {
          // try by name
          qualifiedName = name;
          // Reassigning qualifiedName to the simple name makes the check below true, so module
          // members also get the exports lookups.
          processSymbolsWithQualifier(scope, processor, qualifiedName);
        }
        else {
          JSClass container = JSUtils.getMemberContainingClass(element);
          if (container != null && !StringUtil.isEmpty(container.getName())) {
            processSymbolsWithQualifier(scope, processor, container.getName() + "." + name);
          }
        }
      }

      // For a top-level name such as foo this also searches exports.foo and module.exports.foo,
      // matching CommonJS-style assignments.
      if (StringUtil.equals(qualifiedName, name)) {
        processSymbolsWithQualifier(scope, processor, "exports." + qualifiedName);
        processSymbolsWithQualifier(scope, processor, "module.exports." + qualifiedName);
      }
    }
    return result;
  }

  /**
   * The index key is searched verbatim in the given scope; every hit goes through the shared
   * processor.
   */
  private void processSymbolsWithQualifier(@NotNull GlobalSearchScope scope,
                                           @NotNull Processor<JSElement> processor,
                                           @NotNull String name) {
    // The index key is the qualified name; areElementsEqual still rejects elements that differ.
    StubIndex.getInstance().processElements(JSSymbolQualifiedNamesIndex.KEY,
                                            name, myProject, scope,
                                            JSElement.class, processor);
  }

  // ---- Checking methods ---- //

  private static final Class<?>[] ACCEPTABLE_CLASSES = new Class<?>[]{
    JSFunction.class,
    JSField.class,
    JSVariable.class,
    JSClass.class,
    TypeScriptModule.class
  };

  /**
   * Names and JS contexts must match first. Same-kind pairs, judged by ACCEPTABLE_CLASSES, go to a
   * kind-specific check chosen by the original's type in the order function, class, field,
   * variable, module. Some cross-kind pairs are also accepted: a function against a class compared
   * through its constructor, and a definition expression against a function or variable, as
   * produced by JavaScript assignments. Every other pairing returns false.
   */
  public static boolean areElementsEqual(@NotNull JSQualifiedNamedElement original, @NotNull JSQualifiedNamedElement candidate) {
    if (areNamesEqual(original, candidate) && areContextSimilar(original, candidate)) {
      if (areKindsEqual(original, candidate)) {
        if (original instanceof JSFunction) {
          return areFunctionsSimilar((JSFunction)original, (JSFunction)candidate);
        }
        else if (original instanceof JSClass) {
          return areJSClassesSimilar((JSClass)original, (JSClass)candidate);
        }
        else if (original instanceof JSField) {
          return areFieldsSimilar((JSField)original, (JSField)candidate);
        }
        else if (original instanceof JSVariable) {
          return areVariablesSimilar((JSVariable)original, (JSVariable)candidate);
        }
        else if (original instanceof TypeScriptModule) {
          return areModulesSimilar((TypeScriptModule)original, (TypeScriptModule)candidate);
        }
        return false;
      }
      else if (original instanceof JSFunction && candidate instanceof JSClass) {
        return areFunctionAndJSClassSimilar((JSFunction)original, (JSClass)candidate);
      }
      else if (candidate instanceof JSFunction && original instanceof JSClass) {
        return areFunctionAndJSClassSimilar((JSFunction)candidate, (JSClass)original);
      }
      else if (candidate instanceof JSDefinitionExpression && original instanceof JSFunction) {
        return areDefinitionAndFunctionSimilar((JSDefinitionExpression)candidate, (JSFunction)original);
      }
      else if (candidate instanceof JSDefinitionExpression && original instanceof JSVariable) {
        return areDefinitionAndVariableSimilar((JSDefinitionExpression)candidate, (JSVariable)original);
      }
    }

    return false;
  }

  private static boolean areModulesSimilar(@NotNull TypeScriptModule original, @NotNull TypeScriptModule candidate) {
    // Internal and external modules never match; otherwise the sets of public member names must be
    // equal, e.g. {a, b} against {b, a} matches and {a} against {a, c} does not.
    if (original.isInternal() != candidate.isInternal()) return false;
    Collection<String> originalMembers = getPublicModuleMembers(original);
    Collection<String> candidateMembers = getPublicModuleMembers(candidate);
    return originalMembers.equals(candidateMembers);
  }

  private static Collection<String> getPublicModuleMembers(@NotNull TypeScriptModule original) {
    // Only direct children are inspected, and members without a name are dropped before the set is
    // built, so duplicates collapse.
    return Arrays.stream(original.getChildren())
      .filter(el -> el instanceof JSQualifiedNamedElement)
      .map(el -> (JSQualifiedNamedElement)el)
      .filter(el -> el.getAccessType() == JSAttributeList.AccessType.PUBLIC)
      .map(el -> el.getName())
      .filter(el -> el != null)
      .collect(Collectors.toSet());
  }

  private static boolean areVariablesSimilar(@NotNull JSVariable original, @NotNull JSVariable candidate) {
    // Const-ness and block scoping are compared only when both are TypeScriptVariable; any other
    // variable pairing is accepted.
    if (original instanceof TypeScriptVariable && candidate instanceof TypeScriptVariable) {
      return ((original.isConst() == candidate.isConst()) && (original.hasBlockScope() == candidate.hasBlockScope()));
    }
    return true;
  }

  public static boolean areFunctionAndJSClassSimilar(@NotNull JSFunction function, @NotNull JSClass jsClass) {
    // A class without an explicit constructor matches only a function with zero parameters;
    // otherwise the constructor is compared with the function.
    JSFunction constructor = jsClass.getConstructor();
    if (constructor == null) {
      return function.getParameters().length == 0;
    }
    return areFunctionsSimilar(constructor, function);
  }

  public static boolean areNamesEqual(@NotNull JSQualifiedNamedElement original, @NotNull JSQualifiedNamedElement candidate) {
    return StringUtil.equals(original.getName(), candidate.getName());
  }

  public static boolean areKindsEqual(@NotNull JSQualifiedNamedElement original, @NotNull JSQualifiedNamedElement candidate) {
    // Kinds are equal when some single class from ACCEPTABLE_CLASSES is implemented by both
    // elements.
    for (Class<?> currentClass : ACCEPTABLE_CLASSES) {
      if (currentClass.isInstance(original) && currentClass.isInstance(candidate)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns how many leading parameters to compare, or -1 for a mismatch. Equal lengths compare
   * all. When lengths differ, -1 results if either list is empty or both functions are TypeScript.
   * Otherwise a trailing rest parameter is ignored on each side: (a, b, ...r) against (a, b) gives
   * 2 against 2, so two are compared.
   */
  private static int getCommonParameterLength(@NotNull JSParameterItem[] original, @NotNull JSParameterItem[] candidate,
                                              boolean isTypeScriptFunctions) {
    if (original.length == candidate.length) {
      return original.length;
    }
    if (candidate.length == 0 || original.length == 0 || isTypeScriptFunctions) {
      return -1;
    }

    int lastNotVarArgs = original[original.length - 1].isRest() ? original.length - 1 : original.length;
    int lastNotVarArgsCandidate = candidate[candidate.length - 1].isRest() ? candidate.length - 1 : candidate.length;
    return (lastNotVarArgs == lastNotVarArgsCandidate) ? lastNotVarArgs : -1;
  }

  private static boolean areFunctionsSimilar(@NotNull JSFunction function, @NotNull JSFunction candidateFunction) {
    // Parameter names must agree position by position. Types are compared only for TypeScript
    // pairs and only where neither type is skipped. TypeScript pairs must then agree on the
    // overload-implementation flag and on the return type text, unless either return type is
    // skipped.
    JSParameterItem[] parameters = function.getParameters();
    JSParameterItem[] parametersCandidate = candidateFunction.getParameters();
    boolean isTypeScriptFunctions = (function instanceof TypeScriptFunction) && (candidateFunction instanceof TypeScriptFunction);

    int toCount = getCommonParameterLength(parameters, parametersCandidate, isTypeScriptFunctions);
    if (toCount == -1) {
      return false;
    }

    for (int i = 0; i < toCount; i++) {
      JSParameterItem parameter = parameters[i];
      JSParameterItem candidateParameter = parametersCandidate[i];
      if (!StringUtil.equals(parameter.getName(), candidateParameter.getName())) {
        return false;
      }

      if (isTypeScriptFunctions) {
        JSType type = parameter.getType();
        if (skipType(type)) {
          continue;
        }
        JSType candidateType = candidateParameter.getType();
        if (skipType(candidateType)) {
          continue;
        }
        if (!areTypeTextEqual(type, candidateType)) {
          return false;
        }
      }
    }

    if (isTypeScriptFunctions) {
      TypeScriptFunction tsFunction = (TypeScriptFunction)function;
      TypeScriptFunction tsCandidateFunction = (TypeScriptFunction)candidateFunction;

      if (tsFunction.isOverloadImplementation() != tsCandidateFunction.isOverloadImplementation()) {
        return false;
      }
      JSType type = function.getReturnType();
      JSType candidateType = candidateFunction.getReturnType();
      if (skipType(type) || skipType(candidateType)) {
        return true;
      }
      return areTypeTextEqual(type, candidateType);
    }

    return true;
  }

  private static boolean areDefinitionAndFunctionSimilar(@NotNull JSDefinitionExpression definition, @NotNull JSFunction candidate) {
    // A definition expression matches a function only when its initializer is a function
    // expression, which is then compared like any function.
    JSFunctionExpression expression = definition.tryGetFunctionExpressionInitializer();
    if (expression != null) {
      return areFunctionsSimilar(expression, candidate);
    }
    return false;
  }

  private static boolean areDefinitionAndVariableSimilar(@NotNull JSDefinitionExpression definition, @NotNull JSVariable variable) {
    // For an instance field of a class, the assignment must sit in a function with the class's
    // name, or in a method named constructor of a class with that name. For example, field x of
    // class Foo matches this.x = 1 inside function Foo. Non-instance variables and variables
    // outside a class are accepted without this check.
    JSClass fieldOwner = JSUtils.getMemberContainingClass(variable);
    if (fieldOwner != null && variable.getJSContext() == JSContext.INSTANCE) {
      JSFunction constructorFunction = PsiTreeUtil.getParentOfType(definition, JSFunction.class);
      if (constructorFunction == null) {
        return false;
      }
      PsiNamedElement container = constructorFunction;
      if ("constructor".equals(constructorFunction.getName())) {
        JSClass constructorOwner = JSUtils.getMemberContainingClass(constructorFunction);
        if (constructorOwner != null) {
          container = constructorOwner;
        }
      }
      return StringUtil.equals(container.getName(), fieldOwner.getName());
    }
    return true;
  }

  private static boolean areContextSimilar(@NotNull JSQualifiedNamedElement element, @NotNull JSQualifiedNamedElement candidate) {
    // UNKNOWN and STATIC are treated as compatible in either direction; any other pair of contexts
    // must be identical.
    JSContext originalContext = element.getJSContext();
    JSContext candidateContext = candidate.getJSContext();
    return originalContext == JSContext.UNKNOWN && candidateContext == JSContext.STATIC ||
           originalContext == JSContext.STATIC && candidateContext == JSContext.UNKNOWN ||
           element.getJSContext() == candidateContext;
  }

  /**
   * Types count as equal when their serialized text is identical, e.g. string against string; no
   * structural comparison is done.
   */
  private static boolean areTypeTextEqual(@NotNull JSType type, @NotNull JSType candidateType) {
    String typeText = type.getTypeText(JSType.TypeTextFormat.SERIALIZED);
    String candidateText = candidateType.getTypeText(JSType.TypeTextFormat.SERIALIZED);
    return typeText.equals(candidateText);
  }

  /**
   * Null and evaluable types are skipped, so comparisons involving them are treated as matching.
   */
  @Contract("null -> true")
  private static boolean skipType(@Nullable JSType candidateType) {
    return candidateType == null || candidateType instanceof JSEvaluableTypeBase;
  }

  /**
   * Extends lists must match exactly. Member names, excluding constructor, are compared next. Two
   * TypeScript classes need equal name sets and equal implements lists. A TypeScript class against
   * a JavaScript one needs the TypeScript names to include all JavaScript names. Two
   * non-TypeScript classes are accepted even when their names differ.
   */
  private static boolean areJSClassesSimilar(@NotNull JSClass<?> originalClass, @NotNull JSClass<?> candidateClass) {
    if (!areReferenceListsEqual(originalClass.getExtendsList(), candidateClass.getExtendsList())) {
      return false;
    }

    List<JSElement> originalMembers = ContainerUtil.newArrayList(originalClass.getMembers());
    List<JSElement> candidateMembers = ContainerUtil.newArrayList(candidateClass.getMembers());

    Set<String> originalNames = getMethodNames(originalMembers);
    Set<String> candidateNames = getMethodNames(candidateMembers);

    boolean isTypeScriptOnly = (originalClass instanceof TypeScriptClass) && (candidateClass instanceof TypeScriptClass);
    if (!originalNames.equals(candidateNames)) {
      if (isTypeScriptOnly) {
        return false;
      }
      if ((originalClass instanceof TypeScriptClass) &&
          !areTypeScriptAndJSClassMembersSimilar(originalClass, candidateClass, originalNames, candidateNames)) {
        return false;
      }
      if ((candidateClass instanceof TypeScriptClass) &&
          !areTypeScriptAndJSClassMembersSimilar(candidateClass, originalClass, candidateNames, originalNames)) {
        return false;
      }
    }

    // tests implements list
    if (!isTypeScriptOnly) {
      return true;
    }
    return areReferenceListsEqual(originalClass.getImplementsList(), candidateClass.getImplementsList());
  }

  private static boolean areTypeScriptAndJSClassMembersSimilar(@NotNull JSClass tsClass,
                                                               @NotNull JSClass jsClass,
                                                               @NotNull Set<String> tsMembers,
                                                               @NotNull Set<String> jsMembers) {
    // The result comes from the name sets alone: TypeScript {a, b} against JavaScript {a} passes,
    // while JavaScript {a, c} fails.
    return tsMembers.containsAll(jsMembers);
  }

  private static boolean areReferenceListsEqual(@Nullable JSReferenceList list, @Nullable JSReferenceList candidateExtendsList) {
    // Both lists null gives true, exactly one null gives false, and two present lists need the
    // same reference texts in the same order.
    if (!((list == null || candidateExtendsList == null) && list != candidateExtendsList)) {
      if (list != null) {
        String[] texts = list.getReferenceTexts();
        String[] candidatesTexts = candidateExtendsList.getReferenceTexts();
        return Arrays.equals(texts, candidatesTexts);
      }
      return true;
    }
    return false;
  }

  @NotNull
  private static Set<String> getMethodNames(@NotNull List<JSElement> candidateMembers) {
    // Collects the names of every named member, fields included, dropping unnamed members and the
    // name constructor.
    return candidateMembers.stream()
      .map(el -> el instanceof PsiNamedElement ? ((PsiNamedElement)el).getName() : null)
      .filter(el -> el != null && !"constructor".equals(el))
      .collect(Collectors.toSet());
  }


  private static boolean areFieldsSimilar(@NotNull JSField original, @NotNull JSField candidate) {
    // Fields match only when both have a containing class and those classes are similar; then
    // their types must have equal text unless either type is skipped.
    JSClass originalClass = JSUtils.getMemberContainingClass(original);
    JSClass candidateClass = JSUtils.getMemberContainingClass(candidate);
    if (originalClass != null && candidateClass != null && areJSClassesSimilar(originalClass, candidateClass)) {
      JSType type = original.getType();
      JSType candidateType = candidate.getType();
      if (skipType(type) || skipType(candidateType)) {
        return true;
      }
      return areTypeTextEqual(type, candidateType);
    }
    return false;
  }
}
