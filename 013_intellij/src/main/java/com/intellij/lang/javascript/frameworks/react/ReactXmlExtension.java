/*
 * Teaches the XML/HTML support layer to treat tags inside JSX literals as React components. Tag
 * names in JSX get a ReactTagNameReference, which resolves through the shared ResolveCache with
 * RESOLVER and so reaches resolveTagOrComponent. That method tries, in order: intrinsic TypeScript
 * tags, local declarations and the elements their imports lead to, then TypeScript class
 * components or indexed composite components. The isReactComponent / isPossibleReactComponent
 * family classifies the candidates met on that path. The remaining overrides adjust editing of
 * component tags: when a required attribute counts as given, which attributes are auto-inserted,
 * and whether inserted values get quotes, braces or nothing.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.HtmlXmlExtension;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.XmlTagNameProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also acts as a tag name provider, but addTagNameVariants adds nothing, so it contributes no
 * completion names of its own.
 */
public class ReactXmlExtension extends HtmlXmlExtension implements XmlTagNameProvider {
  public static final String REACT_DEFAULT_MODULE = "react";
  public static final String FRAGMENT_NAME = "Fragment";

  /**
   * Used only through ResolveCache.resolveWithCaching, so each reference resolves once until the
   * cache drops it. The assert holds because ReactTagNameReference.resolve only gets here after
   * nonJsxTag returned false, and nonJsxTag returns true for a null tag.
   */
  private static final ResolveCache.AbstractResolver<ReactTagNameReference, PsiElement> RESOLVER = (reference, incompleteCode) -> {
    XmlTag tag = reference.getTagElement();
    assert tag != null;
    PsiElement element = resolveTagOrComponent(tag);
    if (element != null) {
      return element;
    }
    return null;
  };

  /**
   * Component properties resolve
   */
  private static final String PROPERTY_RENDER = "render";
  /**
   * With PROPERTY_RENDER, the second member that marks a typed TypeScript variable as a component
   * in isReactComponent.
   */
  private static final String PROPERTY_PROPS = "propTypes";
  /**
   * This and DEFAULT_PROPS form qualified names such as "Foo.defaultProps", whose properties count
   * as already-supplied attributes in isRequiredAttributeImplicitlyPresent.
   */
  public static final String GET_DEFAULT_PROPS = "getDefaultProps";
  public static final String DEFAULT_PROPS = "defaultProps";
  /**
   * Attribute name that stands for the tag body: it is never auto-inserted, and it counts as
   * present when the tag has body content.
   */
  public static final String CHILDREN = "children";

  /**
   * Returns the first match in a fixed order, so an earlier stage hides later ones. For example, a
   * local binding named Button wins over an indexed class named Button. Returns null when nothing
   * matches, and the caller then falls back to HTML resolution.
   */
  @Nullable
  private static PsiElement resolveTagOrComponent(XmlTag tag) {
    String tagName = tag.getName();
    final boolean isTypeScript = DialectDetector.isTypeScript(tag);
    // Lowercase tags in TypeScript are intrinsic elements, so they are resolved by
    // TypeScriptReactTagUtil and never searched among local declarations.
    if (isTypeScript && !isComponentName(tagName)) {
      return TypeScriptReactTagUtil.resolveTag(tag);
    }

    final Ref<PsiElement> result = Ref.create();
    final Set<VirtualFile> predefinedLibraryFiles = JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles();
    // Walks the declarations visible from the tag. Returning true from execute keeps the walk
    // going and returning false stops it.
    JSReferenceExpressionImpl.doProcessLocalDeclarations(tag, null, new ResolveProcessor(tagName, tag) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        PsiFile containingFile = element.getContainingFile();
        VirtualFile virtualFile = containingFile.getVirtualFile();

        // Reaching a declaration from a predefined JS library file ends the whole walk, leaving
        // result empty, so the later stages decide.
        if (predefinedLibraryFiles.contains(virtualFile)) return false;

        // Declarations under another name are skipped, but the walk continues.
        if (!StringUtil.equals(getLocalName(element), tagName)) return true;

        // One declaration may lead to several targets (for example, all targets of an import).
        // Only the first possible component is kept because of setIfNull.
        for (PsiElement localOrImported : getElementsByImport(element)) {
          if (isPossibleReactComponent(localOrImported)) {
            result.setIfNull(getElementForResolve(element, localOrImported, tag));
          }
        }
        // Keeps walking only while nothing has been found.
        return result.isNull();
      }
    }, false, false, null);

    if (!result.isNull()) {
      return result.get();
    }

    if (isTypeScript) {
      for (JSClass jsClass : TypeScriptReactComponentUtil.resolveComponent(tag)) {
        PsiElement container = ES6PsiUtil.getExportScope(jsClass);
        // Classes whose export scope is a module are skipped, so only a class found outside a
        // module is returned.
        if (TypeScriptPsiUtil.isModule(container, false)) continue;

        return jsClass;
      }
    }
    else {
      PsiFile file = tag.getContainingFile();
      // In a CommonJS module the index lookup is not tried, and the tag stays unresolved here.
      if (file instanceof JSFile && ((JSFile)file).isCommonJSModule()) return null;
      PsiElement clazz = resolveClassComponent(tag, tagName);
      if (clazz != null) return clazz;
    }

    return null;
  }

  /**
   * Chooses what the reference points at. Imported bindings, import aliases, TypeScript import
   * statements and variables resolve to the local declaration itself. An import specifier resolves
   * to its first target, or to localOrImported if it has none. An overloaded TypeScript function
   * resolves to the overload picked for the tag's attributes. Everything else resolves to the
   * element reached through getElementsByImport.
   */
  private static PsiElement getElementForResolve(PsiElement element, PsiElement localOrImported, XmlTag tag) {
    if (!(element instanceof ES6ImportedBinding) &&
        !(element instanceof ES6ImportSpecifierAlias) &&
        !(element instanceof TypeScriptImportStatement) &&
        !(element instanceof JSVariable)) {
      if (element instanceof ES6ImportSpecifier) {
        ResolveResult[] results = ((ES6ImportSpecifier)element).multiResolve(false);
        ResolveResult resolveResult = ArrayUtil.getFirstElement(results);
        return resolveResult == null ? localOrImported : resolveResult.getElement();
      }
      else if (element instanceof TypeScriptFunction &&
               ((TypeScriptFunction)element).hasOverloadDeclarations()) {

        // The tag's attributes become a record type that acts as the single call argument, so the
        // overload matching those props is chosen. If no valid signature comes back, the code
        // falls through to localOrImported.
        JSRecordTypeImpl recordType = TypeScriptReactComponentUtil.createRecordTypeFromTag(tag, element);
        JSResolveResult signature = TypeScriptSignatureChooser
          .getOverloadSignatureForImplementation(element, ContainerUtil.createMaybeSingletonList(recordType), NullableLazyValue.createValue(() -> null),
                                                 null, false);
        if (signature.isValidResult()) {
          PsiElement signatureElement = signature.getElement();
          if (signatureElement != null) {
            return signatureElement;
          }
        }
      }

      return localOrImported;
    }

    return element;
  }

  /**
   * Splits the tag name as a qualified name. For "UI.Button", the index is searched for "Button"
   * and the match must have namespace "UI". Only implicit elements typed "ReactCompositeComponent"
   * are accepted, and the scan stops at the first hit. Lowercase names skip the scan and yield
   * null.
   */
  @Nullable
  private static PsiElement resolveClassComponent(XmlTag tag, @Nullable String tagName) {
    JSQualifiedName fqn = JSQualifiedNameImpl.fromQualifiedName(tagName);
    final Ref<JSPsiElementBase> result = Ref.create();
    if (isComponentName(tagName)) {
      JSClassIndex.processElements(fqn.getName(), tag.getProject(), JSResolveUtil.getResolveScope(tag), clazz -> {
        if (clazz instanceof JSImplicitElement) {
          JSImplicitElement implicit = (JSImplicitElement)clazz;
          if ("ReactCompositeComponent".equals(implicit.getTypeString()) && Comparing.equal(fqn.getParent(), implicit.getNamespace())) {
            result.set(clazz);
          }
        }
        return result.isNull();
      });
    }
    return result.get();
  }

  /**
   * Component start with capitalize letter
   */
  @Contract("null -> false")
  public static boolean isComponentName(@Nullable String tagName) {
    return StringUtil.isCapitalized(tagName);
  }

  /**
   * Gives the expression a component declaration is built from. For a property, only a function
   * initializer that is also an expression qualifies. Other element kinds, or a missing
   * initializer, give null.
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

  @Override
  public boolean isAvailable(final PsiFile file) {
    // Every JS file qualifies. HTML-language files qualify only when their configured JS dialect
    // has JSX enabled.
    if (file instanceof JSFile) return true;
    FileType type = file.getFileType();
    if (type instanceof LanguageFileType && HTMLLanguage.INSTANCE.equals(((LanguageFileType)type).getLanguage())) {
      JSLanguageDialect configuredJSVersion = DialectDetector.getConfiguredJSVersion(file);
      return configuredJSVersion.getOptionHolder().isJSX;
    }
    return false;
  }

  @Override
  @Nullable
  public TagNameReference createTagNameReference(final ASTNode nameElement, final boolean startTagFlag) {
    // Only name nodes whose parent is a JSX literal get React resolution; other tags keep the
    // default HTML reference.
    return nameElement.getTreeParent() instanceof JSXmlLiteralExpressionImpl
           ? new ReactTagNameReference(nameElement, startTagFlag)
           : super.createTagNameReference(nameElement, startTagFlag);
  }

  static class ReactTagNameReference extends TagNameReference {
    public ReactTagNameReference(ASTNode nameElement, boolean startTagFlag) {
      super(nameElement, startTagFlag);
    }

    /**
     * Non-JSX tags, and tags in the ECMA_4 dialect, use plain HTML resolution. Otherwise the
     * cached component result is used, and when no component is found the HTML result is returned
     * instead.
     */
    @Override
    public PsiElement resolve() {
      XmlTag tag = getTagElement();
      if (nonJsxTag(tag)) {
        return super.resolve();
      }
      PsiElement element = ResolveCache.getInstance(tag.getProject()).resolveWithCaching(this, RESOLVER, false, false);
      if (element instanceof ES6ImportedBinding) {
        PsiElement topLevelContainer = ES6PsiUtil.getExportScope(element);
        PsiElement currentContainer = ES6PsiUtil.getExportScope(tag);
        if (topLevelContainer != null && topLevelContainer.isEquivalentTo(currentContainer)) return element;
      }
      return element != null ? element : super.resolve();
    }

    @Override
    @Nullable
    public XmlTag getTagElement() {
      return super.getTagElement();
    }
  }

  /**
   * Looser than isReactComponent: it only rules out candidates whose type cannot be a component.
   * For instance, `const X = 5` (number) is rejected, while `const X = "div"` (string) or an
   * untyped value is kept. Kinds not handled below are accepted.
   */
  public static boolean isPossibleReactComponent(@NotNull PsiElement candidate) {
    if (isReactComponent(candidate)) return true;
    if (candidate instanceof JSVariable ||
        candidate instanceof JSDefinitionExpression ||
        candidate instanceof JSProperty) {
      // TypeScript variables are judged by their declared type rather than by the type of their
      // initializer.
      if (candidate instanceof JSVariable &&
          DialectDetector.isTypeScript(candidate)) {
        return isCompatibleComponentType(((JSVariable)candidate).getType());
      }

      final JSExpression initializer = getInitializer(candidate);
      final JSType type = JSResolveUtil.getExpressionJSType(initializer);
      return isCompatibleComponentType(type);
    }
    if (candidate instanceof JSClass && !(candidate instanceof TypeScriptTypeAlias)) {
      // Any non-interface class that extends something passes here; the stricter test of what it
      // extends lives in isAcceptableClassComponent.
      return !((JSClass)candidate).isInterface() && ((JSClass)candidate).getExtendsList() != null;
    }
    if (candidate instanceof JSCallExpression) {
      JSType type = JSResolveUtil.getExpressionJSType((JSExpression)candidate);
      return isCompatibleComponentType(type);
    }
    return true;
  }

  /**
   * Rejects non-string primitives, and record types without a render member. A null type, or any
   * other type, passes.
   */
  protected static boolean isCompatibleComponentType(final JSType type) {
    if (type instanceof JSPrimitiveType && !(type instanceof JSStringType)) return false;
    if (type instanceof JSRecordType && !((JSRecordType)type).hasProperty(PROPERTY_RENDER)) return false;
    return true;
  }

  /**
   * Stricter test used first by isPossibleReactComponent. It accepts: variables or definitions
   * initialised with JSX or a recognised component call; typed TypeScript variables having render
   * or propTypes; capitalised TypeScript variables holding an acceptable function; recognised
   * component calls; any import; capitalised named functions; and classes extending a React
   * component name.
   */
  public static boolean isReactComponent(@Nullable PsiElement candidate) {
    if (candidate == null) return false;
    if (candidate instanceof JSVariable ||
        candidate instanceof JSDefinitionExpression) {
      JSExpression initializer = getInitializer(candidate);
      if (initializer instanceof JSXmlLiteralExpressionImpl) return true;

      if (JSXHarmonyLanguageDialect.isReactComponent(initializer)) return true;
      if (DialectDetector.isTypeScript(candidate) && candidate instanceof JSVariable) {
        JSType type = ((JSVariable)candidate).getType();
        JSRecordType recordType = type != null ? type.asRecordType() : null;
        if (recordType != null && (recordType.hasProperty(PROPERTY_RENDER) || recordType.hasProperty(PROPERTY_PROPS))) {
          return true;
        }

        if (initializer instanceof JSFunction &&
            isComponentName(((JSVariable)candidate).getName())) {
          return isAcceptableFunctionComponent((JSFunction)initializer);
        }
      }
    }

    if (candidate instanceof JSCallExpression &&
        JSXHarmonyLanguageDialect.isReactComponent((JSCallExpression)candidate)) {
      return true;
    }

    // Imports are always accepted, because their targets are examined separately through
    // getElementsByImport.
    if (candidate instanceof ES6ImportExportDeclarationPart ||
        candidate instanceof TypeScriptImportStatement) return true;

    if (candidate instanceof JSFunction) {
      final JSFunction function = (JSFunction)candidate;
      return function.getName() != null && isComponentName(function.getName());
    }

    if (candidate instanceof JSClass) {
      return isAcceptableClassComponent((JSClass)candidate) == ThreeState.YES;
    }

    return false;
  }

  @Override
  public void addTagNameVariants(List<LookupElement> elements, @NotNull final XmlTag tag, String prefix) {
  }

  /**
   * Gives the name a declaration is matched against the tag name under. Import specifiers use
   * their declared name, other named elements their name, and anything else gives null.
   */
  @Nullable
  static String getLocalName(@NotNull PsiElement element) {
    if (element instanceof ES6ImportSpecifier) {
      return ((ES6ImportSpecifier)element).getDeclaredName();
    }
    else {
      return element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    }
  }

  @Nullable
  static String getEffectiveName(PsiElement element, PsiElement candidate) {
    if (element instanceof ES6ImportedBinding ||
        element instanceof ES6ImportSpecifierAlias ||
        element instanceof TypeScriptImportStatement) {
      return ((PsiNamedElement)element).getName();
    }
    else if (element instanceof ES6ImportSpecifier) {
      return ((ES6ImportSpecifier)element).getDeclaredName();
    }
    else {
      final JSPsiNamedElementBase jsElement = ObjectUtils.tryCast(candidate, JSPsiNamedElementBase.class);
      return jsElement != null ? jsElement.getName() : null;
    }
  }

  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement element) {
    return getElementsByImport(element, true);
  }

  /**
   * Maps a declaration to the elements it stands for. Import specifiers give every target after
   * following aliases. Bindings and aliases give their meaningful element, and a call expression
   * there may be replaced by the component it wraps. TypeScript imports give their referenced
   * elements. Variables give a differently named meaningful element when there is one. Anything
   * else gives the element itself, or an empty list for null.
   */
  @NotNull
  public static Collection<PsiElement> getElementsByImport(@Nullable PsiElement element,
                                                           final boolean resolveCallExpression) {
    if (element instanceof ES6ImportSpecifier) {
      final ResolveResult[] results = ((ES6ImportSpecifier)element).resolveOverAliases();
      final List<PsiElement> list = JSResolveResult.toElements(results);
      return list;
    }

    if (element instanceof ES6ImportedBinding ||
        element instanceof ES6ImportExportSpecifierAlias) {
      final PsiElement result = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element);
      if (resolveCallExpression && result instanceof JSCallExpression) {
        final Collection<PsiElement> elements = resolveCallExpression((JSCallExpression)result);
        // If the call yields no wrapped component, the call expression itself is kept so it can
        // still be judged as a component.
        return elements.size() == 0 ? ContainerUtil.createMaybeSingletonList(result) : elements;
      }
      return ContainerUtil.createMaybeSingletonList(result);
    }
    else if (element instanceof TypeScriptImportStatement) {
      final List<PsiElement> list = ContainerUtil.newArrayList(((TypeScriptImportStatement)element).findReferencedElements());
      return list;
    }
    else if (element instanceof JSVariable) {
      final PsiElement result = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element);
      // The meaningful element replaces the variable only when it is a different element with a
      // non-null name; otherwise the variable itself is returned below.
      if (result != element &&
          result instanceof JSQualifiedNamedElement &&
          ((JSQualifiedNamedElement)result).getName() != null) {
        return ContainerUtil.createMaybeSingletonList(result);
      }
    }

    return ContainerUtil.createMaybeSingletonList(element);
  }

  @NotNull
  public static Collection<PsiElement> resolveCallExpression(@NotNull JSCallExpression result) {
    final JSElementIndexingData data = result.getIndexingData();
    if (data != null) {
      final Map<String, String> strings = data.getUserStrings();
      if (strings != null) {
        String componentName = strings.get("wrapped.component.name");
        if (!StringUtil.isEmpty(componentName)) {
          PsiElement module = ES6PsiUtil.findExternalModule(result);
          if (module != null) {
            PsiElement componentCandidate = JSStubBasedPsiTreeUtil.resolveLocally(componentName, module);
            if (componentCandidate != null && isPossibleReactComponent(componentCandidate)) {
              return ContainerUtil.createMaybeSingletonList(componentCandidate);
            }
          }
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  public static boolean nonJsxTag(@Nullable XmlTag tag) {
    // True for null tags, tags that are not JSX literals, and JSX in the ECMA_4 dialect.
    return !(tag instanceof JSXmlLiteralExpressionImpl) ||
           DialectDetector.dialectOfElement(tag) == DialectOptionHolder.ECMA_4;
  }

  /**
   * Only YES or NO is ever returned. YES needs a non-interface class whose extends list names an
   * entry of REACT_COMPONENT_NAMES, either exactly or as a qualified suffix: if that set holds
   * "Component", then "React.Component" matches via ".Component".
   */
  public static ThreeState isAcceptableClassComponent(@NotNull JSClass jsClass) {
    if (!jsClass.isInterface() &&
        jsClass.getExtendsList() != null) {
      for (String text : jsClass.getExtendsList().getReferenceTexts()) {
        if (TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES.contains(text)) {
          return ThreeState.YES;
        }

        for (String name : TypeScriptReactComponentUtil.REACT_COMPONENT_NAMES) {
          if (text.endsWith("." + name)) return ThreeState.YES;
        }
      }
      return ThreeState.NO;
    }
    return ThreeState.NO;
  }

  @Override
  @Nullable
  public XmlNSDescriptor getNSDescriptor(XmlTag element, final String namespace, boolean strict) {
    @SuppressWarnings("deprecation")
    final XmlElementDescriptor descriptor = element.getDescriptor();

    // React element descriptors carry their own namespace descriptor; all other tags use the HTML
    // namespace lookup.
    if (descriptor instanceof ReactXmlElementDescriptor) {
      return descriptor.getNSDescriptor();
    }

    return super.getNSDescriptor(element, namespace, strict);
  }

  @Override
  public boolean isCollapsibleTag(final XmlTag tag) {
    // Every tag may be collapsed to the self-closing form.
    return true;
  }

  /**
   * Only component tags are considered. An attribute counts as present if the tag supplies it
   * implicitly, or if a defaultProps or getDefaultProps object for the same tag name declares a
   * property of that name.
   */
  @Override
  public boolean isRequiredAttributeImplicitlyPresent(XmlTag tag, String attrName) {
    final String tagName = tag.getName();
    if (!isComponentName(tagName)) return false;

    // For children, body content counts: text, nested tags, or embedded JS after the start tag has
    // closed. For other attributes, embedded JS content met before the start tag closes counts,
    // and the scan stops at the start tag's end.
    final boolean children = CHILDREN.equals(attrName);
    boolean passedAttributes = false;
    for (PsiElement child : tag.getChildren()) {
      if ((!children || passedAttributes) && child instanceof JSEmbeddedContent) return true;
      if (children && (child instanceof XmlText ||
                       child instanceof XmlTag)) return true;
      final IElementType elementType = child.getNode().getElementType();
      if (!children && (elementType == XmlTokenType.XML_EMPTY_ELEMENT_END ||
                        elementType == XmlTokenType.XML_TAG_END)) break;
      // Set at the end of the start tag, so embedded content in the body is told apart from
      // content among the attributes. A self-closing tag never sets it.
      passedAttributes |= elementType == XmlTokenType.XML_TAG_END;
    }

    // Returning false stops the search and signals a match. For example, `Foo.defaultProps =
    // {size: 1}` makes "size" implicitly present on `<Foo>`. Definitions are searched through
    // their initializer, and other elements through themselves.
    final Processor<JSPsiElementBase> processor = base -> {
      if (StringUtil.equals(base.getQualifiedName(), tagName + "." + DEFAULT_PROPS) ||
          StringUtil.equals(base.getQualifiedName(), tagName + "." + GET_DEFAULT_PROPS)) {
        PsiElement root = base instanceof JSDefinitionExpression ? ((JSDefinitionExpression)base).getInitializerOrStub() : base;
        // A definition with no initializer is skipped, and the search continues.
        if (root == null) return true;
        final Collection<JSProperty> properties = JSStubBasedPsiTreeUtil.findDescendants(root, JSStubElementTypes.PROPERTY);
        for (JSProperty property : properties) {
          if (StringUtil.equals(attrName, property.getName())) {
            return false;
          }
        }
      }
      return true;
    };

    // A processor that was stopped makes the index call return false, so the negation turns
    // "found" into true. The getDefaultProps search only runs when the defaultProps search found
    // nothing.
    return
      !JSClassResolver.processElementsByNameIncludingImplicit(DEFAULT_PROPS, JSResolveUtil.getResolveScope(tag), false, processor) ||
      !JSClassResolver.processElementsByNameIncludingImplicit(GET_DEFAULT_PROPS, JSResolveUtil.getResolveScope(tag), false, processor);
  }

  @Override
  public boolean shouldBeInserted(final XmlAttributeDescriptor descriptor) {
    // children is supplied as the tag body, so completion never inserts it as an attribute.
    if (CHILDREN.equals(descriptor.getName())) return false;
    return super.shouldBeInserted(descriptor);
  }

  @NotNull
  @Override
  public AttributeValuePresentation getAttributeValuePresentation(@Nullable XmlAttributeDescriptor descriptor,
                                                                  @NotNull String defaultAttributeQuote) {
    // BRACES and NONE get their own presentations. QUOTES, other values and a null descriptor use
    // the inherited presentation.
    if (descriptor != null) {
      final JSCodeStyleSettings.JSXAttributeValuePresentation attributeValue = getAttributeValue(descriptor);

      if (attributeValue == JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES) {
        return createValueWithBraces();
      }

      if (attributeValue == JSCodeStyleSettings.JSXAttributeValuePresentation.NONE) {
        return createEmptyValue();
      }
    }

    return super.getAttributeValuePresentation(descriptor, defaultAttributeQuote);
  }

  @NotNull
  private static JSCodeStyleSettings.JSXAttributeValuePresentation getTypeBasedJSXAttributeValuePresentation(@NotNull XmlAttributeDescriptor descriptor) {
    JSType attributeType = getType(descriptor);
    if (attributeType != null && attributeType.getSource().isTypeScript()) {
      attributeType = TypeScriptTypeRelations.expandTypeRecursive(attributeType, true);
    }

    return !JSTypeUtils.isStringOrStringUnion(attributeType, false) ?
           JSCodeStyleSettings.JSXAttributeValuePresentation.BRACES : JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  @NotNull
  public static JSCodeStyleSettings.JSXAttributeValuePresentation getAttributeValue(@Nullable XmlAttributeDescriptor descriptor) {
    if (descriptor instanceof ReactAttributeDescriptor) {
      final PsiElement declaration = descriptor.getDeclaration();
      if (declaration == null) return JSCodeStyleSettings.DEFAULT_JSX_VALUE;

      JSCodeStyleSettings.JSXAttributeValuePresentation value = JSCodeStyleSettings.getJSXAttributeValue(declaration);
      if (value == JSCodeStyleSettings.JSXAttributeValuePresentation.TYPE_BASED) {
        return getTypeBasedJSXAttributeValuePresentation(descriptor);
      }
      return value;
    }

    return JSCodeStyleSettings.JSXAttributeValuePresentation.QUOTES;
  }

  /**
   * Shared, stateless presentation: an inserted value is wrapped as `{}` and no completion popup
   * is opened automatically.
   */
  private static final AttributeValuePresentation BRACES_PRESENTATION = new AttributeValuePresentation() {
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
   * Shared presentation that inserts no value delimiters at all, and no completion popup is
   * opened.
   */
  private static final AttributeValuePresentation EMPTY_VALUE_PRESENTATION = new AttributeValuePresentation() {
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
  private static AttributeValuePresentation createValueWithBraces() {
    return BRACES_PRESENTATION;
  }

  @NotNull
  private static AttributeValuePresentation createEmptyValue() {
    return EMPTY_VALUE_PRESENTATION;
  }

  /**
   * Type of the attribute's declaration: a TypeScript field's declared type, a local implicit
   * element's JS type, or a named type built from an implicit element's type string. Everything
   * else, including an empty type string, gives null.
   */
  @Nullable
  public static JSType getType(@Nullable XmlAttributeDescriptor descriptor) {
    if (descriptor == null) return null;
    PsiElement declaration = descriptor.getDeclaration();

    if (declaration instanceof TypeScriptField) {
      TypeScriptField signature = (TypeScriptField)declaration;
      return signature.getType();
    }
    else if (declaration instanceof JSLocalImplicitElementImpl) {
      return ((JSLocalImplicitElementImpl)declaration).getJSType();
    }
    else if (declaration instanceof JSImplicitElement) {
      String typeString = ((JSImplicitElement)declaration).getTypeString();
      if (!StringUtil.isEmpty(typeString)) {
        return JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(declaration), JSTypeContext.INSTANCE);
      }
    }

    return null;
  }

  /**
   * Accepts a function whose return type is not primitive (a missing return type passes) and that
   * takes exactly one parameter. For example, `(p) => <div/>` passes, while `(a, b) => <div/>` or
   * a function returning a number fails.
   */
  static boolean isAcceptableFunctionComponent(@NotNull JSFunction element) {
    final JSType returnedType = element.getReturnType();
    if (returnedType instanceof JSPrimitiveType) return false;

    final JSParameterListElement[] parameters = element.getParameters();
    return parameters.length == 1;
  }
}
