/*
 * Adds JSX and React handling on top of the HTML XML support: it resolves JSX tag names to
 * component declarations, decides whether a PSI element counts as a React component, and chooses
 * how attribute values are inserted and quoted. Tag resolution gathers candidates through
 * JSXResolveUtil and filters them with isPossibleReactComponent in
 * resolveComponentNameForCandidates. When there are no candidates at all, and only outside
 * TypeScript, it falls back to an index search. Component detection has a strict test
 * (isReactComponent) and a looser one (isPossibleReactComponent) that adds type checks. Attribute
 * presentation reads the JSX code style setting, and the type-based mode picks braces unless the
 * attribute type is a string.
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
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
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
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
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
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as an XmlTagNameProvider but contributes no tag name variants; its static helpers are the
 * shared entry points for React tag resolution and component detection.
 */
public class ReactXmlExtension
  extends HtmlXmlExtension
  implements XmlTagNameProvider {

  /**
   * Shared stateless presentation that wraps an inserted attribute value in curly braces and
   * suppresses the automatic completion popup.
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
   * Shared stateless presentation with no delimiters at all, so the attribute is inserted bare;
   * the completion popup is suppressed here too.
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

  /**
   * Resolves a dotted tag by taking the tag's namespace qualifier, expanding it to declarations
   * and looking up the local name inside them. It returns empty when there is no qualifier or the
   * qualifier expands to nothing. Candidates that pass the component filter win; otherwise the
   * unfiltered candidates are returned as they are.
   */
  @NotNull
  public static ResolveResult[] resolveQualifiedComponent(@NotNull final XmlTag tag) {
    final JSXNamespaceReference parentRef = getQualifierReference(tag);
    if (parentRef == null) {
      return ResolveResult.EMPTY_ARRAY;
    }
    String localName = tag.getLocalName();
    Collection<PsiElement> elements = JSXResolveUtil.expandReferenceElements(tag, parentRef);
    if (elements.isEmpty()) {
      return ResolveResult.EMPTY_ARRAY;
    }
    Collection<PsiElement> candidates = JSXResolveUtil.resolveNestedName(tag, localName, elements, parentRef);
    ResolveResult[] components = resolveComponentNameForCandidates(tag, candidates);
    if (components.length > 0) {
      return components;
    }
    // When nothing matched, the global index lookup uses the full tag name rather than the local
    // name, so the qualifier stays part of the searched name.
    Collection<? extends PsiElement> result = candidates.isEmpty()
                                              ? ContainerUtil.createMaybeSingletonList(resolveGlobalComponentElements(tag, tag.getName()))
                                              : candidates;
    return JSResolveResult.toResolveResults(result);
  }

  /**
   * Only the last reference of the tag is inspected. The result is null when the tag has no
   * references or when the last one is not a namespace reference.
   */
  @Nullable
  public static JSXNamespaceReference getQualifierReference(@NotNull XmlTag tag) {
    PsiReference[] references = tag.getReferences();
    if (references.length == 0) return null;
    PsiReference lastRef = references[references.length - 1];
    if (!(lastRef instanceof JSXNamespaceReference)) return null;
    return (JSXNamespaceReference)lastRef;
  }

  /**
   * In TypeScript, names that fail isComponentName are handed to TypeScriptReactTagUtil as plain
   * tags; in JavaScript such names resolve to nothing. Component names go through local candidate
   * lookup and filtering, with the same fallbacks as in resolveQualifiedComponent.
   */
  @NotNull
  public static ResolveResult[] resolveTopLevelTagOrComponent(@NotNull XmlTag tag) {
    String tagName = tag.getName();
    boolean isTypeScript = DialectDetector.isTypeScript(tag);
    boolean isComponentName = JSXResolveUtil.isComponentName(tagName);
    if (isTypeScript && !isComponentName) {
      return JSResolveResult.toResolveResults(ContainerUtil.createMaybeSingletonList(TypeScriptReactTagUtil.resolveTag(tag)));
    }
    if (!isComponentName) {
      return ResolveResult.EMPTY_ARRAY;
    }

    Collection<? extends PsiElement> candidates = JSXResolveUtil.resolveTopLevelName(tag, tagName);
    ResolveResult[] resolvedCandidates = resolveComponentNameForCandidates(tag, candidates);
    if (resolvedCandidates.length > 0) {
      return resolvedCandidates;
    }

    // Local candidates that fail the component filter are still returned, so navigation reaches
    // whatever the name refers to. The index is searched only when no local candidate exists.
    Collection<? extends PsiElement> result = candidates.isEmpty() ?
                                              ContainerUtil.createMaybeSingletonList(resolveGlobalComponentElements(tag, tagName)) : candidates;
    return JSResolveResult.toResolveResults(result);
  }

  /**
   * The index fallback is skipped entirely for TypeScript files, so a TypeScript tag without local
   * candidates resolves to nothing.
   */
  @Nullable
  private static PsiElement resolveGlobalComponentElements(@NotNull XmlTag tag, @NotNull String fullTagName) {
    if (DialectDetector.isTypeScript(tag)) {
      return null;
    }

    return resolveComponentForIndexes(tag, fullTagName);
  }

  /**
   * Variables, imported bindings, aliases and TypeScript import statements are returned unchanged.
   * An import specifier is resolved to its first target and kept as the import part of the result,
   * and it is returned itself if the lookup finds nothing. An overload implementation is swapped
   * for the overload signature chosen against a record type built from the tag; this fails over to
   * the implementation when no valid signature is found.
   */
  @NotNull
  private static JSResolveResult getResolveResult(@NotNull PsiElement candidate, @NotNull XmlTag tag) {

    if (candidate instanceof ES6ImportedBinding ||
        candidate instanceof ES6ImportSpecifierAlias ||
        candidate instanceof TypeScriptImportStatement ||
        candidate instanceof JSVariable) {
      return resolveResult(candidate, null);
    }

    if (candidate instanceof ES6ImportSpecifier) {
      ES6ImportSpecifier specifier = (ES6ImportSpecifier)candidate;
      Collection<PsiElement> elements = JSResolveResult.resolveReference(specifier);
      PsiElement resolveResult = ContainerUtil.getFirstItem(elements);
      if (resolveResult != null) {
        return resolveResult(resolveResult, specifier);
      }
      return resolveResult(specifier, null);
    }

    if (candidate instanceof TypeScriptFunction && ((TypeScriptFunction)candidate).isOverloadImplementation()) {
      JSRecordTypeImpl recordType = TypeScriptReactComponentUtil.createRecordTypeFromTag(tag, candidate);
      JSResolveResult signature = TypeScriptSignatureChooser.getOverloadSignatureForImplementation(candidate,
                                                                                                   ContainerUtil.createMaybeSingletonList(
                                                                                                     recordType));
      if (signature.isValidResult()) {
        PsiElement signatureElement = signature.getElement();
        if (signatureElement != null) {
          return resolveResult(signatureElement, null);
        }
      }
    }

    return resolveResult(candidate, null);
  }

  /**
   * Returns null when no scope applies. The first index hit that passes isReactComponent is
   * returned at once. Otherwise the last hit passing isPossibleReactComponent is kept, because the
   * loop overwrites possibleCandidate, and null is returned when nothing qualifies.
   */
  @Nullable
  private static PsiElement resolveComponentForIndexes(@NotNull final XmlTag tag, @NotNull String qualifiedName) {
    GlobalSearchScope scope = getResolveScopeForIndexProcessing(tag, hasQualifiedName(tag));
    if (scope == null) {
      return null;
    }
    Collection<? extends PsiElement>
      results = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(qualifiedName, scope);
    PsiElement possibleCandidate = null;
    for (PsiElement candidate : results) {
      if (isReactComponent(candidate)) return candidate;
      if (isPossibleReactComponent(candidate)) {
        possibleCandidate = candidate;
      }
    }
    return possibleCandidate;
  }

  /**
   * acceptOnlyModules is true when the tag sits in an ES6 external module. In that case an
   * unqualified name gets a null scope, so such names are never searched in the index. The
   * returned scope keeps only JS files, within the tag's resolve scope, whose CommonJS flag equals
   * acceptOnlyModules. A tag inside a module therefore sees only CommonJS module files, and any
   * other tag sees only files that are not CommonJS modules.
   */
  @Nullable
  public static GlobalSearchScope getResolveScopeForIndexProcessing(@NotNull XmlTag tag, boolean hasQName) {
    final boolean acceptOnlyModules = ES6PsiUtil.findExternalModule(tag) != null;
    if (!hasQName && acceptOnlyModules) {
      return null;
    }
    final PsiManager manager = tag.getManager();
    return new DelegatingGlobalSearchScope(JSResolveUtil.getResolveScope(tag)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // Checking the base scope first rejects foreign files before the PSI file lookup; any file
        // that is not a JSFile is excluded.
        if (!super.contains(file)) return false;
        PsiFile psiFile = manager.findFile(file);
        if (!(psiFile instanceof JSFile)) return false;
        return ((JSFile)psiFile).isCommonJSModule() == acceptOnlyModules;
      }
    };
  }

  /**
   * Variables and definition expressions yield their initializer, read from the stub when
   * available. A property yields its function initializer only if that function is also a
   * JSExpression. Every other element, and any missing initializer, gives null.
   */
  @Nullable
  protected static JSExpression getInitializer(@NotNull PsiElement clazz) {
    if (clazz instanceof JSVariable) {
      return ((JSVariable)clazz).getInitializerOrStub();
    }
    else if (clazz instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)clazz).getInitializerOrStub();
    }
    else if (clazz instanceof JSProperty) {
      JSFunction function = ((JSProperty)clazz).tryGetFunctionInitializer();
      return function instanceof JSExpression ? (JSExpression)function : null;
    }
    return null;
  }

  /**
   * Every JS file qualifies. An HTML-language file qualifies only when its configured JS dialect
   * has the JSX option set, and every other file type is rejected.
   */
  @Override
  public boolean isAvailable(PsiFile file) {
    if (file instanceof JSFile) return true;
    final FileType type = file.getFileType();
    if (type instanceof LanguageFileType && HTMLLanguage.INSTANCE.equals(((LanguageFileType)type).getLanguage())) {
      final JSLanguageDialect configuredJSVersion = DialectDetector.getConfiguredJSVersion(file);
      return configuredJSVersion.getOptionHolder().isJSX;
    }
    return false;
  }

  /**
   * Tag names whose parent node is a JSX literal get a React-specific reference; all other tags
   * keep the default HTML reference.
   */
  @Nullable
  @Override
  public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    return nameElement.getTreeParent() instanceof JSXXmlLiteralExpressionImpl ?
              new ReactTagNameReference(nameElement, startTagFlag) : super.createTagNameReference(nameElement, startTagFlag);
  }

  /**
   * Looser than isReactComponent and used as the filter for resolve candidates. TypeScript
   * variables are judged by their declared type, while other variables, definitions and properties
   * are judged by their initializer's type. A class counts when it is not an interface and has an
   * extends list, and type aliases are excluded. A call expression counts when its stored default
   * name is a component name; without a stored name its type decides. Elements of any other kind
   * are accepted.
   */
  public static boolean isPossibleReactComponent(@NotNull PsiElement candidate) {
    if (isReactComponent(candidate)) return true;

    if (candidate instanceof JSVariable ||
        candidate instanceof JSDefinitionExpression ||
        candidate instanceof JSProperty) {
      if (candidate instanceof JSVariable && DialectDetector.isTypeScript(candidate)) {
        return isCompatibleComponentType(((JSVariable)candidate).getJSType());
      }
      JSExpression initializer = getInitializer(candidate);
      JSType type = JSResolveUtil.getExpressionJSType(initializer);
      return isCompatibleComponentType(type);
    }
    else if (candidate instanceof JSClass && !(candidate instanceof TypeScriptTypeAlias)) {
      return !((JSClass)candidate).isInterface() && ((JSClass)candidate).getExtendsList() != null;
    }
    else if (candidate instanceof JSCallExpression) {
      String name = resolveCallComponentName((JSCallExpression)candidate);
      if (name != null) {
        return JSXResolveUtil.isComponentName(name);
      }

      JSType type = JSResolveUtil.getExpressionJSType((JSExpression)candidate);
      return isCompatibleComponentType(type);
    }
    return true;
  }

  /**
   * Rejects primitive types other than string, and record types without a render member;
   * everything else, including a null type, passes. For example, a number type gives false, a
   * string type gives true, and a record with only a foo member gives false.
   */
  protected static boolean isCompatibleComponentType(JSType type) {
    if (type instanceof JSPrimitiveType && !(type instanceof JSStringType)) return false;
    if (type instanceof JSRecordType && !((JSRecordType)type).hasProperty("render")) return false;
    return true;
  }

  /**
   * Checks run in order and the first match decides. A variable or definition passes if it is
   * initialized with a JSX literal or the JSX dialect recognizes its initializer. A TypeScript
   * variable also passes if its type has render or propTypes, or if it is component-named with a
   * function initializer that fits a component signature. Recognized calls, import or export parts
   * and TypeScript import statements pass. A function passes only with a non-null component name,
   * and a class passes through a three-way base-class check. Null and every other element give
   * false.
   */
  public static boolean isReactComponent(@Nullable PsiElement candidate) {
    if (candidate == null) return false;

    if (candidate instanceof JSVariable || candidate instanceof JSDefinitionExpression) {
      JSExpression initializer = getInitializer(candidate);
      if (initializer instanceof JSXmlLiteralExpression) return true;

      if (JSXHarmonyLanguageDialect.isReactComponent(initializer)) return true;

      if (DialectDetector.isTypeScript(candidate) && candidate instanceof JSVariable) {
        JSType type = ((JSVariable)candidate).getJSType();
        JSRecordType recordType = type != null ? type.asRecordType() : null;
        if (recordType != null && (recordType.hasProperty("render") || recordType.hasProperty("propTypes"))) {
          return true;
        }
        if (initializer instanceof JSFunction && JSXResolveUtil.isComponentName(((JSVariable)candidate).getName())) {
          return isFunctionComponentBySignature((JSFunction)initializer);
        }
      }
    }

    if (candidate instanceof JSCallExpression && JSXHarmonyLanguageDialect.isReactComponent((JSCallExpression)candidate)) {
      return true;
    }

    // Imports are accepted without resolving their targets, so an imported name always counts as a
    // component here.
    if (candidate instanceof ES6ImportExportDeclarationPart || candidate instanceof TypeScriptImportStatement) {
      return true;
    }

    if (candidate instanceof JSFunction) {
      JSFunction function = (JSFunction)candidate;
      return function.getName() != null && JSXResolveUtil.isComponentName(function.getName());
    }

    if (candidate instanceof JSClass) {
      final JSClass jsClass = (JSClass)candidate;
      ThreeState acceptable = isAcceptableClassComponent(jsClass);
      // UNSURE means the class has a base, but no direct extends reference names a known component
      // class, so the full hierarchy is walked instead.
      switch (acceptable) {
        case YES: return true;
        case NO: return false;
        case UNSURE: return checkClassHierarchyHasComponent(jsClass);
      }
    }

    return false;
  }

  /**
   * The lookup list is left unchanged.
   */
  @Override
  public void addTagNameVariants(List<LookupElement> elements, @NotNull XmlTag tag, String prefix) {
  }

  /**
   * Same as the two-argument overload with call expressions resolved to the components they name.
   */
  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement element) {
    return getElementsByImport(element, true);
  }

  /**
   * Each meaningful element of the given element is mapped as follows. A call expression, when
   * resolution is requested, is replaced by the component it names; a call naming nothing drops
   * out. An untyped variable whose rightmost initializer is a function is replaced by that
   * function. Any other element passes through, and a null element gives an empty list.
   */
  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement element, boolean resolveCallExpression) {
    if (element == null) return ContainerUtil.emptyList();
    return JSStubBasedPsiTreeUtil.calculateMeaningfulElements(element).stream()
      .flatMap(el -> {
                 if (resolveCallExpression && el instanceof JSCallExpression) {
                     return resolveCallExpression((JSCallExpression)el).stream();
                 }
               if (el instanceof JSVariable) {
                 JSVariable variable = (JSVariable)el;
                 // Typed variables are left alone so their declared type stays the source of
                 // truth.
                 if (variable.getTypeElement() == null) {
                   JSExpression initializer = JSPsiImplUtils.getRightmostInitializer(variable);
                   if (initializer instanceof JSFunction) {
                     el = initializer;
                   }
                 }
               }
                 return Stream.of(el);
               }
      ).collect(Collectors.toList());
  }

  /**
   * Combines the stored default name of the call with a local lookup in the call's module.
   */
  @NotNull
  public static Collection<PsiElement> resolveCallExpression(@NotNull JSCallExpression result) {
    String componentName = resolveCallComponentName(result);
    return resolveCallExpressionForName(result, componentName);
  }

  /**
   * The name is looked up locally in the external module that contains the call. The result has
   * one element only if that element passes isPossibleReactComponent. An empty or null name, a
   * call outside any module, or a failed lookup all give an empty list.
   */
  @NotNull
  public static Collection<PsiElement> resolveCallExpressionForName(@NotNull JSCallExpression result, String componentName) {
    if (!StringUtil.isEmpty(componentName)) {
      PsiElement module = ES6PsiUtil.findExternalModule(result);
      if (module != null) {
        final PsiElement componentCandidate = JSStubBasedPsiTreeUtil.resolveLocally(componentName, module);
        if (componentCandidate != null && isPossibleReactComponent(componentCandidate)) {
          return ContainerUtil.createMaybeSingletonList(componentCandidate);
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Reads the user string stored under "alt.default.name" in the call's indexing data. It returns
   * null when there is no indexing data, no user strings, or no entry for that key.
   */
  @Nullable
  public static String resolveCallComponentName(@NotNull JSCallExpression result) {
    JSElementIndexingData data = result.getIndexingData();
    if (data != null) {
      Map<String, String> strings = data.getUserStrings();
      if (strings != null) return strings.get("alt.default.name");
    }
    return null;
  }

  /**
   * A null tag also counts as non-JSX, since instanceof is false for null.
   */
  public static boolean nonJsxTag(@Nullable XmlTag tag) {
    return !(tag instanceof JSXXmlLiteralExpressionImpl) ;
  }

  /**
   * True when the full tag name differs from its local name, meaning a qualifier is present;
   * resolveComponentForIndexes uses this to decide whether an index scope is allowed.
   */
  public static boolean hasQualifiedName(@NotNull XmlTag tag) {
    String name = tag.getName();
    String localName = tag.getLocalName();
    return !localName.equals(name);
  }

  /**
   * Interfaces and classes without an extends list give NO. Otherwise a direct base from the known
   * component names gives YES, and anything else gives UNSURE for the caller to settle.
   */
  @NotNull
  public static ThreeState isAcceptableClassComponent(@NotNull JSClass jsClass) {
    return jsClass.isInterface() || jsClass.getExtendsList() == null ? ThreeState.NO
                                                                     : getBaseClassIsAcceptable(jsClass);
  }

  /**
   * Only direct extends references are inspected, as written in source text; indirect ancestors
   * are handled by checkClassHierarchyHasComponent.
   */
  private static ThreeState getBaseClassIsAcceptable(JSClass jsClass) {
    for (String text : jsClass.getExtendsList().getReferenceTexts()) {
      int index = text.lastIndexOf(".");
      // The qualifier is stripped only when a dot sits inside the text. For example,
      // "React.Component" has the dot at 5 and length 15, giving "Component". ".Foo" (dot at 0)
      // and "Foo." (nothing after the dot) are kept whole.
      if (index > 0 && text.length() > index + 1) {
        text = text.substring(index + 1);
      }
      if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(text)) {
        return ThreeState.YES;
      }
    }

    return ThreeState.UNSURE;
  }

  /**
   * React element descriptors supply their own namespace descriptor; other tags use the HTML
   * lookup.
   */
  @Override
  @Nullable
  public XmlNSDescriptor getNSDescriptor(XmlTag element, String namespace, boolean strict) {
    final XmlElementDescriptor elementDescriptor = element.getDescriptor();
    if (elementDescriptor instanceof ReactXmlElementDescriptor) {
      return elementDescriptor.getNSDescriptor();
    }
    return super.getNSDescriptor(element, namespace, strict);
  }

  /**
   * A tag is collapsible only if it has a start-tag end and no embedded JS script node follows
   * that end among its siblings. A tag without a start-tag end is never collapsible.
   */
  @Override
  public boolean isCollapsibleTag(XmlTag tag) {
    ASTNode end = XmlChildRole.START_TAG_END_FINDER.findChild(tag.getNode());
    return end != null && TreeUtil.findSibling(end, JSStubElementTypes.XML_JS_SCRIPT) == null;
  }

  /**
   * Only component-named tags can satisfy a required attribute implicitly. For an ordinary
   * attribute, embedded JavaScript content inside the start tag counts, and the scan stops at the
   * first tag end. For "children", body text, a nested tag, an entity reference, or embedded
   * content after the start tag counts. For example, <Foo>hi</Foo> satisfies "children" but not
   * "title".
   */
  @Override
  public boolean isRequiredAttributeImplicitlyPresent(XmlTag tag, String attrName) {
    String tagName = tag.getName();
    if (!JSXResolveUtil.isComponentName(tagName)) {
      return false;
    }
    boolean children = "children".equals(attrName);
    boolean passedAttributes = false;
    for (PsiElement child : tag.getChildren()) {
      // For "children", embedded content counts only after passedAttributes is set, so an embedded
      // expression among the attributes does not count as body content.
      if ((!children || passedAttributes) && child instanceof JSEmbeddedContent) return true;
      IElementType type = child.getNode().getElementType();
      if (children &&
          (child instanceof XmlText || child instanceof XmlTag || type == JSTokenTypes.XML_ENTITY_REF)) {
        return true;
      }
      if (!children && (type == XmlTokenType.XML_EMPTY_ELEMENT_END || type == XmlTokenType.XML_TAG_END)) {
        break;
      }
      // The flag is updated after the checks above, so it takes effect from the child after the
      // start tag's closing token onward.
      passedAttributes |= type == XmlTokenType.XML_TAG_END;
    }
    return false;
  }

  /**
   * "children" is never inserted as an attribute, because isRequiredAttributeImplicitlyPresent
   * treats it as supplied by the tag body.
   */
  @Override
  public boolean shouldBeInserted(XmlAttributeDescriptor descriptor) {
    if ("children".equals(descriptor.getName())) return false;
    return super.shouldBeInserted(descriptor);
  }

  /**
   * Only JSX tags are customized. BRACES and NONE map to the shared presentations, and every other
   * setting, including an unresolved TYPE_BASED, falls back to the default quoting.
   */
  @Override
  @NotNull
  public AttributeValuePresentation getAttributeValuePresentation(@Nullable XmlTag tag,
                                                                  @NotNull String attributeName,
                                                                  @NotNull String defaultAttributeQuote) {
    if (tag instanceof JSXXmlLiteralExpressionImpl) {
      final JSCodeStyleSettings.JSXAttributeValuePresentation attributeValue = getAttributeValue(tag, attributeName);
      if (attributeValue == JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES) {
        return createValueWithBraces();
      }
      else if (attributeValue == JSCodeStyleSettings.JSXAttributeValuePresentation.NONE) {
        return createEmptyValue();
      }
    }
    return super.getAttributeValuePresentation(tag, attributeName, defaultAttributeQuote);
  }

  /**
   * TypeScript types are substituted before the check. Strings and unions of strings give QUOTES,
   * and every other type gives BRACES.
   */
  @NotNull
  private static JSCodeStyleSettings.JSXAttributeValuePresentation getTypeBasedJSXAttributeValuePresentation(@NotNull XmlAttributeDescriptor descriptor) {
    JSType attributeType = getType(descriptor);
    if (attributeType != null && attributeType.getSource().isTypeScript()) {
      attributeType = attributeType.substitute();
    }
    return !JSTypeUtils.isStringOrStringUnion(attributeType, false) ?
           JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES : JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  /**
   * Non-JSX tags always get QUOTES. For JSX tags the code style setting is returned, except that
   * TYPE_BASED is resolved through the attribute's type when the tag has a React attribute
   * descriptor for that name. Otherwise TYPE_BASED is returned unresolved.
   */
  @NotNull
  public static JSCodeStyleSettings.JSXAttributeValuePresentation getAttributeValue(final @NotNull XmlTag tag,
                                                                                  final @NotNull String attributeName) {
    if (tag instanceof JSXXmlLiteralExpressionImpl) {
      final JSCodeStyleSettings.JSXAttributeValuePresentation jsxAttributeValue = JSCodeStyleSettings.getJSXAttributeValue(tag);
      if (jsxAttributeValue == JSCodeStyleSettings.JSXAttributeValuePresentation.TYPE_BASED) {
        final XmlElementDescriptor elementDescriptor = tag.getDescriptor();
        if (elementDescriptor != null) {
          final XmlAttributeDescriptor descriptor = elementDescriptor.getAttributeDescriptor(attributeName, tag);
          if (descriptor instanceof ReactAttributeDescriptor) {
            return getTypeBasedJSXAttributeValuePresentation(descriptor);
          }
        }
      }
      return jsxAttributeValue;
    }
    return JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  @NotNull
  private static XmlExtension.AttributeValuePresentation createValueWithBraces() {
    // Returns the shared instance; nothing is allocated per call.
    return BRACES_PRESENTATION;
  }

  @NotNull
  private static XmlExtension.AttributeValuePresentation createEmptyValue() {
    // Returns the shared instance; nothing is allocated per call.
    return EMPTY_VALUE_PRESENTATION;
  }

  /**
   * Only React attribute descriptors carry a value type; any other descriptor, or null, gives
   * null.
   */
  @Nullable
  public static JSType getType(@Nullable final XmlAttributeDescriptor descriptor) {
    if (!(descriptor instanceof ReactAttributeDescriptor)) return null;
    return ((ReactAttributeDescriptor)descriptor).getValueType();
  }

  /**
   * Type owners give their own type. Implicit elements give a type parsed from a non-empty type
   * string, with the element as the type source. All other cases give null.
   */
  @Nullable
  public static JSType getPropType(@Nullable PsiElement declaration) {
    if (declaration instanceof JSTypeInfoOwner) {
      JSTypeInfoOwner signature = (JSTypeInfoOwner)declaration;
      return signature.getJSType();
    }
    else if (declaration instanceof JSImplicitElement) {
      final String typeString = ((JSImplicitElement)declaration).getTypeString();
      if (!StringUtil.isEmpty(typeString)) {
        return JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(declaration, false));
      }

    }
    return null;
  }

  /**
   * Constructors are rejected, as are functions whose return type is primitive or void. An unknown
   * return type is allowed. Beyond that, only the parameter count matters: at most two. For
   * example, (props) returning JSX passes, and (a, b, c) fails.
   */
  public static boolean isFunctionComponentBySignature(@NotNull JSFunction element) {
    if (element.isConstructor()) return false;

    JSType returnedType = element.getReturnType();
    if (returnedType instanceof JSPrimitiveType || returnedType instanceof JSVoidType) return false;

    JSParameterListElement[] parameters = element.getParameters();
    return parameters.length <= 2;
  }

  /**
   * Candidates failing isPossibleReactComponent are skipped. A TypeScript overload declaration is
   * replaced by its implementation when one exists, and visitedOverloadImplementations ensures
   * each implementation yields only one result. For example, three overload declarations plus
   * their implementation produce one result, whose signature getResolveResult then picks from the
   * tag. A declaration without an implementation is kept and is not deduplicated.
   */
  @NotNull
  private static ResolveResult[] resolveComponentNameForCandidates(@NotNull XmlTag tag, @NotNull Collection<? extends PsiElement> candidates) {
    if (candidates.isEmpty()) return ResolveResult.EMPTY_ARRAY;
    Collection<PsiElement> visitedOverloadImplementations = new HashSet<>();

    List<ResolveResult> elements = new ArrayList<>();
    for(PsiElement localOrImported : candidates) {
      if (!isPossibleReactComponent(localOrImported)) continue;

      if (localOrImported instanceof TypeScriptFunction) {
        if (((TypeScriptFunction)localOrImported).isOverloadDeclaration()) {
          TypeScriptFunction implementation = TypeScriptPsiUtil.getOverloadImplementation((TypeScriptFunction)localOrImported);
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

  /**
   * Wraps the element with an optional import part and no further resolve data.
   */
  @NotNull
  private static JSResolveResult resolveResult(@NotNull PsiElement element, @Nullable ES6ImportExportDeclarationPart es6Import) {
    return new JSResolveResult(element, es6Import, null);
  }

  /**
   * The processor returns false, which stops the walk, on the first class in the hierarchy whose
   * name is a known component name. processClassesInHierarchy then returns false, so the negation
   * yields true. A full walk with no match yields false.
   */
  static boolean checkClassHierarchyHasComponent(@NotNull JSClass jsClass) {
    TypeScriptUtil.JSClassHierarchyProcessor processor = (parentCandidate, typeSubstitutor, fromImplements) -> {
      String parentCandidateName = parentCandidate.getName();
      return !TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(parentCandidateName);
    };
    return !JSClassUtils.processClassesInHierarchy(jsClass, false, processor);
  }
}
