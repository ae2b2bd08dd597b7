/*
 * Resolves and completes JSX tag names against JavaScript declarations.
 * ReactTagNameReference.resolve sends JSX tags through ResolveCache and RESOLVER into resolveTag.
 * resolveTag first walks the declarations visible from the tag, matching names through imports,
 * and then, outside TypeScript, looks up capitalized names as component variables by qualified
 * name. Completion in addTagNameVariants gathers local declarations that pass a component test and
 * then TypeScript React component classes, sharing one name set so each name is offered once.
 * isAvailable limits the extension to JS files and to HTML files under the JSX language level.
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
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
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
   * Resolver handed to ResolveCache, so repeated resolves of the same reference can reuse the
   * result. It defers to resolveTag and returns null when nothing matches.
   */
  private static final ResolveCache.AbstractResolver<ReactTagNameReference, PsiElement> RESOLVER =
    new ResolveCache.AbstractResolver<ReactTagNameReference, PsiElement>() {
      @Override
      public PsiElement resolve(@NotNull ReactTagNameReference reference, boolean incompleteCode) {
        final XmlTag tag = reference.getTagElement();
        assert tag != null;

        PsiElement variable = resolveTag(tag);
        if (variable != null) {
          return variable;
        }

        return null;
      }
    };

  @Nullable
  private static PsiElement resolveTag(final XmlTag tag) {
    // The Ref carries the match out of the anonymous processor, because the callback cannot assign
    // a local variable.
    Ref<PsiElement> found = Ref.create();
    final String tagName = tag.getName();

    // Each visible declaration is compared by its effective name, which comes from the import
    // binding or specifier when there is one. The candidate tested as a component is the element
    // reached through the import.
    JSReferenceExpressionImpl.doProcessLocalDeclarations(tag, null, new ResolveProcessor(tagName, tag) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState resolveState) {
        PsiElement elementByImport = getElementByImport(element);
        final String effectiveName = getEffectiveName(element, elementByImport);

        // A same-named declaration that fails the component test is passed over, and the walk
        // continues.
        if (StringUtil.equals(tagName, effectiveName)) {
          if (isPossibleReactComponent(elementByImport)) {
            // setIfNull keeps the earliest accepted target. Returning found.isNull(), which is
            // false once a target is set, stops the walk. If getElementForResolve yields null, the
            // walk goes on.
            found.setIfNull(getElementForResolve(element, elementByImport));
            return found.isNull();
          }
        }
        return true;
      }
    }, false, false, null);

    if (!found.isNull()) return found.get();

    // The qualified-name fallback runs only for code that is not TypeScript.
    if (!DialectDetector.isTypeScript(tag)) {
      PsiElement clazz = resolveClassComponent(tag, tagName);
      if (clazz != null) {
        return clazz;
      }
    }

    return null;
  }

  private static PsiElement getElementForResolve(final PsiElement element, final PsiElement elementByImport) {
    // An imported binding is returned as itself. An import specifier is returned through its own
    // resolve(), not through the alias-following result used for the component test. Any other
    // element is returned as the element reached through the import, which for plain declarations
    // is the element itself.
    return element instanceof ES6ImportedBinding ? element : element instanceof ES6ImportSpecifier
                                                             ? ((ES6ImportSpecifier)element).resolve()
                                                             : elementByImport;
  }

  @Nullable
  private static PsiElement resolveClassComponent(XmlTag tag, String tagName) {
    final Ref<JSPsiElementBase> result = Ref.create();
    // Only capitalized tag names are looked up, so "MyButton" is searched but "div" returns null
    // at once.
    if (isComponentName(tagName)) {
      JSClassResolver classResolver = JSDialectSpecificHandlersFactory.forElement(tag).getClassResolver();
      classResolver.processElementsByQNameIncludingImplicit(tagName, JSResolveUtil.getResolveScope(tag),
                                                            new Processor<JSPsiElementBase>() {
                                                              @Override
                                                              public boolean process(JSPsiElementBase clazz) {
                                                                // Only variables and definition expressions are
                                                                // considered, and other element kinds found by the
                                                                // name are skipped. The first one whose initializer
                                                                // is recognised as a React component call is kept,
                                                                // and returning false ends the search.
                                                                if (clazz instanceof JSVariable ||
                                                                    clazz instanceof JSDefinitionExpression) {
                                                                  final JSExpression initializer =
                                                                    getInitializer(clazz);
                                                                  if (JSXHarmonyLanguageDialect.isReactComponent(initializer)) {
                                                                    result.set(clazz);
                                                                    return false;
                                                                  }
                                                                }
                                                                return true;
                                                              }
                                                            });
    }
    return result.get();
  }

  public static boolean isComponentName(String tagName) {
    return StringUtil.isCapitalized(tagName);
  }

  protected static JSExpression getInitializer(PsiElement clazz) {
    // Precondition: clazz must be a JSVariable or a JSDefinitionExpression. Any other element
    // fails the cast.
    return clazz instanceof JSVariable ? ((JSVariable)clazz).getInitializerOrStub() : ((JSDefinitionExpression)clazz).getInitializerOrStub();
  }

  @Override
  public boolean isAvailable(PsiFile file) {
    // Every JS file qualifies. An HTML file qualifies only when the project's JavaScript language
    // level is JSX.
    return file instanceof JSFile ||
           file instanceof HtmlFileImpl
           && (JSRootConfiguration.getInstance(file.getProject()).getLanguageLevel() == JSLanguageLevel.JSX);

  }

  @Override
  @Nullable
  public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    // Only name nodes whose tree parent is a JSX literal get the React reference. Any other tag
    // keeps the default reference.
    return nameElement.getTreeParent() instanceof JSXmlLiteralExpressionImpl ? new ReactTagNameReference(nameElement,
                                                                                                         startTagFlag)
                                                                           : super.createTagNameReference(
                                                                             nameElement, startTagFlag);
  }

  /**
   * Looser than isReactComponent and used for resolution and non-TypeScript completion. A variable
   * or definition passes unless its initializer's type is primitive or a record type, so `const X
   * = 5` is rejected, while an initializer with no inferred type (null) passes. A class passes
   * only if getExtendsList is non-null. A call passes by the same type rule as an initializer.
   */
  private static boolean isPossibleReactComponent(@NotNull final PsiElement candidate) {
    if (isReactComponent(candidate)) return true;
    if (candidate instanceof JSVariable || candidate instanceof JSDefinitionExpression) {
      final JSExpression initializer = getInitializer(candidate);
      final JSType type = JSResolveUtil.getExpressionJSType(initializer);
      return !(type instanceof JSPrimitiveType || type instanceof JSRecordType);
    }
    else if (candidate instanceof JSClass) {
      return ((JSClass)candidate).getExtendsList() != null;
    }
    else if (candidate instanceof ES6ImportedBinding) return true;
    else if (candidate instanceof JSCallExpression) {
      JSType type = JSResolveUtil.getExpressionJSType((JSExpression)candidate);
      return !(type instanceof JSPrimitiveType || type instanceof JSRecordType);
    }

    return false;
  }

  /**
   * Stricter test, used for TypeScript completion and as the first check of the loose test. It
   * accepts a variable or definition initialised with a JSX literal or a recognised component
   * call, such a call itself, or any imported binding.
   */
  private static boolean isReactComponent(final PsiElement candidate) {
    if (candidate instanceof JSVariable || candidate instanceof JSDefinitionExpression) {
      final JSExpression initializer = getInitializer(candidate);
      if (initializer instanceof JSXmlLiteralExpressionImpl) {
        return true;
      }
      if (JSXHarmonyLanguageDialect.isReactComponent(initializer)) {
        return true;
      }
    }

    if (candidate instanceof JSCallExpression && JSXHarmonyLanguageDialect.isReactComponent((JSCallExpression)candidate)) return true;

    if (candidate instanceof ES6ImportedBinding) {
      return true;
    }

    return false;
  }

  @Override
  public void addTagNameVariants(List<LookupElement> elements, @NotNull XmlTag tag, String prefix) {
    if (nonJsxTag(tag)) {
      return;
    }

    // The set is shared by both passes. A name added from local declarations is not offered again
    // as a TypeScript component class.
    Set<String> uniqueNames = new HashSet<String>();
    // TypeScript files use the strict component test for local declarations, and other files use
    // the loose one.
    addLocalVariants(elements, tag, uniqueNames, DialectDetector.isTypeScript(tag));
    // Component classes are added only for an empty or capitalized prefix. Typing "Bu" includes
    // them, and typing "bu" does not.
    if (StringUtil.isEmpty(prefix) || isComponentName(prefix)) {
      addTypeScriptComponents(elements, tag, uniqueNames);
    }
  }

  private static void addTypeScriptComponents(List<LookupElement> elements, @NotNull XmlTag tag, Set<String> uniqueNames) {
    for (JSClass reactComponent : TypeScriptReactComponentUtil.getReactComponents(tag)) {
      String qualifiedName = reactComponent.getQualifiedName();
      if (qualifiedName == null) continue;
      // The qualified name is shortened to its shortest form in the tag's context before
      // deduplication, so the set compares names in the form they would take at the tag.
      qualifiedName = TypeScriptUtil.getShortestTypeNameInContextForQualifiedName(tag, qualifiedName);
      if (!uniqueNames.contains(qualifiedName)) {
        addLookupElement(reactComponent, qualifiedName, elements);
        uniqueNames.add(qualifiedName);
      }
    }
  }

  private static void addLocalVariants(List<LookupElement> elements, @NotNull XmlTag tag, Set<String> uniqueNames, boolean isStrict) {
    // A null name lets the processor visit every visible declaration rather than one name.
    JSReferenceExpressionImpl.doProcessLocalDeclarations(tag, null, new ResolveProcessor(null, tag) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState resolveState) {
        PsiElement elementByImport = getElementByImport(element);
        final String effectiveName = getEffectiveName(element, elementByImport);
        // Unnamed elements are skipped, and the first declaration seen with a given name wins.
        if (effectiveName != null && !uniqueNames.contains(effectiveName)) {
          boolean isComponent = isStrict ? isReactComponent(elementByImport) : isPossibleReactComponent(elementByImport);
          if (isComponent) {
            addLookupElement(elementByImport, effectiveName, elements);
            uniqueNames.add(effectiveName);
          }
        }
        // Always true, so the walk visits every declaration.
        return true;
      }
    }, false, true, null);
  }

  private static void addLookupElement(PsiElement candidate, String effectiveName, List<LookupElement> elements) {
    // Only JSNamedElement candidates provide a location string, which is shown as grayed type
    // text. Other candidates get no type text.
    ItemPresentation presentation = candidate instanceof JSNamedElement ? ((JSNamedElement)candidate).getPresentation() : null;

    final LookupElementBuilder lookupElementBuilder = LookupElementBuilder.create(candidate, effectiveName).withInsertHandler(XmlTagInsertHandler.INSTANCE)
      .withTypeText(presentation != null ? presentation.getLocationString() : null, true).withIcon(JavaScriptLanguageIcons.Logos.Jsx_16);
    elements.add(lookupElementBuilder);
  }

  @Nullable
  private static String getEffectiveName(PsiElement element, PsiElement elementByImport) {
    // The name comes first from an imported binding, then from the name declared by a specifier,
    // and only otherwise from the named element the import leads to.
    if (element instanceof ES6ImportedBinding) return ((ES6ImportedBinding)element).getName();

    if (element instanceof ES6ImportSpecifier) {
      return ((ES6ImportSpecifier)element).getDeclaredName();
    }

    // An element that is not a JSPsiNamedElementBase gives null. Completion then skips it, and
    // resolution never matches it because the tag name is not null.
    final JSPsiNamedElementBase psiNamedElementBase = (JSPsiNamedElementBase)ObjectUtils.tryCast(elementByImport, JSPsiNamedElementBase.class);
    return psiNamedElementBase != null ? psiNamedElementBase.getName() : null;
  }

  private static PsiElement getElementByImport(@NotNull final PsiElement element) {
    if (element instanceof ES6ImportSpecifier) {
      final ResolveResult[] resolveResults = ((ES6ImportSpecifier)element).resolveOverAliases();
      // Only the first alias-following result is used. A specifier that resolves to nothing is
      // returned as itself, so callers still get a non-null element.
      return resolveResults.length == 0 ? element : ArrayUtil.getFirstElement(resolveResults).getElement();
    }
    else if (element instanceof ES6ImportedBinding) {
      return JSStubBasedPsiTreeUtil.calculateMeaningfulElement(element);
    }
    return element;
  }

  public static boolean nonJsxTag(@Nullable XmlTag tag) {
    // A tag is treated as non-JSX when it is null, is not a JSX literal, or sits in ECMA_4 dialect
    // code. Resolve and completion then fall back or do nothing.
    return !(tag instanceof JSXmlLiteralExpressionImpl) || DialectDetector.dialectOfElement(tag) == DialectOptionHolder.ECMA_4;
  }

  @Override
  public @Nullable XmlNSDescriptor getNSDescriptor(XmlTag element, String ns, boolean strict) {
    XmlElementDescriptor descriptor = element.getDescriptor();
    // Tags described by a TypeScriptReactXmlElementDescriptor take their namespace descriptor from
    // it. Others use the HTML handling.
    if (descriptor instanceof TypeScriptReactXmlElementDescriptor) {
      return descriptor.getNSDescriptor();
    }
    return super.getNSDescriptor(element, ns, strict);
  }

  /**
   * Tag-name reference for JSX tags that tries several targets in a fixed order, falling back to
   * default tag resolution.
   */
  static class ReactTagNameReference extends TagNameReference {
    public ReactTagNameReference(ASTNode nameElement, boolean startTagFlag) {
      super(nameElement, startTagFlag);
    }

    @Override
    public PsiElement resolve() {
      XmlTag tag = getTagElement();
      if (nonJsxTag(tag)) {
        return super.resolve();
      }
      // The descriptor is read before the cached resolve so that it can be checked after the
      // import-binding case.
      XmlElementDescriptor descriptor = tag.getDescriptor();
      PsiElement variable = ResolveCache.getInstance(tag.getProject()).resolveWithCaching(this, RESOLVER, false,
                                                                                          false);

      // An imported binding wins only when it sits in the same top-level container as the tag.
      // Otherwise the TypeScript descriptor's declaration, if any, takes precedence over the
      // cached result.
      if (variable instanceof ES6ImportedBinding) {
        PsiElement resolvedContainer = TypeScriptPsiUtil.getTopLevelContainer(variable);
        PsiElement currentContainer = TypeScriptPsiUtil.getTopLevelContainer(tag);
        if (resolvedContainer != null && resolvedContainer.isEquivalentTo(currentContainer)) {
          return variable;
        }
      }
      if (descriptor instanceof TypeScriptReactXmlElementDescriptor) {
        PsiElement declaration = descriptor.getDeclaration();
        if (declaration != null) {
          return declaration;
        }
      }

      // The last resort, when neither the cache nor the descriptor gives a target, is the default
      // tag-name resolution.
      return variable != null ? variable : super.resolve();
    }

    /**
     * Plain delegation. resolve() checks for a null result through nonJsxTag before using the tag.
     */
    @Override
    public @Nullable XmlTag getTagElement() {
      return super.getTagElement();
    }
  }
}
