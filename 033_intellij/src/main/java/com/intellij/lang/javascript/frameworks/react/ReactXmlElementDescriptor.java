/*
 * Describes one tag in React markup and answers the editor's questions about its children, its
 * attributes and its declaration. Child elements come from a React namespace descriptor built in
 * the constructor. For tags that ReactXmlExtension treats as component names, attributes come from
 * the component's props. In TypeScript those props come from the generic prop type. Otherwise they
 * come from the members of a "props" namespace found through JSClassResolver. For other tags,
 * attributes declared by a TypeScript property signature are combined with those that the parent
 * namespace descriptor reports for the same tag, and all fields are fixed at construction.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactComponentUtil;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlElementsGroup;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.impl.schema.AnyXmlAttributeDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlElementDescriptor implements XmlElementDescriptor {
  /**
   * Attribute names dropped when parent descriptors are merged in; on tags with TypeScript
   * declarations, asking for either name stops before the parent descriptor is consulted.
   */
  private final static Collection<String> IGNORED_ATTRIBUTES = ContainerUtil.immutableSet("class", "for");

  @NotNull private final String myName;
  @NotNull private final PsiElement myContext;
  /**
   * When false, getDeclaration may return the parent descriptor's declaration instead of the
   * context element.
   */
  private final boolean myStrict;
  /**
   * Built from the same parent, context and strict flag; serves every child element lookup.
   */
  @Nullable private final ReactXmlElementNSDescriptor myDescriptor;
  /**
   * Source of the non-React descriptor used as a fallback for attributes and declarations; when
   * null, no fallback applies.
   */
  @Nullable private final XmlNSDescriptor myParentNSDescriptor;

  public ReactXmlElementDescriptor(@NotNull final String name,
                                   @NotNull PsiElement context,
                                   @Nullable XmlNSDescriptor parentNSDescriptor,
                                   boolean isStrict) {
    myName = name;
    myContext = context;
    myParentNSDescriptor = parentNSDescriptor;
    myStrict = isStrict;
    myDescriptor = new ReactXmlElementNSDescriptor(parentNSDescriptor, myContext, isStrict);
  }

  @Override
  public String getQualifiedName() {
    return myName;
  }

  @Override
  public String getDefaultName() {
    return myName;
  }

  @Override
  public XmlElementDescriptor[] getElementsDescriptors(XmlTag context) {
    XmlNSDescriptor nsDescriptor = getNSDescriptor();
    // Every tag offers the same children, namely the namespace's root descriptors queried without
    // a tag.
    if (nsDescriptor == null) return XmlElementDescriptor.EMPTY_ARRAY;
    return nsDescriptor.getRootElementsDescriptors(null);
  }


  @Override
  public XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag) {
    XmlNSDescriptor nsDescriptor = getNSDescriptor();
    return nsDescriptor == null ? null : nsDescriptor.getElementDescriptor(childTag);
  }

  @NotNull
  @Override
  public XmlAttributeDescriptor[] getAttributesDescriptors(@Nullable XmlTag context) {
    // Without a tag no attributes are listed, whereas the single-name lookup below accepts any
    // name in that case.
    if (context == null) return XmlAttributeDescriptor.EMPTY;

    if (ReactXmlExtension.isComponentName(context.getName())) {
      return getComponentProps(context);
    }

    return resolveTagAttributes(context);
  }

  @Override
  @Nullable
  public XmlAttributeDescriptor getAttributeDescriptor(@NonNls String attributeName, @Nullable XmlTag context) {
    // With no tag to inspect, any attribute name is accepted.
    if (context == null) return new AnyXmlAttributeDescriptor(attributeName);

    if (ReactXmlExtension.isComponentName(context.getName())) {
      return findComponentProp(attributeName, context);
    }

    return resolveTagAttribute(context, attributeName);
  }

  /**
   * Returns a descriptor for one component prop and falls back to AnyXmlAttributeDescriptor when
   * no member matches, so unknown props are still accepted. A TypeScript generic prop type wins
   * when it declares the name; otherwise the props namespace is searched.
   */
  @Nullable
  private static XmlAttributeDescriptor findComponentProp(@NonNls String attributeName, @NotNull XmlTag context) {
    if (DialectDetector.isTypeScript(context)) {
      XmlAttributeDescriptor genericPropAttribute = TypeScriptReactTagUtil
        .getXmlAttributeDescriptor(attributeName, TypeScriptReactComponentUtil.getGenericPropType(context));
      if (genericPropAttribute != null) {
        return genericPropAttribute;
      }
    }

    Ref<JSPsiElementBase> declaration = Ref.create();
    NamespaceInfo namespaceInfo = getPropsNamespace(context);
    boolean useRestrictedScope = useRestrictedByFilePropsNamespaceScope(namespaceInfo);
    GlobalSearchScope scope = useRestrictedScope ? getRestrictedByFilePropsNamespaceScope(context, namespaceInfo) : JSResolveUtil.getResolveScope(context);
    // Records the first member whose name equals the attribute and then returns false, which stops
    // the namespace walk at that match.
    Processor<JSPsiElementBase> processor = member -> {
      if (attributeName.equals(member.getName())) {
        declaration.set(member);
      }
      return declaration.isNull();
    };
    String namespace = namespaceInfo.myNamespace;
    JSClassResolver.getInstance().processNamespaceMembers(namespace, scope, processor);
    // The same processor is reused; because the ref is still empty, it records the first match
    // found in the wider resolve scope.
    if (declaration.isNull() && useRestrictedScope) {
      // processing again with non-restricted scope if nothing is found 
      JSClassResolver.getInstance().processNamespaceMembers(
        namespace,
        JSResolveUtil.getResolveScope(context),
        processor
      );
    }

    if (!declaration.isNull()) {
      // The weak-resolve flag tells the descriptor whether the component was found only indirectly
      // or by tag name.
      return ReactAttributeDescriptor.create(attributeName, declaration.get(), namespaceInfo.myIsWeakResolve);
    }

    return new AnyXmlAttributeDescriptor(attributeName);
  }

  /**
   * Lists all props of a component tag. Members with a null name are skipped, and duplicate names
   * keep only the first member seen. For example, two "title" members from different files yield
   * one descriptor.
   */
  private static XmlAttributeDescriptor[] getComponentProps(@NotNull XmlTag context) {
    if (DialectDetector.isTypeScript(context)) {
      JSType type = TypeScriptReactComponentUtil.getGenericPropType(context);
      return TypeScriptReactTagUtil.getXmlAttributeDescriptors(type);
    }

    NamespaceInfo namespaceInfo = getPropsNamespace(context);
    GlobalSearchScope scope = getPropsNamespaceScope(context, namespaceInfo);
    Collection<JSPsiElementBase> members = JSClassResolver.getInstance().findNamespaceMembers(namespaceInfo.myNamespace, scope);
    if (!members.isEmpty()) {
      List<XmlAttributeDescriptor> result = ContainerUtil.newSmartList();
      Set<String> added = ContainerUtil.newHashSet();
      for (JSPsiElementBase member : members) {
        String name = member.getName();
        if (name != null) {
          if (added.add(name)) {
            result.add(ReactAttributeDescriptor.create(name, member, namespaceInfo.myIsWeakResolve));
          }
        }
      }
      return result.toArray(XmlAttributeDescriptor.EMPTY);
    }
    else {
      return XmlAttributeDescriptor.EMPTY;
    }
  }

  /**
   * Picks the file-restricted scope when the component sits in a CommonJS module, and the plain
   * resolve scope otherwise.
   */
  private static GlobalSearchScope getPropsNamespaceScope(@NotNull XmlTag context, @NotNull NamespaceInfo namespace) {
    if (useRestrictedByFilePropsNamespaceScope(namespace)) {
      return getRestrictedByFilePropsNamespaceScope(context, namespace);
    }

    return JSResolveUtil.getResolveScope(context);
  }

  @NotNull
  private static GlobalSearchScope getRestrictedByFilePropsNamespaceScope(@NotNull XmlTag context, @NotNull NamespaceInfo info) {
    GlobalSearchScope defaultScope = JSResolveUtil.getResolveScope(context);
    VirtualFile file = PsiUtilCore.getVirtualFile(info.myComponent);
    // A component with no virtual file cannot be matched by file, so the unrestricted scope is
    // used.
    if (file == null) {
      return defaultScope;
    }

    return new DelegatingGlobalSearchScope(defaultScope) {
      @Override
      public boolean contains(@NotNull VirtualFile candidate) {
        if (!super.contains(candidate)) return false;

        PsiFile psiFile = context.getManager().findFile(candidate);
        if (!(psiFile instanceof JSFile)) return false;

        JSFile jsCandidateFile = (JSFile)psiFile;
        return !jsCandidateFile.isCommonJSModule() || candidate.equals(file);
      }
    };
  }

  /**
   * Restriction applies only when a component was resolved and its containing file is a CommonJS
   * JS file.
   */
  private static boolean useRestrictedByFilePropsNamespaceScope(@NotNull NamespaceInfo namespace) {
    PsiElement resolvedElement = namespace.myComponent;
    if (resolvedElement == null) return false;

    PsiFile psiFile = resolvedElement.getContainingFile();
    if (!(psiFile instanceof JSFile)) return false;

    JSFile jsFile = (JSFile)psiFile;
    return jsFile.isCommonJSModule();
  }

  @NotNull
  private static NamespaceInfo getPropsNamespace(@NotNull XmlTag context) {
    PsiReference reference = context.getReference();
    PsiNamedElement component = null;
    boolean isWeakResolve = false;
    if (reference != null) {
      PsiElement resolve = reference.resolve();
      Collection<PsiElement> elements = ReactXmlExtension.getElementsByImport(resolve, false);
      PsiElement element = ContainerUtil.getFirstItem(elements);
      if (element instanceof JSCallExpression) {
        isWeakResolve = true;
        element = ContainerUtil.getFirstItem(ReactXmlExtension.resolveCallExpression((JSCallExpression)element));
      }

      // Anything that is not a named element leaves the component null.
      component = ObjectUtils.tryCast(element, PsiNamedElement.class);
    }

    String name;
    if (component != null && component.getName() != null) {
      name = component.getName();
    }
    else {
      name = context.getName();
      isWeakResolve = true;
    }

    String namespace = name + ".props";
    if (component instanceof JSClass) {
      JSVariable props = ((JSClass)component).findFieldByName("props");
      if (props != null) {
        JSType type = props.getType();
        if (type instanceof JSNamedType) {
          namespace = type.getTypeText();
        }
      }
    }

    return new NamespaceInfo(component, namespace, isWeakResolve);
  }

  @NotNull
  private XmlAttributeDescriptor[] resolveTagAttributes(XmlTag context) {
    XmlAttributeDescriptor[] typeScriptProperties = getPropertyAttributes(context);
    XmlElementDescriptor elementDescriptor = getXmlElementDescriptorFormParent(context);
    if (elementDescriptor != null && !(elementDescriptor instanceof ReactXmlElementDescriptor)) {
      return mergeAttributes(typeScriptProperties, elementDescriptor.getAttributesDescriptors(context));
    }

    return typeScriptProperties;
  }

  private static XmlAttributeDescriptor[] getPropertyAttributes(XmlTag context) {
    TypeScriptPropertySignature property = TypeScriptReactTagUtil.resolveTag(context);
    XmlAttributeDescriptor[] typeScriptProperties = XmlAttributeDescriptor.EMPTY;
    if (property != null) {
      typeScriptProperties = TypeScriptReactTagUtil.getXmlAttributeDescriptors(property);
    }
    return typeScriptProperties;
  }

  @NotNull
  protected XmlAttributeDescriptor[] mergeAttributes(@NotNull XmlAttributeDescriptor[] typeScriptProperties,
                                                     @NotNull XmlAttributeDescriptor[] parentDescriptors) {
    // Either early return hands back the other input array itself, without copying or filtering by
    // IGNORED_ATTRIBUTES.
    if (parentDescriptors.length == 0) return typeScriptProperties;
    if (typeScriptProperties.length == 0) return parentDescriptors;

    List<XmlAttributeDescriptor> result = ContainerUtil.newArrayList(typeScriptProperties);
    // TypeScript names are lower-cased, while parent names are only stripped of dashes before
    // lookup. For example, parent "aria-label" becomes "arialabel" and is skipped when TypeScript
    // declares "ariaLabel", but parent "onClick" stays "onClick" and does not match "onclick".
    Set<String> names = Arrays.stream(typeScriptProperties)
      .map(el -> StringUtil.toLowerCase(el.getName()))
      .collect(Collectors.toSet());

    for (XmlAttributeDescriptor descriptor : parentDescriptors) {
      String name = descriptor.getName();
      // The ignored-name check uses the parent's raw name.
      if (IGNORED_ATTRIBUTES.contains(name)) continue;

      if (!names.contains(normalizeAttributeName(name))) {
        result.add(descriptor);
      }
    }

    return result.toArray(XmlAttributeDescriptor.EMPTY);
  }

  /**
   * An exact TypeScript match is returned at once. A name that matches a declared property only
   * after lower-casing and dash removal, or an ignored name, returns null when TypeScript
   * declarations exist. For example, "tab-index" against a declared "tabIndex" normalizes to
   * "tabindex" and ends here with null. All other names go to the parent descriptor.
   */
  private XmlAttributeDescriptor resolveTagAttribute(XmlTag context, @NonNls String attributeName) {
    TypeScriptPropertySignature property = TypeScriptReactTagUtil.resolveTag(context);
    boolean hasTypeScriptDeclarations = property != null;
    if (hasTypeScriptDeclarations) {
      Ref<XmlAttributeDescriptor> resultRef = Ref.create();
      Collection<String> lowCaseNames = ContainerUtil.newHashSet();

      // The walk stops at the exact match, so lowCaseNames holds only the names visited before it.
      TypeScriptReactTagUtil.processAttributes(property, el -> {
        String name = el.getMemberName();
        if (name.equals(attributeName)) {
          resultRef.set(TypeScriptReactTagUtil.createAttributeDescriptor(el, false));
          return false;
        }

        lowCaseNames.add(StringUtil.toLowerCase(name));
        return true;
      });

      if (!resultRef.isNull() || lowCaseNames.contains(normalizeAttributeName(StringUtil.toLowerCase(attributeName)))
          || IGNORED_ATTRIBUTES.contains(attributeName)) {
        return resultRef.isNull() ? null : resultRef.get();
      }
    }

    XmlElementDescriptor elementDescriptor = getXmlElementDescriptorFormParent(context);

    if (elementDescriptor != null) {

      if (!(elementDescriptor instanceof ReactXmlElementDescriptor)) {
        XmlAttributeDescriptor attributeDescriptor = elementDescriptor.getAttributeDescriptor(attributeName, context);
        //attributes from HTML tags are allowed always
        return attributeDescriptor != null ? attributeDescriptor : getEmptyAttributeValue(attributeName, hasTypeScriptDeclarations);
      }
      else {
        // With TypeScript declarations present the result is null; otherwise any name is accepted.
        return getEmptyAttributeValue(attributeName, hasTypeScriptDeclarations);
      }
    }

    return getEmptyAttributeValue(attributeName, hasTypeScriptDeclarations);
  }

  private static String normalizeAttributeName(@NotNull String attributeName) {
    //also react supports attribute names in dash-case form
    return attributeName.replace("-", "");
  }

  @Nullable
  private static XmlAttributeDescriptor getEmptyAttributeValue(@NotNull String attributeName, boolean strict) {
    return strict ? null : new AnyXmlAttributeDescriptor(attributeName);
  }

  @Override
  @Nullable
  public XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute) {
    // Looks the attribute up by name against its owning tag.
    return getAttributeDescriptor(attribute.getName(), attribute.getParent());
  }

  @Override
  public XmlNSDescriptor getNSDescriptor() {
    return myDescriptor;
  }

  @Override
  @Nullable
  public XmlElementsGroup getTopGroup() {
    return null;
  }

  @Override
  public int getContentType() {
    // Component tags report mixed content; all other tags report 1.
    return ReactXmlExtension.isComponentName(myName) ? CONTENT_TYPE_MIXED : 1;
  }

  @Override
  @Nullable
  public String getDefaultValue() {
    return null;
  }

  @Override
  @Nullable
  public PsiElement getDeclaration() {
    // Only non-strict descriptors for non-component tags in a tag context try the parent's
    // declaration. A null parent declaration, or a React parent descriptor, falls back to the
    // context element.
    if (!myStrict && myContext instanceof XmlTag && !ReactXmlExtension.isComponentName(myName)) {
      //resolve to html etc. tags
      XmlElementDescriptor descriptor = getXmlElementDescriptorFormParent((XmlTag)myContext);
      if (descriptor != null && !(descriptor instanceof ReactXmlElementDescriptor)) {
        PsiElement declaration = descriptor.getDeclaration();
        if (declaration != null) return declaration;
      }
    }

    return myContext;
  }

  @Override
  public String getName(PsiElement context) {
    return getName();
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public void init(PsiElement element) {
  }

  /**
   * Returns null when there is no tag or no parent namespace descriptor.
   */
  private XmlElementDescriptor getXmlElementDescriptorFormParent(@Nullable XmlTag context) {
    if (context != null && myParentNSDescriptor != null) {
      return myParentNSDescriptor.getElementDescriptor(context);
    }

    return null;
  }

  @Override
  @NotNull
  public Object[] getDependences() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  /**
   * Result of props-namespace resolution: the component, which may be null, the namespace name to
   * search, and whether the resolve was weak.
   */
  static class NamespaceInfo {
    @Nullable private final PsiElement myComponent;
    @NotNull private final String myNamespace;
    private final boolean myIsWeakResolve;

    public NamespaceInfo(@Nullable PsiElement component, @NotNull String namespace, boolean isWeakResolve) {
      myComponent = component;
      myNamespace = namespace;
      myIsWeakResolve = isWeakResolve;
    }
  }
}
