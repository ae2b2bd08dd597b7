/*
 * Resolves JSX tags to the React components they name, and builds the type of the JSX namespace
 * used to type JSX elements. resolveComponent caches, per tag, the result of getComponentNoCache,
 * which follows the tag's reference through imports, component calls and require variables to
 * collect declarations and flag weak or failed resolution. getJsxChildInstance qualifies a
 * namespace type from createJsxSourceType, which tries its sources in a fixed order and keeps the
 * first that isResolvedType accepts, falling back to the predefined JSX library files.
 * Module-level names are looked up through resolveCallExpressionForName, which resolveCall also
 * uses.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.google.common.collect.ImmutableMap;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.config.JSXNamespaceInfo;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.jsx.JSXComponent;
import com.intellij.lang.javascript.frameworks.jsx.JSXImplementation;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.filters.ReactFilterProvider;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSImportType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSTypeWithDeclarations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.imports.JSXNamespaceProvider;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactJSXImplementation implements JSXImplementation {
  /**
   * Maps a dependency found in package.json to the module the JSX type is imported from; both
   * entries map to themselves. ImmutableMap keeps insertion order, so a package depending on both
   * gets "preact".
   */
  private static final Map<String, String> PACKAGE_TO_IMPORT_SOURCE = ImmutableMap.of("preact", "preact",
                                                                                      "solid-js", "solid-js");

  @Override
  public @NotNull JSXComponent resolveComponent(@NotNull XmlTag context) {
    // The cache is keyed on the tag and dropped when the type invalidation dependency changes, so
    // the component is recomputed only after type-relevant edits.
    JSXComponent cachedValue = CachedValuesManager.getCachedValue(context,
                                                                  () -> CachedValueProvider.Result.create(getComponentNoCache(context),
                                                                                                          JSTypeUtils.getTypeInvalidationDependency()));
    return cachedValue;
  }

  @Override
  public @NotNull PsiElement getContext(@NotNull PsiElement localOrImported) {
    // An implicit element whose context is a React component-defining call is replaced by that
    // call's context, or kept as is when the call has none; any other element is returned
    // unchanged.
    if (localOrImported instanceof JSImplicitElementImpl) {
      PsiElement context = localOrImported.getContext();
      if (context instanceof JSCallExpression && JSXHarmonyLanguageDialect.isReactComponent((JSExpression)context)) {
        return ObjectUtils.coalesce(context.getContext(), localOrImported);
      }
    }
    return localOrImported;
  }

  @Override
  public @NotNull Set<VirtualFile> getLibraries() {
    return JSCorePredefinedLibrariesProvider.getJSXPredefinedLibraryFiles();
  }

  @Override
  public @NotNull Collection<PsiElement> resolveCall(@NotNull JSCallExpression result) {
    // The component name comes from the call itself; a null or empty name gives an empty result.
    String componentName = ReactXmlExtension.resolveCallComponentName(result);
    return resolveCallExpressionForName(result, componentName);
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement psiElement) {
    return true;
  }


  @Override
  public @NotNull JSType getJsxChildInstance(@NotNull PsiElement scopeElement, @NotNull String name) {
    // For example, a namespace type with text import('react/jsx-runtime').JSX and name "Element"
    // becomes import('react/jsx-runtime').JSX.Element through withQualifier.
    return withQualifier(createJsxSourceType(scopeElement), name);
  }

  /**
   * Returns the JSX namespace type, trying the import source, the JSX factory import,
   * framework dependencies and the global JSX namespace in turn, then the bundled libraries.
   */
  protected @NotNull JSType createJsxSourceType(@NotNull PsiElement scope) {
    // The config is read once and shared by the import-source and framework steps, so both see the
    // same jsxImportSource setting.
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope.getContainingFile(), true);
    JSType jsxType;
    // An explicit import source wins, then the module the JSX factory is imported from, then a
    // framework dependency, then a global JSX type. A candidate is kept only if it has
    // declarations or members, so an import of a module that cannot be resolved falls through to
    // the next step.
    if (isResolvedType((jsxType = createTypeForImportSource(scope, config)))) {
      return jsxType;
    }
    else if (isResolvedType((jsxType = createTypeForJSXNamespace(scope)))) {
      return jsxType;
    }
    else if (isResolvedType((jsxType = createTypeForFrameworks(scope, config)))) {
      return jsxType;
    }
    else if (isResolvedType((jsxType = JSNamedTypeFactory.createType("JSX", JSTypeSourceFactory.createTypeSource(scope, true), JSTypeContext.STATIC)))) {
      return jsxType;
    }
    return createLibrarySourceType(scope);
  }

  private static @Nullable JSType createTypeForFrameworks(@NotNull PsiElement scope, @Nullable TypeScriptConfig config) {
    // TypeScript files skip framework detection and fall through to the global JSX lookup.
    if (DialectDetector.isTypeScript(scope)) {
      return null;
    }
    Project project = scope.getProject();
    VirtualFile file = PsiUtilCore.getVirtualFile(scope);
    // Runs only when no jsxImportSource is configured, so a configured source that failed to
    // resolve is not replaced by a detected framework.
    if (file != null && (config == null || config.jsxImportSource() == null)) {
      // Walks up the package.json files from the file and stops at the first one naming a mapped
      // dependency; a package.json with neither returns null, so the search goes on upward.
      String packageName = PackageJsonUtil.processUpPackageJsonFilesAndFindFirst(project, file, packageJson -> {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        for (Map.Entry<String, String> entry : PACKAGE_TO_IMPORT_SOURCE.entrySet()) {
          String candidate = entry.getKey();
          if (data.isDependencyOfAnyType(candidate)) {
            return entry.getValue();
          }
        }
        return null;
      });
      if (packageName != null) {
        // The name is quoted as it would appear in a from clause, giving for example
        // import("preact").JSX.
        return buildImportTypeForSource("\"" + packageName + "\"", scope);
      }
    }
    return null;
  }

  private static @Nullable JSType createTypeForImportSource(@NotNull PsiElement scope, @Nullable TypeScriptConfig config) {
    PsiFile file = scope.getContainingFile();
    String source = file instanceof JSFile ? ((JSFile)file).getPragmaFlags().get("@jsxImportSource") : null;
    if (source == null && config != null) {
      source = config.jsxImportSource();
    }
    if (source == null) {
      return null;
    }
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scope, true);
    // For example, source "preact" with jsx set to "react-jsxdev" gives
    // import('preact/jsx-dev-runtime').JSX.
    return new JSImportType("import('" + getJSXRuntimeImport(source, config) + "').JSX", typeSource, JSTypeContext.STATIC);
  }

  public static @NotNull Collection<PsiElement> resolveCallExpressionForName(@NotNull JSCallExpression result, String componentName) {
    if (!StringUtil.isEmpty(componentName)) {
      PsiElement module = ES6PsiUtil.findExternalModule(result);
      if (module != null) {
        // Only the first local match in the module is returned, wrapped in a list of at most one
        // element.
        PsiElement componentCandidate = JSStubBasedPsiTreeUtil.resolveLocally(componentName, module);
        if (componentCandidate != null) {
          return ContainerUtil.createMaybeSingletonList(componentCandidate);
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  private @NotNull ReactComponent getComponentNoCache(@NotNull XmlTag context) {
    PsiReference reference = context.getReference();
    Collection<JSElement> components = new SmartList<>();
    boolean isWeakResolve = false;
    boolean isResolvedComponent = true;
    JSElement firstComponent = null;
    if (reference != null) {
      PsiElement resolve = reference.resolve();
      // The reference target is expanded through imports into the candidate elements checked
      // below.
      Collection<PsiElement> elements = ReactXmlExtension.getElementsByImport(resolve, false);
      for (PsiElement item : elements) {
        // A call marks the result weak and is replaced by the first element its component name
        // resolves to; if nothing resolves, the item becomes null and the later checks skip it.
        if (item instanceof JSCallExpression) {
          isWeakResolve = true;
          item = ContainerUtil.getFirstItem(resolveCall((JSCallExpression)item));
        }
        // A variable initialized by require() leaves the component unresolved and weak, though it
        // is still collected below if it is a named element.
        if (isRequireCall(item)) {
          isResolvedComponent = false;
          isWeakResolve = true;
        }
        if (item instanceof JSQualifiedNamedElement || item instanceof JSImplicitElement) {
          // The first accepted candidate supplies the name; every accepted candidate is kept in
          // encounter order.
          firstComponent = firstComponent == null ? (JSElement)item : firstComponent;
          components.add((JSElement)item);
        }
      }
    }
    String name;
    // Without a named component the tag's own name is used and the result is marked weak and
    // unresolved; for example, an unresolved <Foo> gets the namespace "Foo.props".
    if (firstComponent != null && ((JSPsiElementBase)firstComponent).getName() != null) {
      name = ((JSPsiElementBase)firstComponent).getName();
    } else {
      name = context.getName();
      isResolvedComponent = false;
      isWeakResolve = true;
    }
    String namespace = name + ".props";
    return new ReactComponent(context, components, namespace, isWeakResolve, isResolvedComponent);
  }

  private static @Nullable JSType createTypeForJSXNamespace(@NotNull PsiElement scope) {
    JSXNamespaceInfo info = JSXNamespaceProvider.getDefaultNamespace(scope);
    String namespace = info.jsxFactory;
    String fragment = info.fragmentFactory;
    PsiElement element = null;
    if (namespace != null) {
      // Only the leading qualifier of the factory expression is resolved in scope; the fragment
      // factory is tried only when the JSX factory resolves to nothing.
      element = JSStubBasedPsiTreeUtil.resolveLocally(TypeScriptUtil.extractQualifierForJsxFactory(namespace), scope);
    }
    if (element == null && fragment != null) {
      element = JSStubBasedPsiTreeUtil.resolveLocally(TypeScriptUtil.extractQualifierForJsxFactory(fragment), scope);
    }
    // Only an import specifier leads to a module; a local definition or no result returns null so
    // the next source is tried.
    if (!(element instanceof ES6ImportExportDeclarationPart)) {
      return null;
    }
    ES6ImportExportDeclaration declaration = ((ES6ImportExportDeclarationPart)element).getDeclaration();
    if (declaration == null) {
      return null;
    }
    ES6FromClause clause = declaration.getFromClause();
    if (clause == null) {
      return null;
    }
    // The from clause's reference text keeps its quotes, so an import from "react" gives
    // import("react").JSX.
    return buildImportTypeForSource(clause.getReferenceText(), scope);
  }

  private static @Nullable JSImportType buildImportTypeForSource(@Nullable String text, @NotNull PsiElement scope) {
    if (text == null) {
      return null;
    }
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scope, true);
    return new JSImportType("import(" + text + ").JSX", typeSource, JSTypeContext.STATIC);
  }

  private static String getJSXRuntimeImport(@NotNull String source, @Nullable TypeScriptConfig config) {
    // Only the exact value "react-jsxdev" selects the dev runtime; unquoting lets both quoted and
    // bare sources work, so "react" becomes react/jsx-runtime.
    boolean isDev = config != null && Objects.equals(config.jsx(), "react-jsxdev");
    return StringUtil.unquoteString(source) + "/" + (isDev ? "jsx-dev-runtime" : "jsx-runtime");
  }

  private static boolean isRequireCall(@Nullable PsiElement item) {
    if (!(item instanceof JSVariable)) {
      return false;
    }
    JSExpression initializer = ((JSVariable)item).getInitializerOrStub();
    return initializer instanceof JSCallExpression && ((JSCallExpression)initializer).isRequireCall();
  }

  private @NotNull JSType createLibrarySourceType(@NotNull PsiElement scopeElement) {
    Project project = scopeElement.getProject();
    // The search for "JSX" is limited to the predefined JSX library files, so project declarations
    // cannot shadow it here.
    List<PsiElement> psiElements = new ArrayList<>(JSClassResolver.getInstance()
                                                     .findElementsByQName("JSX", GlobalSearchScope.filesScope(project, getLibraries()),
                                                                          project));
    for (PsiElement element : psiElements) {
      // The first TypeScript module or namespace found wins, and its file becomes the type source
      // so the name resolves against the library.
      if (element instanceof TypeScriptModule) {
        return JSNamedTypeFactory.createType("JSX", JSTypeSourceFactory.createTypeSource(element.getContainingFile(), true),
                                        JSTypeContext.STATIC);
      }
    }
    // With no library namespace, an empty record type is returned, so member lookups on it find
    // nothing.
    return new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(scopeElement, true), Collections.emptyList());
  }

  public static @NotNull JSType withQualifier(@NotNull JSType qualifier, @NotNull String referenceName) {
    // Import types and plain named types are extended by text, switching from STATIC to INSTANCE
    // context for the named member; any other type is wrapped in a qualified reference to the
    // member on the qualifier.
    if (qualifier instanceof JSImportType) {
      return new JSImportType(((JSImportType)qualifier).getSimpleText() + "." + referenceName,
                              qualifier.getSource(), JSTypeContext.INSTANCE);
    }
    else if (qualifier instanceof JSTypeImpl) {
      return JSNamedTypeFactory.createType(qualifier.getTypeText() + "." + referenceName,
                                      qualifier.getSource(), JSTypeContext.INSTANCE);
    }
    return new JSQualifiedReferenceType(referenceName, qualifier, qualifier.getSource());
  }

  /**
   * Null counts as unresolved; a type that carries declarations is resolved only if it has at
   * least one, and any other type only if its record form has members.
   */
  private static boolean isResolvedType(@Nullable JSType type) {
    if (type == null) {
      return false;
    }
    if (type instanceof JSTypeWithDeclarations) {
      Collection<PsiElement> declarations = ((JSTypeWithDeclarations)type).getDeclarations();
      return !declarations.isEmpty();
    }
    JSRecordType recordType = type.asRecordType();
    return recordType.hasMembers();
  }
}
