/*
 * Resolves JSX tag names to the declarations of React components and decides which elements count
 * as components. It also shapes editor behaviour for those tags: how attribute values are
 * inserted, which required attributes count as already present, and when a tag can collapse. Tag
 * resolution starts in resolveTopLevelTagOrComponent or resolveQualifiedComponent, which gather
 * candidates through JSXResolveUtil. resolveComponentNameForCandidates then filters them with
 * isPossibleReactComponent, merges TypeScript overloads and maps each one through
 * getResolveResult. When no candidate is found, resolveGlobalComponentElements falls back to an
 * index search limited by getResolveScopeForIndexProcessing. The class keeps no mutable state; its
 * two presentation objects are shared constants.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.references.JSXNamespaceReference;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlChildRole;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.HtmlXmlExtension;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlExtension;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.XmlTagNameProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlExtension extends HtmlXmlExtension implements XmlTagNameProvider {

  public static final String REACT_DEFAULT_MODULE = "react";

  public static final String FRAGMENT_NAME = "Fragment";

  /**
   * Record types without this property are rejected by isCompatibleComponentType, and TypeScript
   * variables whose type has it are accepted by isReactComponent.
   */
  private static final String PROPERTY_RENDER = "render";

  /**
   * Checked only for TypeScript variables in isReactComponent, as an alternative to the render
   * property.
   */
  private static final String PROPERTY_PROPS = "propTypes";

  public static final String GET_DEFAULT_PROPS = "getDefaultProps";

  public static final String DEFAULT_PROPS = "defaultProps";

  /**
   * Treated specially: it is never auto-inserted as an attribute, and a tag body can supply it
   * implicitly.
   */
  public static final String CHILDREN = "children";

  /**
   * Shared instance returned by createValueWithBraces: the inserted attribute value is wrapped in
   * "{" and "}" and no completion popup opens automatically.
   */
  private static final XmlExtension.AttributeValuePresentation BRACES_PRESENTATION = new XmlExtension.AttributeValuePresentation() {
    @NotNull
    @Override
    public String getPrefix() {
      return "{";
    }

    @NotNull
    @Override
    public String getPostfix() {
      return "}";
    }

    @Override
    public boolean showAutoPopup() {
      return false;
    }
  };

  /**
   * Shared instance returned by createEmptyValue when the code style asks for NONE, so the
   * attribute is inserted with no value delimiters at all.
   */
  private static final XmlExtension.AttributeValuePresentation EMPTY_VALUE_PRESENTATION = new XmlExtension.AttributeValuePresentation() {
    @NotNull
    @Override
    public String getPrefix() {
      return "";
    }

    @NotNull
    @Override
    public String getPostfix() {
      return "";
    }

    @Override
    public boolean showAutoPopup() {
      return false;
    }
  };

  @NotNull
  public static ResolveResult[] resolveQualifiedComponent(@NotNull XmlTag tag) {
    // A tag counts as qualified only when its last reference is a namespace reference; otherwise
    // nothing is resolved here.
    JSXNamespaceReference parentRef = getQualifierReference(tag);
    if (parentRef == null) return ResolveResult.EMPTY_ARRAY;

    String localName = tag.getLocalName();
    // The qualifier is first expanded to the elements it may denote, and the local name is then
    // looked up inside those elements.
    Collection<PsiElement> elements = JSXResolveUtil.expandReferenceElements(tag, parentRef);
    if (elements.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    Collection<PsiElement> candidates = JSXResolveUtil.resolveNestedName(tag, localName, elements, parentRef);
    ResolveResult[] components = resolveComponentNameForCandidates(tag, candidates);

    // Filtered components win; otherwise the raw candidates are returned. Only when there are no
    // candidates at all is the global index searched, using the full tag name rather than the
    // local name.
    if (components.length > 0) return components;

    return JSResolveResult.toResolveResults(candidates.isEmpty()
                                            ? ContainerUtil.createMaybeSingletonList(resolveGlobalComponentElements(tag, tag.getName()))
                                            : candidates);
  }

  /**
   * Scans every reference and returns the first namespace reference, unlike getQualifierReference,
   * which looks only at the last one.
   */
  @Nullable
  public static JSXNamespaceReference getFirstQualifierReference(@NotNull XmlTag tag) {
    PsiReference[] references = tag.getReferences();
    if (references.length == 0) return null;

    for (PsiReference reference : references) {
      if (reference instanceof JSXNamespaceReference) {
        return (JSXNamespaceReference)reference;
      }
    }
    return null;
  }

  @Nullable
  public static JSXNamespaceReference getQualifierReference(@NotNull XmlTag tag) {
    PsiReference[] references = tag.getReferences();
    if (references.length == 0) return null;

    // If the last reference is of another kind, the tag is treated as unqualified even when
    // earlier references are namespace references.
    PsiReference lastRef = references[references.length - 1];
    if (!(lastRef instanceof JSXNamespaceReference)) return null;
    return (JSXNamespaceReference)lastRef;
  }

  @NotNull
  public static ResolveResult[] resolveTopLevelTagOrComponent(@NotNull XmlTag tag) {
    String tagName = tag.getName();
    boolean isTypeScript = DialectDetector.isTypeScript(tag);
    boolean isComponentName = isComponentName(tagName);

    // Lowercase names such as "div" resolve through TypeScriptReactTagUtil in TypeScript files; in
    // plain JSX files the next check returns an empty array for them.
    if (isTypeScript && !isComponentName) {
      return JSResolveResult.toResolveResults(ContainerUtil.createMaybeSingletonList(TypeScriptReactTagUtil.resolveTag(tag)));
    }

    if (!isComponentName) {
      return ResolveResult.EMPTY_ARRAY;
    }

    // Component names follow the same order as the qualified path: filtered candidates first, then
    // raw candidates, then the index fallback when nothing was found.
    Collection<? extends PsiElement> candidates = JSXResolveUtil.resolveTopLevelName(tag, tagName);
    ResolveResult[] resolvedCandidates = resolveComponentNameForCandidates(tag, candidates);
    if (resolvedCandidates.length > 0) return resolvedCandidates;

    return JSResolveResult.toResolveResults(candidates.isEmpty() ? ContainerUtil.createMaybeSingletonList(resolveGlobalComponentElements(tag, tagName)) : candidates);
  }

  @Nullable
  private static PsiElement resolveGlobalComponentElements(@NotNull XmlTag tag, @NotNull String fullTagName) {
    // Returning null makes the callers' createMaybeSingletonList produce an empty list, so
    // TypeScript tags never reach the index search.
    if (DialectDetector.isTypeScript(tag)) return null;
    return resolveComponentForIndexes(tag, fullTagName);
  }

  @NotNull
  private static JSResolveResult getResolveResult(@NotNull PsiElement candidate, @NotNull XmlTag tag) {
    // Import bindings, aliases, import statements and variables are reported as they are, without
    // following them to their targets.
    if (candidate instanceof ES6ImportedBinding ||
        candidate instanceof ES6ImportSpecifierAlias ||
        candidate instanceof TypeScriptImportStatement ||
        candidate instanceof JSVariable) {
      return resolveResult(candidate, null);
    }

    if (candidate instanceof ES6ImportSpecifier) {
      ES6ImportSpecifier specifier = (ES6ImportSpecifier)candidate;
      // A specifier is followed to its first target and kept as the import part of the result; if
      // it resolves to nothing, the specifier itself becomes the result.
      Collection<PsiElement> elements = JSResolveResult.resolveReference(specifier);
      PsiElement resolveResult = ContainerUtil.getFirstItem(elements);
      if (resolveResult != null) {
        return resolveResult(resolveResult, specifier);
      } else {
        return resolveResult(specifier, null);
      }
    }

    if (candidate instanceof TypeScriptFunction && ((TypeScriptFunction)candidate).isOverloadImplementation()) {
      // For an overload implementation, a record type is built from the tag so the chooser can
      // pick the overload signature that fits the tag's attributes. If no valid signature element
      // comes back, the implementation itself is returned below.
      JSRecordTypeImpl recordType = TypeScriptReactComponentUtil.createRecordTypeFromTag(tag, candidate);
      JSResolveResult signature = TypeScriptSignatureChooser.getOverloadSignatureForImplementation(
        candidate, ContainerUtil.createMaybeSingletonList(recordType));
      if (signature.isValidResult()) {
        PsiElement signatureElement = signature.getElement();
        if (signatureElement != null) {
          return resolveResult(signatureElement, null);
        }
      }
    }

    return resolveResult(candidate, null);
  }

  @Nullable
  private static PsiElement resolveComponentForIndexes(@NotNull XmlTag tag, @NotNull String qualifiedName) {
    // A null scope, meaning an unqualified name inside an ES6 module, skips the index search
    // entirely.
    GlobalSearchScope scope = getResolveScopeForIndexProcessing(tag, hasQualifiedName(tag));
    if (scope == null) return null;

    Collection<? extends PsiElement> results = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(qualifiedName, scope);

    // A definite component is returned at once. Otherwise the last possible component in iteration
    // order wins, because this variable is overwritten on each match; null means neither kind was
    // found.
    PsiElement possibleCandidate = null;
    for (PsiElement candidate : results) {
      if (isReactComponent(candidate)) {
        return candidate;
      } else if (isPossibleReactComponent(candidate)) {
        possibleCandidate = candidate;
      }
    }
    return possibleCandidate;
  }

  @Nullable
  public static GlobalSearchScope getResolveScopeForIndexProcessing(@NotNull XmlTag tag, boolean hasQName) {
    // unqualified names inside ES6 modules are not looked up in the indexes
    boolean acceptOnlyModules = ES6PsiUtil.findExternalModule(tag) != null;
    if (!hasQName && acceptOnlyModules) return null;

    final PsiManager manager = tag.getManager();
    // Wraps the normal resolve scope and keeps only JS files whose CommonJS flag equals
    // acceptOnlyModules. Inside an ES6 module only CommonJS module files match; outside one only
    // files that are not CommonJS modules match.
    return new DelegatingGlobalSearchScope(JSResolveUtil.getResolveScope(tag)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // The parent scope is checked first, so PSI files are looked up only for files already
        // inside the resolve scope.
        if (!super.contains(file)) return false;
        PsiFile psiFile = manager.findFile(file);
        if (!(psiFile instanceof JSFile)) return false;
        return ((JSFile)psiFile).isCommonJSModule() == acceptOnlyModules;
      }
    };
  }

  @Contract("null -> false")
  public static boolean isComponentName(@Nullable String tagName) {
    if (tagName == null) return false;

    // A dot after the first character marks a qualified name: "a.b" is true, while ".x" has its
    // dot at index 0, falls through and fails the first-character test. The empty string is safe
    // here because indexOf returns -1.
    if (tagName.indexOf(".") > 0) return true;
    if (tagName.isEmpty()) return false;

    // For example, "Foo" and "_foo" are component names, while "div" is not.
    char firstChar = tagName.charAt(0);
    return Character.isUpperCase(firstChar) || firstChar == '_';
  }

  /**
   * Returns the initializer of a variable or definition. For a property it returns only a function
   * initializer that is also an expression, and null for any other element.
   */
  @Nullable
  protected static JSExpression getInitializer(@NotNull PsiElement clazz) {
    if (clazz instanceof JSVariable) {
      return ((JSVariable)clazz).getInitializerOrStub();
    } else if (clazz instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)clazz).getInitializerOrStub();
    }
    else if (clazz instanceof JSProperty) {
      JSFunction function = ((JSProperty)clazz).tryGetFunctionInitializer();
      return function instanceof JSExpression ? (JSExpression)function : null;
    }
    return null;
  }

  /**
   * JS files always qualify. HTML-language files qualify only when their configured JS dialect
   * enables JSX, and every other file type is rejected.
   */
  public boolean isAvailable(PsiFile file) {
    if (file instanceof JSFile) return true;

    FileType type = file.getFileType();

    if (type instanceof LanguageFileType && HTMLLanguage.INSTANCE.equals(((LanguageFileType)type).getLanguage())) {
      JSLanguageDialect dialect = DialectDetector.getConfiguredJSVersion(file);
      return dialect.getOptionHolder().isJSX;
    }
    return false;
  }

  @Nullable
  @Override
  public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    // Only name nodes whose direct parent is a JSX literal get React tag name references; other
    // tags keep the HTML behaviour.
    if (nameElement.getTreeParent() instanceof JSXXmlLiteralExpressionImpl) {
      return new ReactTagNameReference(nameElement, startTagFlag);
    }
    return super.createTagNameReference(nameElement, startTagFlag);
  }

  /**
   * Looser than isReactComponent. TypeScript variables are judged by their declared type, while
   * other variables, definitions and properties are judged by their initializer's type. Classes
   * pass when they are not interfaces and have any extends list. Call expressions are judged by
   * the type of the call.
   */
  public static boolean isPossibleReactComponent(@NotNull PsiElement candidate) {
    if (isReactComponent(candidate)) return true;

    if (candidate instanceof JSVariable || candidate instanceof JSDefinitionExpression || candidate instanceof JSProperty) {
      if (candidate instanceof JSVariable && DialectDetector.isTypeScript(candidate)) {
        JSType jsType = ((JSVariable)candidate).getJSType();
        return isCompatibleComponentType(jsType);
      }
      JSExpression initializer = getInitializer(candidate);
      JSType jsType = JSResolveUtil.getExpressionJSType(initializer);
      return isCompatibleComponentType(jsType);
    } else if (candidate instanceof JSClass && !(candidate instanceof TypeScriptTypeAlias)) {
      return !((JSClass)candidate).isInterface() && ((JSClass)candidate).getExtendsList() != null;
    } else if (candidate instanceof JSCallExpression) {
      JSType jsType = JSResolveUtil.getExpressionJSType((JSExpression)candidate);
      return isCompatibleComponentType(jsType);
    }
    // Any other element kind, such as a function whose name is not a component name, is accepted
    // by default.
    return true;
  }

  /**
   * A null or unknown type passes. Primitive types other than string fail, and a type that is
   * itself a record type must have a render property.
   */
  protected static boolean isCompatibleComponentType(JSType jsType) {
    if (jsType instanceof JSPrimitiveType && !(jsType instanceof JSStringType)) return false;

    if (jsType instanceof JSRecordType && !((JSRecordType)jsType).hasProperty(PROPERTY_RENDER)) return false;

    return true;
  }

  /**
   * Stricter test. Variables and definitions pass when their initializer is a JSX literal or the
   * dialect recognises it as a component. TypeScript variables can also pass through their type or
   * through a function initializer. Call expressions pass when the dialect recognises them, any
   * import part passes, functions pass by name and classes pass by their base.
   */
  public static boolean isReactComponent(@Nullable PsiElement candidate) {
    if (candidate == null) return false;
    if (candidate instanceof JSVariable || candidate instanceof JSDefinitionExpression) {
      JSExpression initializer = getInitializer(candidate);
      if (initializer instanceof JSXmlLiteralExpression) {
        return true;
      }
      if (JSXHarmonyLanguageDialect.isReactComponent(initializer)) {
        return true;
      }

      // This TypeScript branch covers variables only; definition expressions fall through to the
      // checks below.
      if (DialectDetector.isTypeScript(candidate) &&
          (candidate instanceof JSVariable)) {

        final JSType type = ((JSVariable)candidate).getJSType();
        final JSRecordType recordType = type != null ? type.asRecordType() : null;
        if (recordType != null && (recordType.hasProperty(PROPERTY_RENDER) || recordType.hasProperty(PROPERTY_PROPS))) {
          return true;
        }

        // Example: in TypeScript, const Foo = (props) => ... has a component name. It passes if
        // the function is not a constructor, does not return a primitive or void, and takes at
        // most two parameters.
        if (initializer instanceof JSFunction && isComponentName(((JSVariable)candidate).getName())) {
          return isFunctionComponentBySignature((JSFunction)initializer);
        }
      }
    }

    if (candidate instanceof JSCallExpression && JSXHarmonyLanguageDialect.isReactComponent((JSCallExpression)candidate)) {
      return true;
    }

    if (candidate instanceof ES6ImportExportDeclarationPart || candidate instanceof TypeScriptImportStatement) return true;

    if (candidate instanceof JSFunction) {
      JSFunction function = (JSFunction)candidate;
      // Functions are judged by name alone, so an anonymous function is never a component here.
      return function.getName() != null && isComponentName(function.getName());
    }
    if (candidate instanceof JSClass) {
      return isAcceptableClassComponent((JSClass)candidate) == ThreeState.YES;
    }

    return false;
  }

  @Override
  public void addTagNameVariants(List<LookupElement> elements, @NotNull XmlTag tag, String prefix) {
    // don't add tag name variants
  }

  /**
   * Import-like elements give their local binding name, and a specifier gives its declared name.
   * For anything else the name comes from the candidate, or null when the candidate is not a named
   * JS element.
   */
  @Nullable
  static String getEffectiveName(PsiElement element, PsiElement candidate) {
    if (element instanceof ES6ImportedBinding ||
        element instanceof ES6ImportSpecifierAlias ||
        element instanceof TypeScriptImportStatement) {
      // Assumes these three import kinds are named elements; the cast is not checked.
      return ((PsiNamedElement)element).getName();
    } else if (element instanceof ES6ImportSpecifier) {
      return ((ES6ImportSpecifier)element).getDeclaredName();
    } else {
      JSPsiNamedElementBase jsElement = ObjectUtils.tryCast(candidate, JSPsiNamedElementBase.class);
      return jsElement != null ? jsElement.getName() : null;
    }
  }

  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement element) {
    // Call expressions are resolved to their wrapped components by default.
    return getElementsByImport(element, true);
  }

  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement element, boolean resolveCallExpression) {
    if (element == null) return ContainerUtil.emptyList();

    // Each meaningful element is mapped on its own, and the results are collected into a new list.
    return JSStubBasedPsiTreeUtil.calculateMeaningfulElements(element).stream().flatMap((el) -> {
      if (resolveCallExpression && el instanceof JSCallExpression) {
        // A call whose wrapped component cannot be resolved adds nothing, so the call itself
        // disappears from the result.
        return resolveCallExpression((JSCallExpression)el).stream();
      }
      if (el instanceof JSVariable) {
        JSVariable variable = (JSVariable)el;
        // Only variables without a type annotation are replaced by their rightmost function
        // initializer; typed variables and variables with other initializers stay as they are.
        if (variable.getTypeElement() == null) {
          JSExpression initializer = JSPsiImplUtils.getRightmostInitializer(variable);
          if (initializer instanceof JSFunction) {
            el = initializer;
          }
        }
      }
      return Stream.of(el);
    }).collect(Collectors.toList());
  }

  @NotNull
  public static Collection<PsiElement> resolveCallExpression(@NotNull JSCallExpression result) {
    // The component name comes from the call's indexing data, and the lookup is local to the
    // enclosing module.
    String componentName = resolveCallComponentName(result);
    return resolveCallExpressionForName(result, componentName);
  }

  @NotNull
  public static Collection<PsiElement> resolveCallExpressionForName(@NotNull JSCallExpression result, String componentName) {
    // Returns at most one element. A null or empty name, a call outside an ES6 module, no local
    // match, or a match that fails isPossibleReactComponent all give an empty list.
    if (!StringUtil.isEmpty(componentName)) {
      PsiElement module = ES6PsiUtil.findExternalModule(result);
      if (module != null) {
        PsiElement componentCandidate = JSStubBasedPsiTreeUtil.resolveLocally(componentName, module);
        if (componentCandidate != null && isPossibleReactComponent(componentCandidate)) {
          return ContainerUtil.createMaybeSingletonList(componentCandidate);
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  @Nullable
  public static String resolveCallComponentName(@NotNull JSCallExpression result) {
    // Reads the "wrapped.component.name" user string stored at indexing time, and returns null
    // when the call has no indexing data or no user strings.
    JSElementIndexingData data = result.getIndexingData();
    if (data != null) {
      Map<String, String> strings = data.getUserStrings();
      if (strings != null) {
        return strings.get("wrapped.component.name");
      }
    }
    return null;
  }

  public static boolean nonJsxTag(@Nullable XmlTag tag) {
    // Also true for null, since null is not an instance of the JSX tag class.
    return !(tag instanceof JSXXmlLiteralExpressionImpl);
  }

  public static boolean hasQualifiedName(@NotNull XmlTag tag) {
    String name = tag.getName();
    String localName = tag.getLocalName();
    // A tag is qualified when its full name differs from its local name.
    return !localName.equals(name);
  }

  /**
   * Returns only YES or NO. Each text in the extends list must equal a name in
   * REACT_COMPONENT_NAMES or end with "." plus such a name. For a listed name N, both "N" and
   * "React.N" match, but "MyN" does not.
   */
  public static ThreeState isAcceptableClassComponent(@NotNull JSClass jsClass) {
    if (!jsClass.isInterface() && jsClass.getExtendsList() != null) {
      String[] texts = jsClass.getExtendsList().getReferenceTexts();
      for (String text : texts) {
        if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(text)) {
          return ThreeState.YES;
        }
        for (String name : TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES) {
          if (text.endsWith("." + name)) {
            return ThreeState.YES;
          }
        }
      }
    }
    return ThreeState.NO;
  }

  @Nullable
  @Override
  public XmlNSDescriptor getNSDescriptor(XmlTag element, String namespace, boolean strict) {
    XmlElementDescriptor elementDescriptor = element.getDescriptor();
    // Elements with React descriptors supply their own namespace descriptor; everything else uses
    // the HTML behaviour.
    if (elementDescriptor instanceof ReactXmlElementDescriptor) return elementDescriptor.getNSDescriptor();

    return super.getNSDescriptor(element, namespace, strict);
  }

  @Override
  public boolean isCollapsibleTag(XmlTag tag) {
    // Collapsible only when the start tag's end is found and no embedded JS script node follows it
    // among the siblings, so a body with a JS expression keeps the tag open.
    ASTNode end = XmlChildRole.START_TAG_END_FINDER.findChild(tag.getNode());
    return end != null && TreeUtil.findSibling(end, JSStubElementTypes.XML_JS_SCRIPT) == null;
  }

  /**
   * Returns true if a component tag supplies the attribute implicitly,
   * e.g. "children" through the tag body or any attribute through a spread expression.
   */
  @Override
  public boolean isRequiredAttributeImplicitlyPresent(final XmlTag tag, final String attrName) {
    String tagName = tag.getName();
    if (!isComponentName(tagName)) return false;

    // For "children", embedded expressions count only in the tag body, but text, nested tags and
    // entity references count anywhere. For any other attribute, an embedded expression such as a
    // spread inside the start tag counts.
    final boolean children = CHILDREN.equals(attrName);
    boolean passedAttributes = false;
    for (PsiElement child : tag.getChildren()) {
      // Example: <Foo {...p}/> asked for "title" returns true at the spread. Asked for "children",
      // the spread comes before the tag end, so it does not count.
      if ((!children || passedAttributes) && child instanceof JSEmbeddedContent) {
        return true;
      }
      final IElementType type = child.getNode().getElementType();
      if (children && (child instanceof XmlText || child instanceof XmlTag || type == JSTokenTypes.XML_ENTITY_REF)) {
        return true;
      }
      // For ordinary attributes the scan stops at the end of the start tag, so expressions in the
      // body are never mistaken for spreads.
      if (!children && (type == XmlTokenType.XML_EMPTY_ELEMENT_END || type == XmlTokenType.XML_TAG_END)) {
        break;
      }
      // Set once the ">" that closes the start tag is passed. For <Foo>{x}</Foo> and "children",
      // the {x} comes after that point, so the method returns true.
      passedAttributes |= type == XmlTokenType.XML_TAG_END;
    }
    return false;
  }

  @Override
  public boolean shouldBeInserted(XmlAttributeDescriptor descriptor) {
    // Never auto-inserted as an attribute during completion, because the tag body can supply it.
    if (CHILDREN.equals(descriptor.getName())) return false;
    return super.shouldBeInserted(descriptor);
  }

  @NotNull
  @Override
  public XmlExtension.AttributeValuePresentation getAttributeValuePresentation(@Nullable XmlAttributeDescriptor descriptor,
                                                                               @NotNull String defaultAttributeQuote,
                                                                               @NotNull PsiElement context) {
    // A null descriptor and the QUOTES style both fall through to the default quoted presentation.
    if (descriptor != null) {
      JSCodeStyleSettings.JSXAttributeValuePresentation presentation = getAttributeValue(descriptor, context);

      if (presentation == JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES) {
        return createValueWithBraces();
      }
      if (presentation == JSCodeStyleSettings.JSXAttributeValuePresentation.NONE) {
        return createEmptyValue();
      }
    }

    return super.getAttributeValuePresentation(descriptor, defaultAttributeQuote, context);
  }

  @NotNull
  private static JSCodeStyleSettings.JSXAttributeValuePresentation getTypeBasedJSXAttributeValuePresentation(@NotNull XmlAttributeDescriptor descriptor) {
    // The TypeScript attribute type is expanded first so that aliases and unions can be checked as
    // string types. Types that pass the string-or-string-union check get quotes, and all others
    // get braces.
    JSType attributeType = getType(descriptor);

    if (attributeType != null && attributeType.getSource().isTypeScript()) {
      attributeType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(attributeType);
    }

    return !JSTypeUtils.isStringOrStringUnion(attributeType, false) ?
           JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES :
           JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  @NotNull
  public static JSCodeStyleSettings.JSXAttributeValuePresentation getAttributeValue(@Nullable XmlAttributeDescriptor descriptor, @NotNull PsiElement context) {
    // Only React attribute descriptors follow the JSX code-style setting. TYPE_BASED is turned
    // into QUOTES or BRACES from the prop's type, and every other descriptor always gets QUOTES.
    if (descriptor instanceof ReactAttributeDescriptor) {
      JSCodeStyleSettings.JSXAttributeValuePresentation value = JSCodeStyleSettings.getJSXAttributeValue(context);

      return value == JSCodeStyleSettings.JSXAttributeValuePresentation.TYPE_BASED ?
             getTypeBasedJSXAttributeValuePresentation(descriptor) : value;
    }

    return JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  @NotNull
  private static XmlExtension.AttributeValuePresentation createValueWithBraces() {
    return BRACES_PRESENTATION;
  }

  @NotNull
  private static XmlExtension.AttributeValuePresentation createEmptyValue() {
    return EMPTY_VALUE_PRESENTATION;
  }

  @Nullable
  public static JSType getType(@Nullable XmlAttributeDescriptor descriptor) {
    // Non-React descriptors, including null, have no value type here.
    if (!(descriptor instanceof ReactAttributeDescriptor)) return null;

    return ((ReactAttributeDescriptor)descriptor).getValueType();
  }

  @Nullable
  public static JSType getPropType(@Nullable PsiElement declaration) {
    // Declarations that carry type information give their type directly. Implicit elements have
    // their stored type string parsed, and an empty or missing string gives null.
    if (declaration instanceof JSTypeInfoOwner) {
      JSTypeInfoOwner signature = (JSTypeInfoOwner)declaration;
      return signature.getJSType();
    }

    if (declaration instanceof JSImplicitElement) {
      String typeString = ((JSImplicitElement)declaration).getTypeString();
      if (!StringUtil.isEmpty(typeString)) {
        return JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(declaration, false));
      }
    }
    return null;
  }

  public static boolean isFunctionComponentBySignature(@NotNull JSFunction element) {
    // Example: function Foo(props, ref) that returns an element type passes. A constructor, a
    // primitive or void return type, or three or more parameters fails.
    if (element.isConstructor()) return false;

    JSType returnedType = element.getReturnType();
    if (returnedType instanceof JSPrimitiveType || returnedType instanceof JSVoidType) return false;

    JSParameterItem[] parameters = element.getParameters();
    return parameters.length <= 2;
  }

  @NotNull
  private static ResolveResult[] resolveComponentNameForCandidates(@NotNull XmlTag tag, @NotNull Collection<? extends PsiElement> candidates) {
    if (candidates.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    // Holds each overload implementation already reported, so that a function with several
    // overload declarations produces a single result.
    Collection<PsiElement> visitedOverloadImplementations = ContainerUtil.newHashSet();
    ArrayList<ResolveResult> elements = ContainerUtil.newArrayList();

    for (PsiElement localOrImported : candidates) {
      // Candidates that fail the loose component check are dropped before any overload handling.
      if (!isPossibleReactComponent(localOrImported)) continue;

      if (localOrImported instanceof TypeScriptFunction) {
        if (((TypeScriptFunction)localOrImported).isOverloadDeclaration()) {
          // An overload declaration is replaced by its implementation when one exists. Example:
          // three declarations plus one implementation yield one result, and getResolveResult
          // later picks the signature that fits the tag.
          TypeScriptFunction implementation = TypeScriptPsiUtil.getOverloadImplementation(((TypeScriptFunction)localOrImported));
          localOrImported = implementation == null ? localOrImported : implementation;
          if (implementation != null && !visitedOverloadImplementations.add(implementation)) continue;
        } else if (((TypeScriptFunction)localOrImported).isOverloadImplementation()) {
          if (!visitedOverloadImplementations.add(localOrImported)) continue;
        }
      }
      elements.add(getResolveResult(localOrImported, tag));
    }
    return elements.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @NotNull
  private static JSResolveResult resolveResult(@NotNull PsiElement element, @Nullable ES6ImportExportDeclarationPart es6Import) {
    // Wraps the element with an optional import part; the third argument is always null here.
    return new JSResolveResult(element, es6Import, null);
  }
}
