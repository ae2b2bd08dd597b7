/*
 * Implements the reference behind a name in an EL expression: resolution, completion, rename,
 * highlighting and quick fixes. The constructor fixes the reference kind once from the
 * expression's parent: a function name, a namespace prefix, or a variable or property name.
 * Resolution goes through ResolveCache and MyResolver into resolveInner, which dispatches on that
 * kind and caches the results per reference. getVariants drives ELResolveUtil.process with a
 * collecting processor for completion. getQuickFixes uses the qualifier's type and the surrounding
 * attribute or function call to offer fixes that create a missing property, method or bean
 * property.
 */
package com.intellij.psi.impl.source.jsp.el.impl;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.ELFunctionInsertHandler;
import com.intellij.codeInsight.completion.JavaLookupElementBuilder;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.daemon.impl.quickfix.CreateMethodQuickFix;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.icons.AllIcons;
import com.intellij.jsp.impl.FunctionDescriptor;
import com.intellij.jsp.impl.MethodSignatureAwareAttributeDescriptor;
import com.intellij.jsp.impl.TldDescriptor;
import com.intellij.jsp.impl.TypeAwareAttributeDescriptor;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.references.CreatePropertyFix;
import com.intellij.lang.properties.references.PropertiesCompletionContributor;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiBundle;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaReference;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.beanProperties.CreateBeanPropertyFixes;
import com.intellij.psi.impl.source.DummyHolderFactory;
import com.intellij.psi.impl.source.SourceTreeToPsiMap;
import com.intellij.psi.impl.source.jsp.JspFileIndex;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.impl.source.xml.PossiblePrefixReference;
import com.intellij.psi.impl.source.xml.SchemaPrefixReference;
import com.intellij.psi.infos.CandidateInfo;
import com.intellij.psi.jsp.JspImplicitVariable;
import com.intellij.psi.jsp.el.ELCallExpression;
import com.intellij.psi.jsp.el.ELExpression;
import com.intellij.psi.jsp.el.ELFunctionCallExpression;
import com.intellij.psi.jsp.el.ELLambdaExpression;
import com.intellij.psi.jsp.el.ELLambdaParameters;
import com.intellij.psi.jsp.el.ELLiteralExpression;
import com.intellij.psi.jsp.el.ELParameterList;
import com.intellij.psi.jsp.el.ELSliceExpression;
import com.intellij.psi.jsp.el.ELTokenType;
import com.intellij.psi.jsp.el.ELVariable;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PropertyUtil;
import com.intellij.psi.util.PsiFormatUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CharTable;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.NullableFunction;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlNSDescriptor;

import gnu.trove.THashSet;
import gnu.trove.TObjectHashingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference in EL expression
 */
public class ELReference implements PsiPolyVariantReference, EmptyResolveMessageProvider, LocalQuickFixProvider, PossiblePrefixReference, PsiJavaReference{

  /**
   * The EL expression whose text this reference covers. Every kind-specific decision below also
   * reads its parent.
   */
  private final ELExpression myElement;
  private static final int FUNC_REF = 1;
  private static final int NAMESPACE_REF = 2;
  private static final int VARIABLE_OR_NAMESPACE_REF = 3;
  /**
   * Holds one of the three kind constants above. It is set only in the constructor and never
   * changes.
   */
  private final int myKind;

  /**
   * Chooses the kind from the parent. Under a function call, every child other than the call's
   * namespace is the function name. So in "prefix:name", "name" gets FUNC_REF and "prefix" gets
   * NAMESPACE_REF. Under any other parent the kind is VARIABLE_OR_NAMESPACE_REF.
   */
  public ELReference(final ELExpression element) {
    myElement = element;
    final PsiElement parent = myElement.getParent();
    if(parent instanceof ELFunctionCallExpression){
      if(((ELFunctionCallExpression)parent).getNamespace() != myElement){
        myKind = FUNC_REF;
      }
      else{
        myKind = NAMESPACE_REF;
      }
    }
    else{
      myKind = VARIABLE_OR_NAMESPACE_REF;
    }

  }

  /**
   * Keeps methods declared in java.lang.Object out of completion. A method with no containing
   * class is still accepted.
   */
  private static boolean acceptMethodCompletion(final PsiMethod psiMethod) {
    final PsiClass aClass = psiMethod.getContainingClass();
    return aClass == null || !"java.lang.Object".equals(aClass.getQualifiedName());
  }

  public ELExpression getElement() {
    return myElement;
  }

  /**
   * For a literal, the range drops the first and last characters, which are the quotes. For
   * "'abc'" (length 5), the range is 1..4 and covers abc.
   */
  public TextRange getRangeInElement() {
    if(myElement instanceof ELLiteralExpression){
      return new TextRange(1, myElement.getTextLength()-1);
    }
    else{
      return new TextRange(0, myElement.getTextLength());
    }
  }

  /**
   * Returns the single result when there is exactly one. With several results, it returns the
   * first one that is a simple property getter. With none, or several and no getter, it returns
   * null.
   */
  public PsiElement resolve() {
    final ResolveResult[] results = multiResolve(false);
    if (results.length != 1) {
      if (results.length > 1) {
        for (ResolveResult result : results) {
          final PsiElement psiElement = result.getElement();
          if (psiElement instanceof PsiMethod && PropertyUtil.isSimplePropertyGetter((PsiMethod)psiElement)) return psiElement;
        }
      }
      return null;
    }
    return results[0].getElement();
  }

  /**
   * A literal's quotes are removed so that the name matches property keys and property names.
   */
  @NotNull
  public String getCanonicalText(){
    final String s = myElement.getText();
    return myElement instanceof ELLiteralExpression ? StringUtil.unquoteString(s) : s;
  }

  /**
   * For a variable or property name with a qualifier, the new name is treated as an accessor name
   * and turned into a property name, so "getFoo" becomes "foo". If the new name is not an accessor
   * name, it is used as given. Every kind reaches the rewrite, and the method always returns null
   * instead of the new element.
   */
  @Nullable
  public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException{
    String name = newElementName;
    boolean doRename = myKind == FUNC_REF || myKind == NAMESPACE_REF;
    if(myKind == VARIABLE_OR_NAMESPACE_REF){
      if (getContext() != null) {
        name = PropertyUtil.getPropertyName(newElementName);
        if (name == null) name = newElementName;
      }
      doRename = true;
    }
    if(doRename){
      // Only the first child leaf, the name token, is replaced. Its token type is reused so the
      // new leaf lexes the same way as the old one.
      final PsiElement originalPsi = myElement.getFirstChild();
      final CharTable table = SharedImplUtil.findCharTableByTree(SourceTreeToPsiMap.psiElementToTree(originalPsi));
      final IElementType tokenType = myElement.getNode().getFirstChildNode().getElementType();
      // A string literal keeps its original quote characters. For old text "'foo'" and new name
      // "bar", the new token text is "'bar'".
      if (tokenType == ELTokenType.JSP_EL_STRING_LITERAL) {
        final String oldText = myElement.getText();
        name = oldText.substring(0, 1) + name + oldText.substring(oldText.length() - 1);
      }
      final TreeElement newNameElement = ASTFactory.leaf(tokenType, name);

      // The new leaf is added to a dummy holder that shares the file's char table. This gives it a
      // parent before replace() moves it into the real tree.
      final FileElement dummyFileElement = DummyHolderFactory.createHolder(myElement.getManager(), myElement, table).getTreeElement();
      dummyFileElement.rawAddChildren(newNameElement);
      originalPsi.replace(newNameElement.getPsi());
    }
    return null;
  }

  /**
   * Rebinding to another element is not supported, so this always returns null.
   */
  @Nullable
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    return null;
  }

  /**
   * Soft references are not reported as errors when unresolved. A variable or property name used
   * directly inside a slice (index) expression is always hard. Any other variable or property name
   * is soft or hard depending on its qualifier. A namespace prefix is soft when another file
   * includes this one, since the prefix may be declared there.
   */
  public boolean isSoft(){
    if(myKind == VARIABLE_OR_NAMESPACE_REF){
      final PsiElement parent = myElement.getParent();
      if(parent instanceof ELSliceExpression) return false;

      final ELExpression context = getContext();
      return isSoftContext(context, myElement.getContainingFile());
    }
    else if(myKind == NAMESPACE_REF){
      final PsiFile file = myElement.getContainingFile();
      return JspFileIndex.getInstance(file.getProject()).getFirstIncludingFile(file) != null;
    }

    return false;
  }

  /**
   * No qualifier means hard. A qualifier whose first reference resolves to a
   * JspImplicitVariableWithCustomResolve is also hard. An array type is soft, and so is a class
   * that ELResolveUtil treats as a Map or List. Any other resolved class except java.lang.Object
   * is hard. Object, an unresolved or invalid class type, and any other or missing type are all
   * soft.
   */
  public static boolean isSoftContext(final ELExpression context, final PsiFile containingFile) {
    if (context == null) return false;
    final PsiReference[] references = context.getReferences();
    final PsiElement resolve = references.length > 0 ? references[0].resolve() : null;

    if (resolve instanceof JspImplicitVariableWithCustomResolve) return false;

    final PsiType type = ELResolveUtil.resolveContextAsType(context);
    if (type instanceof PsiArrayType) return true;

    if (type instanceof PsiClassType) {
      // An invalid type is not resolved. The empty result has no element, so the method falls
      // through to soft.
      final PsiClassType.ClassResolveResult resolveResult = type.isValid() ? ((PsiClassType)type).resolveGenerics() : PsiClassType.ClassResolveResult.EMPTY;
      final PsiClass aClass = resolveResult.getElement();
      if (aClass != null) {
        final String qName = aClass.getQualifiedName();
        if (ELResolveUtil.isMapOrListSpecialType(aClass, containingFile)) return true;
        if (!"java.lang.Object".equals(qName)) return false;
      }
    }

    return true;
  }

  /**
   * Returns the qualifier expression that this name is accessed on. A null result is treated below
   * as an unqualified top-level variable.
   */
  @Nullable
  public ELExpression getContext(){
    return ELResolveUtil.getContext(myElement);
  }

  @NotNull
  public String getUnresolvedMessagePattern(){
    if(myKind == FUNC_REF || myKind == NAMESPACE_REF){
      return PsiBundle.message(myKind == FUNC_REF ? "el.cannot.resolve.function" : "el.cannot.resolve.namespace");
    }
    String messageKey;
    final ELExpression context = getContext();
    if (context == null) messageKey = "el.cannot.resolve.variable";
    else {
      // name can be method first argument or/and model component name
      messageKey = myElement.getParent().getNextSibling() instanceof ELParameterList ?
                   "el.cannot.resolve.method" :
                   "el.cannot.resolve.property";
    }
    return PsiBundle.message(messageKey);
  }

  /**
   * Matches against every resolve result, not only the one resolve() would pick, so a reference
   * with several results still counts for each of them.
   */
  public boolean isReferenceTo(final PsiElement element){
    final ResolveResult[] results = multiResolve(false);
    for (ResolveResult result : results) {
      if (areEquivalent(element, result.getElement())) return true;
    }
    return false;
  }

  /**
   * An implicit variable declared by an attribute value matches another attribute value with the
   * same value text, even if they are different elements. Otherwise a resolved target is compared
   * with the PSI manager's equivalence. An unresolved reference still matches a property whose
   * unescaped key equals the canonical text.
   */
  private boolean areEquivalent(final PsiElement element, final PsiElement resolved) {
    if (element instanceof XmlAttributeValue && resolved instanceof JspImplicitVariable) {
      if (((JspImplicitVariable)resolved).getDeclaration() instanceof XmlAttributeValue) {
        return ((XmlAttributeValue)((JspImplicitVariable)resolved).getDeclaration()).getValue().equals(((XmlAttributeValue)element).getValue());
      }
    }
    if (resolved != null) {
      return element.getManager().areElementsEquivalent(element, resolved);
    }
    else {
      if (element instanceof IProperty) {
        if (Comparing.strEqual(((IProperty)element).getUnescapedKey(), getCanonicalText())) {
          return true;
        }
      }
    }
    return false;
  }

  @NotNull
  private JavaResolveResult[] resolveInner(){
    if(myKind == FUNC_REF){
      final XmlNSDescriptor nsDescriptor = getFunctionNsDescriptor();
      if(nsDescriptor instanceof TldDescriptor){
        final FunctionDescriptor functionDescriptor = ((TldDescriptor)nsDescriptor).getFunctionDescriptor(getCanonicalText());
        if(functionDescriptor != null){
          final XmlTag tag = functionDescriptor.getTag();
          // The function's result type and descriptor are stored on the declaring tag. Type
          // inference and getFunctionDescriptor read them later, so they are only present once
          // this resolve has run.
          tag.putUserData(ELResolveUtil.EL_VARS_TYPE, functionDescriptor.getResultType());
          tag.putUserData(ELResolveUtil.EL_FUNCTION_DESCRIPTOR, functionDescriptor);
          return toResolveResults(tag);
        }
        else{
          return JavaResolveResult.EMPTY_ARRAY;
        }
      }
    }
    else if(myKind == NAMESPACE_REF){
      return toResolveResults(SchemaPrefixReference.resolvePrefix(myElement, myElement.getText()));
    }
    else if (myKind == VARIABLE_OR_NAMESPACE_REF) {
      PsiElement parent = myElement.getParent();
      // A lambda parameter resolves to itself. It may sit inside a parameter list, or be the first
      // expression of a lambda expression.
      if (parent instanceof ELLambdaParameters || parent instanceof ELLambdaExpression && ((ELLambdaExpression)parent).getELExpressionList().indexOf(myElement) == 0) {
        return new JavaResolveResult[] {new CandidateInfo(myElement, PsiSubstitutor.EMPTY)};
      }
      return ELResolveUtil.resolveElement(myElement);
    }

    return JavaResolveResult.EMPTY_ARRAY;
  }

  @NotNull
  private static JavaResolveResult[] toResolveResults(final PsiElement element) {
    if (element != null) {
      return new JavaResolveResult[]{new CandidateInfo(element, PsiSubstitutor.EMPTY)};
    } else {
      return JavaResolveResult.EMPTY_ARRAY;
    }
  }

  @Nullable
  private XmlNSDescriptor getFunctionNsDescriptor(){
    if(myKind != FUNC_REF) return null;

    final ELVariable namespaceVar = ((ELFunctionCallExpression)myElement.getParent()).getNamespace();

    final ELReference reference = (ELReference)namespaceVar.getReferences()[0];
    return reference.getNsDescriptor();
  }

  @Nullable
  private XmlNSDescriptor getNsDescriptor(){
    return getNsDescriptorByPrefix(getCanonicalText());
  }

  @Nullable
  private XmlNSDescriptor getNsDescriptorByPrefix(final String prefix) {
    if (myKind == NAMESPACE_REF){
      final XmlTag tag = PsiTreeUtil.getParentOfType(myElement, XmlTag.class, false);
      if (tag == null) return null;
      final String ns = tag.getNamespaceByPrefix(prefix);
      if (!ns.equals("")) {
        return tag.getNSDescriptor(ns, true);
      }
    }

    return null;
  }

  @NotNull
  public Object[] getVariants(){
    if(myKind == VARIABLE_OR_NAMESPACE_REF || myKind == NAMESPACE_REF){
      // Duplicates are removed as items are collected. Implicit variables are equal when both name
      // and type match, and they hash by name. Any other object uses its own equals and hashCode.
      final Collection<Object> result = new THashSet<Object>(new TObjectHashingStrategy<Object>() {
        public int computeHashCode(Object object) {
          if (object instanceof JspImplicitVariable) {
            final String name = ((JspImplicitVariable)object).getName();
            if (name != null) return name.hashCode();
          }
          return object.hashCode();
        }

        public boolean equals(Object o1, Object o2) {
          if (o1 instanceof JspImplicitVariable && o2 instanceof JspImplicitVariable) {
            return Comparing.equal(((JspImplicitVariable)o1).getName(),((JspImplicitVariable)o2).getName()) && Comparing.equal(((JspImplicitVariable)o1).getType(),((JspImplicitVariable)o2).getType());
          }
          return o1.equals(o2);
        }
      });

      // During completion the reference lives in a copy of the file. Processing runs on the
      // original element so the surrounding tags and context are the real ones.
      final ELExpression element = (ELExpression)CompletionUtil.getOriginalOrSelf(myElement);
      ELResolveUtil.process(element, new ELElementProcessor() {

        final XmlTag t = PsiTreeUtil.getParentOfType(element, XmlTag.class);
        // Namespace prefixes are offered at top level, or inside a slice when the element is not a
        // literal. A quoted key in brackets therefore gets no prefixes.
        final boolean acceptNsPrefixes = ELResolveUtil.getContext(element) == null ||
                                   element.getParent() instanceof ELSliceExpression && !(element instanceof ELLiteralExpression);
        final boolean allowMethodNameCompletion = ELResolveUtil.allowPropertyMethodName(element);

        // An accessor is offered as a bare property name with its type, unless method names are
        // allowed here. In that case, or when the method is not an accessor, it is offered as a
        // method if method-name completion applies. Any parentheses inserted afterward depend on
        // whether the method takes parameters.
        public boolean processMethod(final PsiMethod psiElement) {
          if (acceptMethodCompletion(psiElement)) {
            final String propertyName = PropertyUtil.getPropertyName(psiElement);
            if (propertyName != null && !allowMethodNameCompletion) {
              final PsiType type = PropertyUtil.getPropertyType(psiElement);
              // PropertyUtil found a property name for this method, so a property type is expected
              // to exist.
              assert type != null;
              result.add(LookupElementBuilder.create(propertyName).withIcon(AllIcons.Nodes.Property).withTypeText(type.getPresentableText()));
            }
            else if (ELResolveUtil.allowMethodNameCompletion(element)) {
              LookupElementBuilder builder = JavaLookupElementBuilder.forMethod(psiElement, PsiSubstitutor.EMPTY);
              if (ELResolveUtil.allowMethodParameters(element, psiElement)) {
                builder = builder.withInsertHandler(psiElement.getParameterList().getParametersCount() == 0 ? ParenthesesInsertHandler.NO_PARAMETERS : ParenthesesInsertHandler.WITH_PARAMETERS);
              }
              result.add(builder);
            }
          }
          return true;
        }

        @Override
        public boolean processField(PsiField field) {
          result.add(JavaLookupElementBuilder.forField(field).withTypeText(field.getType().getPresentableText()));
          return true;
        }

        @Override
        public boolean processProperty(final IProperty property) {
          result.add(property);
          return true;
        }

        // Substitutors are ignored, so member types are shown unsubstituted.
        @Override
        public void setSubstitutor(final PsiSubstitutor substitutor) {
        }

        // A null name hint asks the walk for every name rather than a single one.
        @Nullable
        public String getNameHint() {
          return null;
        }

        // A prefix bound to a TLD expands into its functions, each written with the prefix, so "p"
        // with function "f" gives "p:f". The bare prefix is then not added. Any other prefix is
        // added as-is when prefixes are accepted.
        public boolean processNSPrefix(final String prefix){
          if (t != null && acceptNsPrefixes) {
            final XmlNSDescriptor nsDescriptor = t.getNSDescriptor(t.getNamespaceByPrefix(prefix), true);

            if(nsDescriptor instanceof TldDescriptor){
              final TldDescriptor tldDescriptor = (TldDescriptor)nsDescriptor;
              addFunctionVariants(tldDescriptor, prefix + ":", result);
              return true;
            }
          }

          if (acceptNsPrefixes) result.add(prefix);
          return true;
        }

        public boolean processVariable(final PsiVariable psiElement){
          result.add(psiElement);
          return true;
        }

        @Override
        public boolean processVariable(final ELVariable var) {
          result.add(var);
          return true;
        }
      });

      // Converts the collected objects into lookup items. Properties become property variants, and
      // lookup builders and prefix strings pass through. Variables become builders whose object is
      // the implicit variable's declaration when it has one. Nulls are dropped by mapNotNull.
      final List<Object> objects = ContainerUtil.mapNotNull(result, new NullableFunction<Object, Object>() {
        public Object fun(final Object o) {
          if (o instanceof IProperty) {
            return PropertiesCompletionContributor.createVariant((IProperty)o);
          }
          if (!(o instanceof PsiVariable)) return o;
          PsiVariable variable = (PsiVariable)o;
          PsiElement declaration = null;
          if (variable instanceof JspImplicitVariable) {
            declaration = ((JspImplicitVariable)variable).getDeclaration();
          }
          LookupElementBuilder builder = LookupElementBuilder.create(declaration != null ? declaration : variable, variable.getName());
          builder = builder.withTypeText(variable.getType().getPresentableText());
          if (variable instanceof ItemPresentation) {
            builder = builder.withIcon(((ItemPresentation)variable).getIcon(false));
            final String locationString = ((ItemPresentation)variable).getLocationString();
            if (StringUtil.isNotEmpty(locationString)) {
              // The location string is shown greyed after the name, for example " (page)" for a
              // location of "page".
              builder = builder.withTailText(" (" + locationString + ")", true);
            }
          }
          return builder;
        }
      });

      return ArrayUtil.toObjectArray(objects);
    }
    else if(myKind == FUNC_REF){
      // A function name with no TLD namespace gets no variants.
      final XmlNSDescriptor nsDescriptor = getFunctionNsDescriptor();
      if(nsDescriptor instanceof TldDescriptor){
        final List<Object> result = new ArrayList<Object>(10);
        addFunctionVariants((TldDescriptor)nsDescriptor, "", result);
        return ArrayUtil.toObjectArray(result);
      }
    }

    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  /**
   * Each function becomes a bold item with the function icon and the declared return type. The
   * insert handler is ELFunctionInsertHandler. When the function maps to a Java method, the
   * formatted method signature is added as tail text.
   */
  private static void addFunctionVariants(final TldDescriptor tldDescriptor, final String prefix, final Collection<Object> result){
    for (String functionName : tldDescriptor.getFunctionNames()) {
      final FunctionDescriptor descriptor = tldDescriptor.getFunctionDescriptor(functionName);
      functionName = prefix + functionName;
      LookupElementBuilder lookup = LookupElementBuilder.create(descriptor.getTag(), functionName).bold().
                                      withIcon(PlatformIcons.FUNCTION_ICON).
                                      withTypeText(descriptor.getFunctionReturnType()).
                                      withInsertHandler(new ELFunctionInsertHandler());
      final PsiMethod method = descriptor.getReferencedMethod();
      if (method != null) {
        final String tail = PsiFormatUtil.formatMethod(method, PsiSubstitutor.EMPTY, 256, 3);
        lookup = lookup.withTailText(tail);
      }
      result.add(lookup);
    }
  }

  @Nullable
  public static FunctionDescriptor getFunctionDescriptor(@NotNull final XmlTag tag) {
    return (FunctionDescriptor)tag.getUserData(ELResolveUtil.EL_FUNCTION_DESCRIPTOR);
  }

  /**
   * Scope-processor variant walking is a no-op here; completion uses getVariants instead.
   */
  public void processVariants(@NotNull final PsiScopeProcessor processor){
  }

  @NotNull
  public JavaResolveResult advancedResolve(boolean incompleteCode) {
    final ResolveCache resolveCache = ResolveCache.getInstance(getElement().getProject());
    final JavaResolveResult[] results = (JavaResolveResult[])resolveCache.resolveWithCaching(this, MyResolver.INSTANCE, false, false);
    return results.length > 0 ?  results[0] : JavaResolveResult.EMPTY;
  }

  @NotNull
  public JavaResolveResult[] multiResolve(boolean incompleteCode) {
    final ResolveCache resolveCache = ResolveCache.getInstance(getElement().getProject());
    return (JavaResolveResult[])resolveCache.resolveWithCaching(this, MyResolver.INSTANCE, false, false);
  }

  /**
   * A stateless singleton passed to ResolveCache that delegates to resolveInner on each cache
   * miss.
   */
  static class MyResolver implements ResolveCache.PolyVariantResolver<ELReference>{

    static final MyResolver INSTANCE = new MyResolver();

    @NotNull
    public JavaResolveResult[] resolve(@NotNull final ELReference ref, final boolean incompleteCode) {
      return ref.resolveInner();
    }
  }

  /**
   * Fixes are offered only for a qualified variable or property name with non-empty text, and only
   * when the qualifier's type resolves to a class. For a PropertyResourceBundle qualifier, the fix
   * creates a property. An attribute with a method signature gets a create-method fix. Otherwise
   * bean-property fixes are built with an expected type from the attribute or function parameter,
   * which may be null.
   */
  public LocalQuickFix[] getQuickFixes() {
    if(myKind != VARIABLE_OR_NAMESPACE_REF) return LocalQuickFix.EMPTY_ARRAY;
    final String propertyName = getCanonicalText();

    if (!StringUtil.isNotEmpty(propertyName)) return LocalQuickFix.EMPTY_ARRAY;

    final ELExpression context = getContext();
    if (context == null) return LocalQuickFix.EMPTY_ARRAY;
    final PsiType contextType = ELResolveUtil.resolveContextAsType(context);
    if (contextType instanceof PsiClassType) {
      final PsiClass aClass = ((PsiClassType)contextType).resolve();
      if (aClass != null) {
        if ("java.util.PropertyResourceBundle".equals(aClass.getQualifiedName())) {
          return new LocalQuickFix[]{new CreatePropertyFix(myElement, propertyName, null)};
        }
        PsiType type = null;
        final XmlAttribute xmlAttribute = PsiTreeUtil.getParentOfType(context, XmlAttribute.class);
        if (xmlAttribute != null) {
          final XmlAttributeDescriptor descriptor = xmlAttribute.getDescriptor();
          if (descriptor instanceof MethodSignatureAwareAttributeDescriptor) {
            MethodSignatureAwareAttributeDescriptor psiDescriptor= (MethodSignatureAwareAttributeDescriptor)descriptor;
            final String methodSignature = psiDescriptor.getMethodSignature();
            if (methodSignature != null) {
              // The attribute's method signature is reused with this name as the method name, so
              // the created method fits what the attribute expects.
              ELMethodSignature signature = new ELMethodSignature(methodSignature);
              final CreateMethodQuickFix fix =
                CreateMethodQuickFix.createFix(aClass, signature.getSignatureForMethodName(propertyName), "");
              return fix == null ? LocalQuickFix.EMPTY_ARRAY : new LocalQuickFix[]{fix};
            }
          }
          if (descriptor instanceof TypeAwareAttributeDescriptor) {
            final String typeString = ((TypeAwareAttributeDescriptor)descriptor).getType();
            type = getPsiType(xmlAttribute, typeString);
          }
        }
        else {
          // we should check if we have something in function call parameter
          final ELCallExpression call = PsiTreeUtil.getParentOfType(context, ELCallExpression.class);
          if (call != null) {
            final FunctionDescriptor descriptor = ELResolveUtil.getFunctionDescriptor(call);
            // The nearest enclosing expression of the qualifier is treated as the call argument.
            // Its position in the argument list selects the TLD parameter type.
            final ELExpression param = PsiTreeUtil.getParentOfType(context, ELExpression.class);
            final ELParameterList list = call.getParameterList();
            if (descriptor != null && param != null && list != null) {
              final List<String> params = descriptor.getFunctionParameters();
              final int index = ArrayUtil.indexOf(list.getParameters(), param);
              // Guards against arguments beyond the declared parameters. With two parameters,
              // index 2 gives no type.
              if (index >= 0 && index < params.size()) {
                type = getPsiType(context, params.get(index));
              }
            }
          }
        }
        return CreateBeanPropertyFixes.createFixes(propertyName, aClass, type, false);
      }
    }
    return LocalQuickFix.EMPTY_ARRAY;
  }

  @Nullable
  private static PsiType getPsiType(PsiElement element, final String typeString) {
    try {
      if (typeString != null) {
        return JavaPsiFacade.getInstance(element.getProject()).getElementFactory().createTypeFromText(typeString, element);
      }
    }
    catch (Exception ignore) {}
    return null;
  }

  public String toString() {
    return myElement.getText();
  }

  /**
   * Only namespace prefixes are prefix references.
   */
  public boolean isPrefixReference() {
    return myKind == NAMESPACE_REF;
  }
}
