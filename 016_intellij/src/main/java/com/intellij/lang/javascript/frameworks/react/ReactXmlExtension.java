/*
 * Resolves and completes JSX tag names as React components in JavaScript and TypeScript files, and
 * in HTML files when the JSX language level is configured. Tag names whose parent is a JSX literal
 * get a ReactTagNameReference. Its resolve first takes the declaration from a TypeScript React
 * descriptor, then uses the cached RESOLVER, which walks local declarations (following ES6
 * imports) for a same-named element that may be a component. Outside TypeScript it then falls back
 * to a lookup by capitalized class name. Completion runs the same local walk with a null name to
 * collect every candidate, then adds TypeScript component classes, with names deduplicated across
 * both.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.completion.XmlTagInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactXmlElementDescriptor;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.xml.HtmlXmlExtension;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.XmlTagNameProvider;

import icons.JavaScriptLanguageIcons;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlExtension extends HtmlXmlExtension implements XmlTagNameProvider {

  /**
   * A single stateless resolver shared by all references, so ResolveCache can reuse a reference's
   * result on repeated resolves instead of walking declarations again.
   */
  private static final ResolveCache.AbstractResolver<ReactTagNameReference, PsiElement> RESOLVER = new ResolveCache.AbstractResolver<ReactTagNameReference, PsiElement>() {
    @Override
    public PsiElement resolve(@NotNull ReactTagNameReference reference, boolean incompleteCode) {
      XmlTag tag = reference.getTagElement();
      // ReactTagNameReference.resolve reaches this resolver only after nonJsxTag returned false,
      // and nonJsxTag is true for a null tag, so the tag is present here.
      assert tag != null;
      final PsiElement element = resolveTag(tag);
      return element != null ? element : null;
    }
  };

  @Nullable
  private static PsiElement resolveTag(XmlTag tag) {
    // Holds the first accepted match; setIfNull keeps it even if a later declaration with the same
    // name also qualifies.
    final Ref<PsiElement> result = Ref.create();
    final String tagName = tag.getName();
    JSReferenceExpressionImpl.doProcessLocalDeclarations(tag, null, new ResolveProcessor(tagName, tag) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Imports are followed to the element they bring in, so the component test below looks at
        // the real declaration rather than the import statement.
        final PsiElement candidate = getElementByImport(element);
        final String name = getEffectiveName(element, candidate);
        if (StringUtil.equals(tagName, name)) {
          if (isPossibleReactComponent(candidate)) result.setIfNull(candidate);
        }
        // Returning false stops the walk, so processing ends as soon as a match has been stored.
        return result.isNull();
      }
    }, false, false, null);

    if (!result.isNull()) {
      return result.get();
    }
    // TypeScript skips the class-name fallback; there, component tags are expected to resolve
    // through the TypeScript React descriptor in ReactTagNameReference.resolve.
    if (!DialectDetector.isTypeScript(tag)) {
      final PsiElement clazz = resolveClassComponent(tag, tagName);
      if (clazz != null) return clazz;
    }
    return null;
  }

  @Nullable
  private static PsiElement resolveClassComponent(XmlTag tag, String tagName) {
    // accepts variables or assignments initialized with a React component, e.g.
    // const ReactClass = class extends React.Component {}
    // <ReactClass />
    if (isComponentName(tagName)) {
      // The tag name itself is used as a qualified class name, so <ReactClass /> looks up a
      // class-like declaration named ReactClass in the tag's dialect.
      JSClassResolver resolver = JSDialectSpecificHandlersFactory.forElement(tag).getClassResolver();
      PsiElement clazz = resolver.findClassByQName(tagName, tag);
      if (clazz instanceof JSVariable || clazz instanceof JSDefinitionExpression) {
        final JSExpression initializer = getInitializer(clazz);
        if (JSXHarmonyLanguageDialect.isReactComponent(initializer)) {
          return clazz;
        }
      }
    }
    return null;
  }

  /**
   * Capitalization marks a component tag: "MyButton" passes, while "div" does not and is left to
   * HTML handling.
   */
  public static boolean isComponentName(String tagName) {
    return StringUtil.isCapitalized(tagName);
  }

  /**
   * Callers must pass a JSVariable or JSDefinitionExpression; any other element falls into the
   * second branch and its cast throws ClassCastException.
   */
  protected static JSExpression getInitializer(PsiElement clazz) {
    return clazz instanceof JSVariable
           ? ((JSVariable)clazz).getInitializerOrStub()
           : ((JSDefinitionExpression) clazz).getInitializerOrStub();
  }

  @Override
  public boolean isAvailable(PsiFile file) {
    // Plain HTML files take part only when the project language level is JSX; every JS file
    // qualifies.
    return file instanceof JSFile ||
           file instanceof HtmlFileImpl && JSRootConfiguration.getInstance(file.getProject()).getLanguageLevel() == JSLanguageLevel.JSX;
  }

  @Override
  @Nullable
  public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    // Only names inside a JSX literal get the React-aware reference; other tags keep the default
    // HTML tag-name reference.
    return nameElement.getTreeParent() instanceof JSXmlLiteralExpressionImpl
           ? new ReactTagNameReference(nameElement, startTagFlag)
           : super.createTagNameReference(nameElement, startTagFlag);
  }

  /**
   * A looser test than isReactComponent: a variable counts unless its initializer's type is
   * primitive or a record, so const Foo = 42 or const Foo = {a: 1} is rejected, while const Foo =
   * wrap(Bar) is accepted, also when no type can be inferred.
   */
  private static boolean isPossibleReactComponent(@NotNull PsiElement candidate) {
    if (isReactComponent(candidate)) return true;
    if (candidate instanceof JSVariable || candidate instanceof JSDefinitionExpression) {
      final JSExpression initializer = getInitializer(candidate);
      final JSType type = JSResolveUtil.getExpressionJSType(initializer);
      if (type instanceof JSPrimitiveType || type instanceof JSRecordTypeImpl) return false;
      return true;
    }
    if (candidate instanceof JSClass) {
      // A class is accepted only if it extends something, whatever the base class is.
      return ((JSClass)candidate).getExtendsList() != null;
    }
    return false;
  }

  /**
   * Strict test used for TypeScript completion: the initializer must be a JSX literal, as in const
   * Foo = <div/>, or be recognised by the JSX dialect as a React component.
   */
  private static boolean isReactComponent(PsiElement candidate) {
    if (candidate instanceof JSVariable || candidate instanceof JSDefinitionExpression) {
      final JSExpression initializer = getInitializer(candidate);
      if (initializer instanceof JSXmlLiteralExpressionImpl || JSXHarmonyLanguageDialect.isReactComponent(initializer)) return true;
    }
    return false;
  }

  @Override
  public void addTagNameVariants(List<LookupElement> elements, @NotNull XmlTag tag, String prefix) {
    // Non-JSX tags and ECMAScript 4 code get no React variants, leaving completion to other
    // providers.
    if (nonJsxTag(tag)) return;

    // Shared by both collection passes so a name offered by a local declaration is not offered
    // again by a TypeScript class.
    final Set<String> collectedNames = new HashSet<String>();
    addLocalVariants(elements, tag, collectedNames, DialectDetector.isTypeScript(tag));
    // Component classes are offered only when they could match: an empty prefix or "Bu" includes
    // them, while "di" skips them.
    if (StringUtil.isEmpty(prefix) || isComponentName(prefix)) {
      addTypeScriptComponents(elements, tag, collectedNames);
    }
  }

  private static void addTypeScriptComponents(List<LookupElement> elements, @NotNull XmlTag tag, Set<String> collectedNames) {
    for (JSClass aClass : TypeScriptReactComponentUtil.getReactComponents(tag)) {
      final String qualifiedName = aClass.getQualifiedName();
      if (qualifiedName == null) continue;

      // The class is offered under the shortest name that reaches it from this tag, and that name
      // is the deduplication key.
      final String name = TypeScriptUtil.getShortestTypeNameInContextForQualifiedName(tag, qualifiedName);
      if (!collectedNames.contains(name)) {
        addLookupElement(aClass, name, elements);
        collectedNames.add(name);
      }
    }
  }

  private static void addLocalVariants(List<LookupElement> elements, @NotNull XmlTag tag, final Set<String> collectedNames, final boolean isStrict) {
    // A null name makes the processor visit every declaration; execute always returns true so the
    // walk never stops early.
    JSReferenceExpressionImpl.doProcessLocalDeclarations(tag, null, new ResolveProcessor(null, tag) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        final PsiElement candidate = getElementByImport(element);
        final String name = getEffectiveName(element, candidate);
        if (name != null) {
          if (!collectedNames.contains(name)) {
            // TypeScript uses the strict check, other dialects the looser one.
            boolean isComponent = isStrict ? isReactComponent(candidate) : isPossibleReactComponent(candidate);
            if (isComponent) {
              addLookupElement((JSNamedElement)candidate, name, elements);
              collectedNames.add(name);
            }
          }
        }
        return true;
      }
    }, false, true, null);
  }

  private static void addLookupElement(JSNamedElement candidate, String name, List<LookupElement> elements) {
    final ItemPresentation presentation = candidate.getPresentation();
    // Inserting the lookup runs the XML tag insert handler to finish the tag, with the
    // declaration's location shown as grayed type text.
    LookupElementBuilder lookup = LookupElementBuilder.create(candidate, name)
      .withInsertHandler(XmlTagInsertHandler.INSTANCE)
      .withTypeText(presentation != null ? presentation.getLocationString() : null, true)
      .withIcon(JavaScriptLanguageIcons.Logos.Jsx_16);
    elements.add(lookup);
  }

  @Nullable
  private static String getEffectiveName(PsiElement element, PsiElement candidate) {
    // For an imported binding the local alias is used, so import Button from './b' yields "Button"
    // whatever the exported declaration is called.
    if (element instanceof ES6ImportedBinding) {
      return ((ES6ImportedBinding)element).getName();
    }
    final JSPsiElementBase jsElement = ObjectUtils.tryCast(candidate, JSPsiElementBase.class);
    // Returns null when the candidate is null or not a JS element, which makes both callers skip
    // it.
    return jsElement != null ? jsElement.getName() : null;
  }

  private static PsiElement getElementByImport(@NotNull PsiElement element) {
    // An import specifier resolves to the exported declaration, which may be null when it cannot
    // be found; an imported binding maps to its meaningful element; everything else passes through
    // unchanged.
    return element instanceof ES6ImportSpecifier ? ((ES6ImportSpecifier)element).resolve() :
           element instanceof ES6ImportedBinding ? JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element) :
           element;
  }

  public static boolean nonJsxTag(@Nullable XmlTag tag) {
    // True for null tags, for tags outside a JSX literal, and for ECMAScript 4 code.
    return !(tag instanceof JSXmlLiteralExpressionImpl) || DialectDetector.dialectOfElement(tag) == DialectOptionHolder.ECMA_4;
  }

  @Override
  @Nullable
  public XmlNSDescriptor getNSDescriptor(final XmlTag element, String namespace, boolean strict) {
    final XmlElementDescriptor elementDescriptor = element.getDescriptor();
    // Tags described by a TypeScript React descriptor take its namespace descriptor instead of the
    // HTML one.
    if (elementDescriptor instanceof TypeScriptReactXmlElementDescriptor) return elementDescriptor.getNSDescriptor();

    return super.getNSDescriptor(element, namespace, strict);
  }

  static class ReactTagNameReference extends TagNameReference {

    public ReactTagNameReference(ASTNode nameElement, boolean startTagFlag) {
      super(nameElement, startTagFlag);
    }

    @Override
    public PsiElement resolve() {
      final XmlTag tag = getTagElement();
      // Tags that are not JSX keep the default XML resolution.
      if (nonJsxTag(tag)) return super.resolve();

      final XmlElementDescriptor descriptor = tag.getDescriptor();
      // A TypeScript component descriptor carries its declaration directly, so the local walk is
      // needed only when it is absent.
      if (descriptor instanceof TypeScriptReactXmlElementDescriptor) {
        final PsiElement declaration = descriptor.getDeclaration();
        if (declaration != null) return declaration;
      }

      PsiElement element = ResolveCache.getInstance(tag.getProject()).resolveWithCaching(this, RESOLVER, false, false);
      // When React resolution finds nothing, default tag resolution still gets a chance, so
      // lowercase HTML tags in JSX keep resolving.
      return element != null ? element : super.resolve();
    }

    @Override
    @Nullable
    public XmlTag getTagElement() {
      return super.getTagElement();
    }
  }
}
