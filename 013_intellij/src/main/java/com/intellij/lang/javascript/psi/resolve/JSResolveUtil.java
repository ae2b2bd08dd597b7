package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of name and type resolution.
 */
public final class JSResolveUtil {
  /** The provider of the predefined JavaScript library files, whose files the resolve scopes add to the project. */
  public static final com.intellij.lang.javascript.index.JSIndexedRootProvider JS_INDEXED_ROOT_PROVIDER =
    new com.intellij.lang.javascript.index.JSIndexedRootProvider();

  /**
   * Per module: its scope with dependencies and libraries but without the files of the JavaScript
   * libraries, which the resolve scope providers add back per file through JSLibraryMappings.
   * Recomputed when the project roots change.
   */
  public static final com.intellij.openapi.util.UserDataCache<com.intellij.psi.util.CachedValue<GlobalSearchScope>, com.intellij.openapi.module.Module, Object>
    ourScopeCache = new com.intellij.openapi.util.UserDataCache<>("js.module.scope.without.js.libraries") {
    @Override
    protected com.intellij.psi.util.CachedValue<GlobalSearchScope> compute(com.intellij.openapi.module.Module module, Object param) {
      com.intellij.openapi.project.Project project = module.getProject();
      return com.intellij.psi.util.CachedValuesManager.getManager(project).createCachedValue(() -> {
        java.util.Set<VirtualFile> jsLibraryFiles = new java.util.HashSet<>();
        for (com.intellij.webcore.libraries.ScriptingLibraryModel library :
          com.intellij.lang.javascript.library.JSLibraryManager.getInstance(project).getAllLibraries()) {
          jsLibraryFiles.addAll(library.getSourceFiles());
        }
        GlobalSearchScope scope = GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module, true);
        if (!jsLibraryFiles.isEmpty()) {
          scope = scope.intersectWith(GlobalSearchScope.notScope(
            com.intellij.webcore.libraries.ScriptingLibraryUtil.getFilesAndDirectoriesScope(project, jsLibraryFiles)));
        }
        return com.intellij.psi.util.CachedValueProvider.Result.create(scope, com.intellij.openapi.roots.ProjectRootManager.getInstance(project));
      }, false);
    }
  };

  private JSResolveUtil() {
  }

  /**
   * The type text with each qualified name cut to its last part ("flash.display.Sprite" gives
   * "Sprite"); names inside the type arguments are cut too where shortenTypeArguments is set.
   */
  public static String getShortTypeName(String typeName, boolean shortenTypeArguments) {
    int argumentsStart = typeName.indexOf('<');
    String head = argumentsStart < 0 ? typeName : typeName.substring(0, argumentsStart);
    String tail = argumentsStart < 0 ? "" : typeName.substring(argumentsStart);
    String qualified = "(?:[\\w$]+\\.)+(?=[\\w$])";
    return head.replaceAll(qualified, "") + (shortenTypeArguments ? tail.replaceAll(qualified, "") : tail);
  }

  /** The type text as written at the context: the short name where the type sits in the context's own package, else as given. */
  public static String getShortenedType(@NotNull String typeText, @NotNull PsiElement context) {
    int argumentsStart = typeText.indexOf('<');
    String head = argumentsStart < 0 ? typeText : typeText.substring(0, argumentsStart);
    int lastDot = head.lastIndexOf('.');
    return lastDot > 0 && head.substring(0, lastDot).equals(getPackageNameFromPlace(context)) ? getShortTypeName(typeText, false) : typeText;
  }

  /** Resolves one reference element. */
  public interface Resolver<T> {
    com.intellij.psi.ResolveResult @NotNull [] doResolve();
  }

  /** The results of resolving {@code element} (of {@code file}) with {@code resolver}. */
  public static <T extends PsiElement> com.intellij.psi.ResolveResult @NotNull [] resolve(@Nullable PsiFile file, @NotNull T element,
                                                                                        @NotNull Resolver<T> resolver) {
    return resolver.doResolve();
  }

  /** Marks a scope's element with the element whose names it belongs to. */
  public static final Key<PsiElement> contextKey = Key.create("js.context.key");

  /** The element a declaration belongs to: its parent, above the var statement for a variable. */
  public static @Nullable PsiElement findParent(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof JSVarStatement) parent = parent.getParent();
    return parent;
  }

  /** The qualifier of a reference: what stands before its dot, or null for an unqualified name. */
  public static @Nullable JSExpression getRealRefExprQualifier(@NotNull JSReferenceExpression expression) {
    return expression.getQualifier();
  }

  /** Whether the reference stands where only a type may: in an extends or implements list. */
  public static boolean isExprInStrictTypeContext(@NotNull JSReferenceExpression expression) {
    return expression.getParent() instanceof JSReferenceList || expression.getParent() instanceof JSReferenceListMember;
  }

  /**
   * Whether the reference stands where a type is read: in an extends or implements list, or as the
   * name (or a qualifier of the name) of a TypeScript type.
   */
  public static boolean isExprInTypeContext(@NotNull JSReferenceExpression expression) {
    if (isExprInStrictTypeContext(expression)) return true;
    return getTopReferenceExpression(expression).getParent() instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
  }

  /** The top of a chain of qualified references that {@code place} starts: a.b.c for a. */
  public static @NotNull PsiElement getTopReferenceExpression(@NotNull PsiElement place) {
    PsiElement element = place;
    while (element.getParent() instanceof JSReferenceExpression &&
           ((JSReferenceExpression)element.getParent()).getQualifier() == element) {
      element = element.getParent();
    }
    return element;
  }

  /** The first element above a chain of references, starting at {@code parent}. */
  public static @Nullable PsiElement getTopReferenceParent(@Nullable PsiElement parent) {
    while (parent instanceof JSReferenceExpression) parent = parent.getParent();
    return parent;
  }

  /** The children of {@code element} whose node is of one of the types (read from the tree here). */
  public static PsiElement @NotNull [] getStubbedChildren(@NotNull PsiElement element, @NotNull com.intellij.psi.tree.TokenSet types) {
    List<PsiElement> result = new java.util.ArrayList<>();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      com.intellij.lang.ASTNode node = child.getNode();
      if (node != null && types.contains(node.getElementType())) result.add(child);
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  /** The statements and declarations directly inside {@code element}, or inside its block. */
  public static JSSourceElement @NotNull [] getSourceElements(@NotNull PsiElement element) {
    List<JSSourceElement> result = new java.util.ArrayList<>();
    for (PsiElement child : element.getChildren()) {
      if (child instanceof JSBlockStatement) {
        for (PsiElement statement : child.getChildren()) {
          if (statement instanceof JSSourceElement) result.add((JSSourceElement)statement);
        }
      }
      else if (child instanceof JSSourceElement) {
        result.add((JSSourceElement)child);
      }
    }
    return result.toArray(new JSSourceElement[0]);
  }

  /** The declarations named {@code name} directly inside {@code scope} (a file or a module), variables of its var statements included. */
  public static @NotNull java.util.Collection<com.intellij.lang.javascript.psi.JSElement> findNamedElementsInScope(@NotNull String name,
                                                                                                                @NotNull com.intellij.lang.javascript.psi.JSElement scope) {
    List<com.intellij.lang.javascript.psi.JSElement> result = new java.util.ArrayList<>();
    for (JSSourceElement element : getSourceElements(scope)) {
      if (element instanceof JSVarStatement) {
        for (com.intellij.lang.javascript.psi.JSVariable variable : ((JSVarStatement)element).getVariables()) {
          if (name.equals(variable.getName())) result.add(variable);
        }
      }
      else if (element instanceof com.intellij.lang.javascript.psi.JSNamedElement &&
               name.equals(((com.intellij.lang.javascript.psi.JSNamedElement)element).getName())) {
        result.add(element);
      }
    }
    return result;
  }

  /** The declaration named {@code name} at the top level of the file of {@code context}, if any. */
  public static @Nullable com.intellij.lang.javascript.psi.JSNamedElement findFileLocalElement(@NotNull String name, @NotNull PsiElement context) {
    PsiFile file = context.getContainingFile();
    if (file == null) return null;
    for (JSSourceElement element : getSourceElements(file)) {
      if (element instanceof JSVarStatement) {
        for (com.intellij.lang.javascript.psi.JSVariable variable : ((JSVarStatement)element).getVariables()) {
          if (name.equals(variable.getName())) return variable;
        }
      }
      else if (element instanceof com.intellij.lang.javascript.psi.JSNamedElement &&
               name.equals(((com.intellij.lang.javascript.psi.JSNamedElement)element).getName())) {
        return (com.intellij.lang.javascript.psi.JSNamedElement)element;
      }
    }
    return null;
  }

  /** Whether every result of resolving {@code expression} is a valid one (no candidate with a problem). */
  public static boolean isResolveStrict(@NotNull JSReferenceExpression expression, com.intellij.psi.ResolveResult @NotNull [] results) {
    for (com.intellij.psi.ResolveResult result : results) {
      if (!result.isValidResult()) return false;
    }
    return true;
  }

  /** Whether every result the reference resolves to is a valid one; a reference with a single target always is. */
  public static boolean isResolveStrict(@NotNull com.intellij.psi.PsiReference reference) {
    if (!(reference instanceof com.intellij.psi.PsiPolyVariantReference)) return true;
    for (com.intellij.psi.ResolveResult result : ((com.intellij.psi.PsiPolyVariantReference)reference).multiResolve(false)) {
      if (!result.isValidResult()) return false;
    }
    return true;
  }

  /** The qualified name of the package statement around {@code place}; empty outside one. */
  /** The class or type declaration named by the qualified name, seen from the scope; null without a scope. */
  public static @Nullable PsiElement findType(@NotNull String qualifiedName, @Nullable PsiElement scope, boolean ecma) {
    return scope == null ? null : JSClassResolver.findClassFromNamespace(qualifiedName, scope);
  }

  /** Whether the class is Object, the root of every class hierarchy. */
  public static boolean isObjectClass(@Nullable JSClass aClass) {
    return aClass != null && "Object".equals(aClass.getQualifiedName());
  }

  public static @NotNull String getPackageNameFromPlace(@Nullable PsiElement place) {
    JSPackageStatement statement = PsiTreeUtil.getParentOfType(place, JSPackageStatement.class, false);
    String name = statement == null ? null : statement.getQualifiedName();
    return name == null ? "" : name;
  }

  /** The package {@code element} is declared in: its qualified name without the last part. */
  public static @NotNull String getPackageName(@NotNull PsiElement element) {
    if (element instanceof JSQualifiedNamedElement) {
      String qName = ((JSQualifiedNamedElement)element).getQualifiedName();
      if (qName != null) {
        int dot = qName.lastIndexOf('.');
        return dot < 0 ? "" : qName.substring(0, dot);
      }
    }
    return getPackageNameFromPlace(element);
  }

  /** The files in the order of their paths, so results do not depend on an index's order. */
  public static @NotNull List<VirtualFile> sortFiles(@NotNull java.util.Collection<? extends VirtualFile> files) {
    List<VirtualFile> result = new java.util.ArrayList<>(files);
    result.sort(java.util.Comparator.comparing(VirtualFile::getPath));
    return result;
  }

  /** Visits the JavaScript files injected into a host; other injected files are skipped. */
  public abstract static class JSInjectedFilesVisitor implements PsiLanguageInjectionHost.InjectedPsiVisitor {
    @Override
    public void visit(@NotNull PsiFile injectedPsi, @NotNull List<? extends PsiLanguageInjectionHost.Shred> places) {
      if (injectedPsi instanceof JSFile) process((JSFile)injectedPsi);
    }

    protected abstract void process(JSFile file);
  }

  /** The declarations of that name in the scope, found through the name index; the collection may be changed. */
  public static @NotNull java.util.Collection<com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement> findElementsByName(
    @NotNull String name, @NotNull com.intellij.openapi.project.Project project, @NotNull GlobalSearchScope scope) {
    return new java.util.ArrayList<>(com.intellij.psi.stubs.StubIndex.getElements(
      com.intellij.lang.javascript.psi.stubs.JSNameIndex.KEY, name, project, scope, com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement.class));
  }

  /** The scope in which JavaScript symbols of the project are looked up: everything the project sees. */
  public static @NotNull GlobalSearchScope getJavaScriptSymbolsResolveScope(@NotNull com.intellij.openapi.project.Project project) {
    return GlobalSearchScope.allScope(project);
  }

  /** The scope in which names used at {@code element} are resolved. */
  public static @NotNull GlobalSearchScope getResolveScope(@NotNull PsiElement element) {
    return element.getResolveScope();
  }

  /** The class that {@code element} is, or stands in. */
  public static @Nullable JSClass getClassOfContext(@Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JSClass.class, false);
  }

  /** The evaluated type of the expression, or null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getExpressionJSType(@Nullable JSExpression expression) {
    return expression == null ? null : getElementJSType(expression, false);
  }

  /** The evaluated type of the expression in the file, {@code JSType.NO_TYPE} when none is known. */
  public static @NotNull com.intellij.lang.javascript.psi.JSType getExpressionJSType(@Nullable JSExpression expression, @Nullable PsiFile file) {
    com.intellij.lang.javascript.psi.JSType type = getExpressionJSType(expression);
    return type != null ? type : com.intellij.lang.javascript.psi.JSType.NO_TYPE;
  }

  /** Whether a value of the type named {@code actualType} may go where {@code expectedType} is expected; false when either is unknown. */
  public static boolean isAssignableType(@Nullable String expectedType, @Nullable String actualType, @NotNull PsiFile file) {
    if (expectedType == null || actualType == null) return false;
    com.intellij.lang.javascript.psi.types.JSTypeSource source = com.intellij.lang.javascript.psi.types.JSTypeSourceFactory.createTypeSource(file, true);
    return expectedType.equals(actualType) || isAssignableJSType(com.intellij.lang.javascript.psi.JSTypeUtils.createType(expectedType, source),
                                                                 com.intellij.lang.javascript.psi.JSTypeUtils.createType(actualType, source));
  }

  /** The element a resolve result stands for; the built index hands out the elements themselves, so it is the element. */
  public static @Nullable PsiElement unwrapProxy(@Nullable PsiElement element) {
    return element;
  }

  /**
   * The members of the classes below the element's class (its own class member, not one inside a function) that
   * override it: those of the same name; none for an element outside a class.
   */
  public static @NotNull com.intellij.util.Query<com.intellij.lang.javascript.psi.JSPsiElementBase> doFindOverridenFunctionStatic(
    @NotNull com.intellij.lang.javascript.psi.JSPsiElementBase element) {
    JSClass clazz = PsiTreeUtil.getParentOfType(element, JSClass.class, true, com.intellij.lang.javascript.psi.JSFunction.class);
    String name = element.getName();
    return consumer -> clazz == null || name == null ||
                       com.intellij.lang.javascript.search.JSClassSearch.searchClassInheritors(clazz, true).forEach(inheritor -> {
      com.intellij.lang.javascript.psi.JSPsiElementBase member = element instanceof com.intellij.lang.javascript.psi.JSFunction function
                                                                ? inheritor.findFunctionByNameAndKind(name, function.getKind())
                                                                : inheritor.findFieldByName(name);
      return member == null || consumer.process(member);
    });
  }

  /** The evaluated type of the element, or null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getElementJSType(@Nullable PsiElement element) {
    return getElementJSType(element, false);
  }

  /** The evaluated type of the element for the given place of evaluation, or null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getElementJSType(@Nullable PsiElement element,
                                                                                  @org.jetbrains.annotations.NotNull JSEvaluateContext.JSEvaluationPlace place) {
    return getElementJSType(element, false);
  }

  /** The evaluated type of the element with the decorators that guards inferred (null, undefined, not-null) kept; null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getElementJSTypeWithInferredDecorators(@Nullable PsiElement element) {
    if (element == null) return null;
    final com.intellij.lang.javascript.psi.JSTypeEvaluationResult result = JSTypeEvaluator.getElementType(element, false);
    return result == null ? null : result.getType();
  }

  /** The evaluated type of the element without the decorators that guards inferred, contextual (from where it is used) when asked; null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getElementJSType(@Nullable PsiElement element, boolean isContextual) {
    if (element == null) return null;
    final com.intellij.lang.javascript.psi.JSTypeEvaluationResult result = JSTypeEvaluator.getElementType(element, isContextual);
    return result == null ? null : com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations.removeInferredDecorators(result.getType());
  }

  /** Whether every result is a declaration that TypeScript merges with others of its name: a module, an interface, a function or a class. */
  public static boolean isTypeScriptDeclarationMerging(com.intellij.psi.ResolveResult @org.jetbrains.annotations.NotNull [] resolveResults) {
    for (com.intellij.psi.ResolveResult result : resolveResults) {
      com.intellij.psi.PsiElement element = result.getElement();
      if (!(element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptModule ||
            element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface ||
            element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction ||
            element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptClass)) {
        return false;
      }
    }
    return true;
  }

  /** The type a set accessor takes: the type of its first parameter, or null. */
  public static @org.jetbrains.annotations.Nullable com.intellij.lang.javascript.psi.JSType getTypeFromSetAccessor(@org.jetbrains.annotations.NotNull com.intellij.lang.javascript.psi.JSFunction function) {
    com.intellij.lang.javascript.psi.JSParameter[] parameters = function.getParameterVariables();
    return parameters.length > 0 ? parameters[0].getJSType() : null;
  }

  /** The same for a function item that is not a declared function: the type of its first parameter item. */
  public static @org.jetbrains.annotations.Nullable com.intellij.lang.javascript.psi.JSType getTypeFromSetAccessor(@org.jetbrains.annotations.NotNull com.intellij.lang.javascript.psi.JSFunctionItem function) {
    if (function instanceof com.intellij.lang.javascript.psi.JSFunction) return getTypeFromSetAccessor((com.intellij.lang.javascript.psi.JSFunction)function);
    com.intellij.lang.javascript.psi.JSParameterItem[] parameters = function.getParameters();
    return parameters.length > 0 ? parameters[0].getType() : null;
  }

  /** Whether {@code elementType} may be given where {@code type} is expected; anything may go where no type is known. */
  public static boolean isAssignableJSType(@Nullable com.intellij.lang.javascript.psi.JSType type,
                                           @Nullable com.intellij.lang.javascript.psi.JSType elementType) {
    return isAssignableJSType(type, elementType, null);
  }

  public static boolean isAssignableJSType(@Nullable com.intellij.lang.javascript.psi.JSType type,
                                           @Nullable com.intellij.lang.javascript.psi.JSType elementType,
                                           @Nullable com.intellij.util.ProcessingContext processingContext) {
    return type == null || type.isDirectlyAssignableType(elementType, processingContext);
  }

  /** Whether the element is a constructor: a function of the constructor kind. */
  public static boolean isConstructorFunction(@Nullable PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSFunction && ((com.intellij.lang.javascript.psi.JSFunction)element).isConstructor();
  }

  /** The namespace an attribute list puts its declaration in, or null when it names none. */
  public static @Nullable String getNamespaceValue(@Nullable com.intellij.lang.javascript.psi.ecmal4.JSAttributeList attributeList) {
    return attributeList == null ? null : attributeList.getNamespace_2();
  }

  /** Whether the element is declared outside the package statement of a file that has one: seen only in its own file. */
  public static boolean isFileLocalSymbol(@NotNull PsiElement element) {
    if (PsiTreeUtil.getParentOfType(element, JSPackageStatement.class, false) != null) return false;
    PsiFile file = element.getContainingFile();
    return file != null && PsiTreeUtil.getChildOfType(file, JSPackageStatement.class) != null;
  }

  /** The elements a CommonJS file hands out when its exports are set to another value (module.exports = ...); empty otherwise. */
  public static @NotNull java.util.Collection<? extends PsiElement> getExportedElements(@NotNull JSFile file) {
    com.intellij.lang.javascript.psi.JSType alias = file.getExportsInnerAlias();
    PsiElement source = alias == null ? null : alias.getSource().getSourceElement();
    return source == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(source);
  }

  /** The text of the type the expression evaluates to, or null when none is known. */
  public static @Nullable String getQualifiedExpressionType(@Nullable JSExpression expression, @Nullable PsiFile file) {
    com.intellij.lang.javascript.psi.JSType type = getExpressionJSType(expression);
    return type != null ? type.getResolvedTypeText() : null;
  }

  /** A generic type written Base.<Argument>, as in Vector.<int>: the base type and the type argument. */
  public static final class GenericSignature {
    public final String elementType;
    public final String genericType;

    public GenericSignature(@NotNull String elementType, @NotNull String genericType) {
      this.elementType = elementType;
      this.genericType = genericType;
    }
  }

  /** The base type and the type argument of a type text written Base.<Argument>; null for any other text. */
  public static @Nullable GenericSignature extractGenericSignature(@Nullable String typeText) {
    int start = typeText != null ? typeText.indexOf(".<") : -1;
    if (start <= 0 || !typeText.endsWith(">")) return null;
    return new GenericSignature(typeText.substring(0, start), typeText.substring(start + 2, typeText.length() - 1));
  }

  /** The scope in which the element can be used. */
  public static @NotNull com.intellij.psi.search.SearchScope findUseScope(@NotNull PsiElement element) {
    return com.intellij.lang.javascript.psi.impl.JSUseScopeProvider.findUseScope(element);
  }

  /** The one element a CommonJS file hands out through module.exports, when it is a named element; null otherwise. */
  public static @Nullable com.intellij.lang.javascript.psi.JSPsiElementBase getExportedElement(@NotNull JSFile file) {
    java.util.Collection<? extends PsiElement> elements = getExportedElements(file);
    PsiElement element = elements.size() == 1 ? elements.iterator().next() : null;
    return element instanceof com.intellij.lang.javascript.psi.JSPsiElementBase ? (com.intellij.lang.javascript.psi.JSPsiElementBase)element : null;
  }

  /** Whether the file is one of the predefined library files that come with the IDE. */
  public static boolean isFromPredefinedFile(@Nullable PsiFile file) {
    com.intellij.openapi.vfs.VirtualFile vFile = file != null ? file.getVirtualFile() : null;
    return vFile != null && com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(vFile);
  }

  /** The qualified name a search through the element's type hierarchy starts from: the element's own qualified name. */
  public static @Nullable String getQNameToStartHierarchySearch(@NotNull com.intellij.lang.javascript.psi.JSPsiElementBase element) {
    return element.getQualifiedName();
  }

  /** The qualified name of a declaration, as it declares it. */
  public static @Nullable String evalQualifiedName(@NotNull JSQualifiedNamedElement element) {
    return element.getQualifiedName();
  }

  /** For a file injected into XML, the class its XML context stands for; null when there is none (no XML-backed class is built here). */
  public static @Nullable PsiElement getClassReferenceForXmlFromContext(@NotNull PsiElement element) {
    return null;
  }

  /** Whether the element is strict JavaScript code: a "use strict" directive opens its file or a function that holds it. */
  public static boolean isEcmaScript5(@NotNull PsiElement element) {
    if (!com.intellij.lang.javascript.DialectDetector.isJavaScriptFamily(element)) return false;
    for (PsiElement e = element; e != null; e = e.getParent()) {
      if (e instanceof PsiFile) return JSTreeUtil.hasUseStrictPragma(e.getNode());
      JSBlockStatement body = e instanceof JSFunction ? ((JSFunction)e).getBlock() : null;
      if (body != null && JSTreeUtil.hasUseStrictPragma(body.getNode())) return true;
    }
    return false;
  }

  /** Whether the class only carries a reference list written outside JavaScript (in markup), not a class of a JavaScript file. */
  public static boolean isArtificialClassUsedForReferenceList(@NotNull JSClass jsClass) {
    return !(jsClass.getContainingFile() instanceof JSFile);
  }

  /** Whether the reference sits in an attribute list (metadata), where names are written as plain text. */
  public static boolean isInsideArtificialAttrList(@NotNull JSReferenceExpression expression) {
    return PsiTreeUtil.getParentOfType(expression, com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.class) != null;
  }

  /** Whether the element may be seen from the package: a package-local element only from its own package. */
  public static boolean isAccessibleFromPackage(@NotNull PsiElement element, @Nullable String packageName) {
    if (!(element instanceof com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)) return true;
    com.intellij.lang.javascript.psi.ecmal4.JSAttributeList list = ((com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)element).getAttributeList();
    if (list == null || list.getAccessType() != com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType.PACKAGE_LOCAL) return true;
    return getPackageName(element).equals(packageName == null ? "" : packageName);
  }

  /** As isAccessibleFromPackage for the place's package; an element of the place's own file is always seen. */
  public static boolean isAccessibleFromCurrentPackage(@NotNull PsiElement element, @Nullable String packageName, @Nullable PsiElement place) {
    if (place != null && place.getContainingFile() == element.getContainingFile()) return true;
    return isAccessibleFromPackage(element, packageName);
  }

  /** As isAccessibleFromCurrentPackage, seen from the package the place (a class) is declared in. */
  public static boolean isAccessibleFromCurrentActionScriptPackage(@Nullable PsiElement element, @Nullable PsiElement place) {
    if (element == null) return false;
    return isAccessibleFromCurrentPackage(element, place == null ? null : getPackageName(place), place);
  }

  /** The qualified name of the package statement around the element, or null. */
  public static @Nullable String findPackageStatementQualifier(@NotNull PsiElement element) {
    JSPackageStatement statement = PsiTreeUtil.getParentOfType(element, JSPackageStatement.class);
    return statement != null ? statement.getQualifiedName() : null;
  }

  /** For an element of an MXML file, the package of the file's place; null elsewhere. */
  public static @Nullable String findPackageForMxml(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return com.intellij.lang.javascript.JavaScriptSupportLoader.isFlexMxmFile(file) ? getPackageNameFromPlace(element) : null;
  }

  /** The class an MXML tag stands for; null (no XML-backed class is built here). */
  public static @Nullable PsiElement getClassFromTagNameInMxml(@NotNull com.intellij.psi.xml.XmlTag tag) {
    return null;
  }

  /** The qualifier of the reference as the imported result leaves it: the reference's own qualifier. */
  public static @Nullable JSExpression getRealRefExprQualifierFromResult(@NotNull JSReferenceExpression expression,
                                                                       @Nullable JSImportedElementResolveResult result) {
    return getRealRefExprQualifier(expression);
  }

  /**
   * The namespace a qualifier names: a dotted reference's names, the instance side of the class around this or super;
   * the unnamed namespace otherwise.
   */
  public static @NotNull com.intellij.lang.javascript.psi.JSSymbolNamespace buildNamespaceForQualifier(@Nullable JSExpression qualifier) {
    if (qualifier instanceof JSReferenceExpression) {
      com.intellij.lang.javascript.psi.JSSymbolNamespace namespace = com.intellij.lang.javascript.index.JSSymbolUtil
        .createNamespaceFromReferenceExpression((JSReferenceExpression)qualifier, com.intellij.lang.javascript.psi.types.JSContext.UNKNOWN, false);
      if (namespace != null) return namespace;
    }
    if (qualifier instanceof com.intellij.lang.javascript.psi.JSThisExpression || qualifier instanceof com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression) {
      JSClass clazz = getClassOfContext(qualifier);
      String name = clazz != null ? clazz.getQualifiedName() : null;
      if (name != null) {
        return new com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl(com.intellij.lang.javascript.psi.JSQualifiedNameImpl.fromQualifiedName(name),
                                                                           com.intellij.lang.javascript.psi.types.JSContext.INSTANCE, true, false);
      }
    }
    return new com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl(null, com.intellij.lang.javascript.psi.types.JSContext.UNKNOWN, false, false);
  }

  /** Whether the element is the name of the element around it, as the name of a declaration is. */
  public static boolean isSelfReference(@NotNull PsiElement element) {
    return isSelfReference(element.getParent(), element);
  }

  /** The class an XML file stands for; null, no XML-backed classes are built here. */
  public static @Nullable JSClass getXmlBackedClass(@NotNull JSFile file) {
    return null;
  }

  /** Whether the reference is the name of the declaration it stands in. */
  public static boolean isSelfReference(@Nullable PsiElement parent, @NotNull PsiElement reference) {
    return parent instanceof com.intellij.psi.PsiNameIdentifierOwner && ((com.intellij.psi.PsiNameIdentifierOwner)parent).getNameIdentifier() == reference;
  }

  /** Passes the implicit elements that an XML file declares for the reference; no XML-backed elements are built here, so none. */
  public static void tryProcessXmlFileImplicitElements(@NotNull JSReferenceExpression expression, @NotNull com.intellij.psi.scope.PsiScopeProcessor processor) {
  }

  /** For a file injected into a host, passes the elements of the host's other injections; none are walked here. */
  public static void tryProcessAllElementsInInjectedContext(@Nullable PsiFile file,
                                                            @NotNull com.intellij.util.Processor<? super com.intellij.lang.javascript.psi.JSPsiElementBase> processor) {
  }

  /** A resolve processor for building a file's structure: it walks the local declarations. */
  public abstract static class StructureResolveProcessor extends ResolveProcessor {
    protected StructureResolveProcessor(String name) {
      super(name);
    }

    /** The processing options of such a walk; they keep the default answers. */
    public static class StructureProcessingOptions extends ProcessingOptions {
    }
  }

  /** Passes the declarations of each scope from the element up to its file, each asked with the child it was entered from. */
  public static boolean treeWalkUp(@NotNull com.intellij.psi.scope.PsiScopeProcessor processor, @Nullable PsiElement element,
                                   @Nullable PsiElement lastParent, @Nullable PsiElement place) {
    PsiElement current = element;
    PsiElement previous = lastParent;
    while (current != null) {
      if (!current.processDeclarations(processor, com.intellij.psi.ResolveState.initial(), previous, place)) return false;
      if (current instanceof PsiFile) break;
      previous = current;
      current = current.getContext();
    }
    return true;
  }

  /** Like the walk above, but the walk stops after the terminating scope (when not null) has given its declarations. */
  public static boolean treeWalkUp(@NotNull com.intellij.psi.scope.PsiScopeProcessor processor, @Nullable PsiElement element,
                                   @Nullable PsiElement lastParent, @Nullable PsiElement place, @Nullable PsiElement terminatingScope) {
    PsiElement current = element;
    PsiElement previous = lastParent;
    while (current != null) {
      if (!current.processDeclarations(processor, com.intellij.psi.ResolveState.initial(), previous, place)) return false;
      if (current instanceof PsiFile || current == terminatingScope) break;
      previous = current;
      current = current.getContext();
    }
    return true;
  }

  /**
   * Passes the declarations of the element's scope to the processor; false when it stopped. With no last parent the element is
   * asked as from inside it, with the processor's hierarchy off for that call (the callers climb to the supers themselves).
   */
  public static boolean processDeclarationsInScope(@NotNull PsiElement element,
                                                   @NotNull com.intellij.psi.scope.PsiScopeProcessor processor,
                                                   @NotNull com.intellij.psi.ResolveState state,
                                                   @Nullable PsiElement lastParent,
                                                   @NotNull PsiElement place) {
    if (lastParent != null || !(processor instanceof ResolveProcessor)) {
      return element.processDeclarations(processor, state, lastParent == null ? element : lastParent, place);
    }
    ResolveProcessor resolveProcessor = (ResolveProcessor)processor;
    boolean savedHierarchy = resolveProcessor.isToProcessHierarchy();
    resolveProcessor.setToProcessHierarchy(false);
    try {
      return element.processDeclarations(processor, state, element, place);
    }
    finally {
      resolveProcessor.setToProcessHierarchy(savedHierarchy);
    }
  }

  /** The function that gives {@code this} at the place its meaning: the nearest enclosing function that is not an arrow function. */
  private static @Nullable com.intellij.lang.javascript.psi.JSFunction getThisOwnerFunction(@NotNull PsiElement place) {
    PsiElement element = place.getContext();
    while (element != null && !(element instanceof PsiFile) && !(element instanceof JSClass)) {
      if (element instanceof com.intellij.lang.javascript.psi.JSFunction && !((com.intellij.lang.javascript.psi.JSFunction)element).isArrowFunction()) {
        return (com.intellij.lang.javascript.psi.JSFunction)element;
      }
      element = element.getContext();
    }
    return null;
  }

  /** Whether the function that owns {@code this} at the place declares an explicit {@code this} parameter (its first parameter). */
  public static boolean ownerHasExplicitThisParameter(@NotNull PsiElement place) {
    com.intellij.lang.javascript.psi.JSFunction owner = getThisOwnerFunction(place);
    if (owner == null) return false;
    com.intellij.lang.javascript.psi.JSParameterItem[] parameters = owner.getParameters();
    return parameters.length > 0 && "this".equals(parameters[0].getName());
  }

  /** Whether the place lies in a static member of a class (arrow functions pass through to their owner). */
  public static boolean calculateStaticFromContext(@NotNull PsiElement place) {
    PsiElement element = place;
    while (element != null && !(element instanceof PsiFile) && !(element instanceof JSClass)) {
      PsiElement context = element.getContext();
      if (context instanceof JSClass && element instanceof com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner) {
        com.intellij.lang.javascript.psi.ecmal4.JSAttributeList list = ((com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)element).getAttributeList();
        return list != null && list.hasModifier(com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType.STATIC);
      }
      element = context;
    }
    return false;
  }

  /** Whether the reference is itself the declaration it resolves to: the resolved element, or the definition expression holding it. */
  public static boolean isSameReference(@NotNull JSReferenceExpression expression, @NotNull PsiElement resolved) {
    return resolved == expression ||
           resolved instanceof com.intellij.lang.javascript.psi.JSDefinitionExpression &&
           ((com.intellij.lang.javascript.psi.JSDefinitionExpression)resolved).getExpression() == expression;
  }

  /** The first parameter of a set accessor: the one that takes the value; null when there is none. */
  public static @Nullable com.intellij.lang.javascript.psi.JSParameter getParameterFromSetAccessor(@NotNull com.intellij.lang.javascript.psi.JSFunction function) {
    com.intellij.lang.javascript.psi.JSParameter[] parameters = function.getParameterVariables();
    return parameters.length > 0 ? parameters[0] : null;
  }

  /**
   * Gives the processor the parameter that takes the argument in the function the call's callee
   * resolves to: the one at the argument's position, or a rest parameter for the arguments past it.
   */
  public static void processParametersForUsedArgument(@NotNull JSExpression argument,
                                                      @NotNull com.intellij.lang.javascript.psi.JSArgumentList argumentList,
                                                      @NotNull com.intellij.util.Processor<? super com.intellij.lang.javascript.psi.JSParameterItem> processor) {
    int index = java.util.Arrays.asList(argumentList.getArguments()).indexOf(argument);
    PsiElement call = argumentList.getParent();
    if (index < 0 || !(call instanceof com.intellij.lang.javascript.psi.JSCallLikeExpression)) return;
    JSExpression callee = ((com.intellij.lang.javascript.psi.JSCallLikeExpression)call).getMethodExpression();
    PsiElement function = callee instanceof JSReferenceExpression ? ((JSReferenceExpression)callee).resolve() : null;
    if (!(function instanceof com.intellij.lang.javascript.psi.JSFunctionItem)) return;
    com.intellij.lang.javascript.psi.JSParameterItem[] parameters = ((com.intellij.lang.javascript.psi.JSFunctionItem)function).getParameters();
    com.intellij.lang.javascript.psi.JSParameterItem last = parameters.length > 0 ? parameters[parameters.length - 1] : null;
    com.intellij.lang.javascript.psi.JSParameterItem parameter = index < parameters.length ? parameters[index] : last != null && last.isRest() ? last : null;
    if (parameter != null) processor.process(parameter);
  }

  /**
   * Gives the processor the class (when includeStart is set) and every class and interface it extends or implements,
   * directly or not, each once; stops and returns false as soon as the processor does.
   */
  public static boolean processHierarchy(@NotNull JSClass start, @NotNull com.intellij.util.Processor<? super JSClass> processor,
                                         boolean includeStart) {
    java.util.Set<JSClass> visited = new java.util.HashSet<>();
    java.util.Deque<JSClass> queue = new java.util.ArrayDeque<>();
    visited.add(start);
    if (includeStart) queue.add(start);
    else java.util.Collections.addAll(queue, start.getSupers());
    while (!queue.isEmpty()) {
      JSClass aClass = queue.poll();
      if (aClass != start && !visited.add(aClass)) continue;
      if (!processor.process(aClass)) return false;
      for (JSClass superClass : aClass.getSupers()) {
        if (!visited.contains(superClass)) queue.add(superClass);
      }
    }
    return true;
  }

  /** The elements a reference resolves to: every result of a poly-variant one, else its single target. */
  public static @NotNull java.util.Collection<PsiElement> getResolvedElements(@NotNull com.intellij.psi.PsiReference reference) {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    if (reference instanceof com.intellij.psi.PsiPolyVariantReference) {
      for (com.intellij.psi.ResolveResult resolveResult : ((com.intellij.psi.PsiPolyVariantReference)reference).multiResolve(false)) {
        PsiElement element = resolveResult.getElement();
        if (element != null) result.add(element);
      }
    }
    else {
      PsiElement element = reference.resolve();
      if (element != null) result.add(element);
    }
    return result;
  }
}
