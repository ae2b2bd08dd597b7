/*
 * A JavaScript or TypeScript named type, kept as the text it was written with, whose declaration
 * is looked up on demand through the dialect's import handler. The first successful lookup caches
 * the qualified name along with flags taken from the found declarations: type alias body, no
 * explicit namespace, abstract class, interface, enum and enum member. Equivalence and
 * assignability checks build on that cache and store per-check data in a ProcessingContext.
 * Typedef expansion and enum-literal rules run before the superclass rules. The copy methods carry
 * the cached state over to new instances so the lookup is not repeated.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeImpl extends JSNamedType {
  /**
   * Text as written; getTypeText returns it unchanged and resolution takes it as input.
   */
  @NotNull private final String myType;
  /**
   * Qualified name from resolveMainElementName; only meaningful once myIsResolved is true.
   */
  private String myResolvedType;
  /**
   * Body of the first type alias found during resolution, or filled later by getTypedef through
   * expandTypedefs.
   */
  private JSType myTypedef;
  private boolean myIsResolved;
  private final boolean myInheritsFunction;
  private boolean myIsEnum;
  private boolean myIsEnumLiteral;
  /**
   * Set when a resolved class has no explicitly declared namespace; isEquivalentToImpl then also
   * demands the same source element.
   */
  private boolean myIsLocal;
  private boolean myIsAbstract;
  private boolean myIsInterface;
  /**
   * Only copyAsNonStrictEnumLiteral clears this. Once cleared, isEnum also accepts enum members,
   * and an enum member passed as the source of an assignment check is retried as its parent enum.
   */
  private boolean myIsStrictEnumLiteral = true;

  JSTypeImpl(@NotNull String type, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance, boolean inheritsFunction) {
    super(source, staticOrInstance);
    myType = type;
    myInheritsFunction = inheritsFunction;
  }

  /**
   * Returns without caching when the source element is null or invalid, so a later call tries
   * again. myIsResolved is set only after the flags are filled, so readers never see a half-filled
   * state marked as resolved.
   */
  public void resolveType() {
    if (myIsResolved) return;

    final PsiElement sourceElement = getSource().getSourceElement();
    if (isSourceElementNotValid(sourceElement)) return;

    final JSTypeResolveResult result =
      JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler().resolveMainElementName(myType, sourceElement);
    myResolvedType = result.getQualifiedName();
    setTypeScriptAdditionalParams(result);
    myIsResolved = true;
  }

  /**
   * Walks the resolved elements in order, and the first type alias ends the walk, so elements
   * after it are not inspected. myIsLocal and the enum flags only ever switch on; myIsAbstract and
   * myIsInterface take the value of the last class or interface seen.
   */
  private void setTypeScriptAdditionalParams(final JSTypeResolveResult result) {
    for (PsiElement element : result.getElements()) {
      if (element instanceof TypeScriptTypeAlias) {
        myTypedef = ((TypeScriptTypeAlias)element).getParsedTypeDeclaration();
        break;
      }
      if (element instanceof JSClass) {
        if (!((JSClass)element).isNamespaceExplicitlyDeclared()) {
          myIsLocal = true;
        }
        if (element instanceof TypeScriptClass) {
          myIsAbstract = TypeScriptPsiUtil.isAbstractElement((TypeScriptClass)element);
        }
        else if (element instanceof TypeScriptInterface) {
          myIsInterface = ((TypeScriptInterface)element).isInterface();
        }
      }
      if (element instanceof TypeScriptEnum) {
        myIsEnum = true;
      }
      if (element instanceof TypeScriptEnumField) {
        myIsEnumLiteral = true;
      }
    }
  }

  /**
   * Returns null outside ECMA dialects. It prefers the first element found by resolveTypeName for
   * the source element. Otherwise it searches the scope with JSResolveUtil.findType, using the
   * qualified name, or the raw text when there is no source element.
   */
  @Override
  @Nullable
  public JSClass resolveClass() {
    if (!isEcma()) {
      return null;
    }

    // Lets a long resolution be stopped by cancellation of the running process.
    ProgressManager.checkCanceled();
    String qualifiedType = myType;
    final JSTypeSource source = getSource();
    final PsiElement element = source.getSourceElement();
    PsiElement resolvedElement = null;

    if (element != null) {
      final JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      final JSTypeResolveResult result = importHandler.resolveTypeName(myType, element);
      qualifiedType = result.getQualifiedName();
      final Iterator<? extends PsiElement> iterator = result.getElements().iterator();
      if (iterator.hasNext()) resolvedElement = iterator.next();
    }

    final PsiElement clazz = resolvedElement != null ? resolvedElement : JSResolveUtil.findType(qualifiedType, getScope(), true);
    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  /**
   * TypeScript sources resolve first; for a non-strict copy, an enum member also counts as an
   * enum.
   */
  public boolean isEnum() {
    if (isTypeScript()) resolveType();

    return myIsEnum || (!isStrictEnumLiteral() && myIsEnumLiteral);
  }

  public boolean isEnumLiteral() {
    if (isTypeScript()) resolveType();

    return myIsEnumLiteral;
  }

  /**
   * The validity check must come before resolveType: with an invalid source, resolveType leaves
   * myResolvedType unset, and this method would return null instead of the raw text.
   */
  @Override
  @NotNull
  public String getResolvedTypeText() {
    final PsiElement sourceElement = getSource().getSourceElement();
    if (isSourceElementNotValid(sourceElement)) return myType;

    if (!myIsResolved) resolveType();
    return myResolvedType;
  }

  public boolean isStrictEnumLiteral() {
    return myIsStrictEnumLiteral;
  }

  public static boolean isSourceElementNotValid(final PsiElement sourceElement) {
    return sourceElement == null || !sourceElement.isValid();
  }

  /**
   * Gives a variable's declared type or a function's return type in the scope of the context's
   * original tree; any other element yields null.
   */
  @Nullable
  public static JSType fromElement(PsiElement element, PsiElement context) {
    JSType type = null;

    if (element instanceof JSVariable) {
      type = ((JSVariable)element).getType();
    }
    else if (element instanceof JSFunction) {
      type = JSFunctionImpl.getReturnTypeInContext((JSFunction)element, JSTypeUtils.getScopeInOriginalTree(context));
    }
    return type;
  }

  @Override
  @NotNull
  public String getTypeText() {
    return myType;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // SERIALIZED escapes quotes, then appends "^s" for static context and "^f" when inheriting
    // Function. For example, static Foo that inherits Function becomes "Foo^s^f". Formats other
    // than RESOLVED, CODE and SERIALIZED give the raw text.
    if (format == TypeTextFormat.RESOLVED || format == TypeTextFormat.CODE) {
      return getResolvedTypeText();
    } else if (format == TypeTextFormat.SERIALIZED) {
      String toProcess = myType;
      if (StringUtil.contains(toProcess, "\"")) toProcess = toProcess.replace("\"", QUOTE_ESCAPE);
      if (isStaticOrInstance() == JSContext.STATIC) toProcess += "^s";
      if (inheritsFunction()) toProcess += "^f";
      return toProcess;
    }
    return getTypeText();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // Resolves this type and, when a context is given, stores the qualified name in the context
    // under this instance.
    String qName = addToContextQualifierName(processingContext);
    // Typedef expansion applies only to explicitly declared, non-ECMA types, and a context is
    // created so the expansion can be memoised.
    if (isExplicitlyDeclared() && !isEcma()) {
      if (processingContext == null) processingContext = new ProcessingContext();
      final JSType typedefValue = getTypedef(qName, processingContext);
      if (typedefValue != null) {
        final String elementTypeText = elementType.getResolvedTypeText();
        // When the comparison of this name and text pair cannot be started, the answer is true
        // without comparing. Otherwise the typedef body is compared and the pair is ended again
        // before returning.
        if (!JSTypeCastUtil.startRecursiveTypesComparison(qName, elementTypeText, processingContext)) return true;
        final boolean typedefAssignable = typedefValue.isDirectlyAssignableType(elementType, processingContext);
        JSTypeCastUtil.endRecursiveTypesComparison(qName, elementTypeText, processingContext);
        return typedefAssignable;
      }
    }

    // Any number may be assigned to an enum type.
    if (elementType instanceof JSNumberType && isEnum()) {
      return true;
    }
    final boolean isEnumLiteral = isEnumLiteral();
    if (elementType instanceof JSTypeImpl && ((JSTypeImpl)elementType).isEnumLiteral()) {
      // Both sides are enum members: they must belong to the same enum and share a numeric or a
      // string constant value. For enum E { A = 1, B = 1 }, E.B is assignable to E.A because both
      // hold 1.
      if (isEnumLiteral) {
        final Pair<TypeScriptEnum, TypeScriptEnumField> own = TypeScriptUtil.getEnumLiteralParentAndField(this);
        final Pair<TypeScriptEnum, TypeScriptEnumField> other = TypeScriptUtil.getEnumLiteralParentAndField((JSTypeImpl)elementType);
        if (own == null || other == null || own.second == null || other.second == null || !Objects.equals(own.first, other.first)) {
          return false;
        }

        final EnumConstantValue ownConstantValue = own.second.getConstantValue();
        final EnumConstantValue otherConstantValue = other.second.getConstantValue();

        final Double ownDouble = ownConstantValue.getNumericValue();
        final Double otherDouble = otherConstantValue.getNumericValue();
        if (ownDouble != null && otherDouble != null && Objects.equals(ownDouble, otherDouble)) {
          return true;
        }

        final String ownString = ownConstantValue.getStringValue();
        final String otherString = otherConstantValue.getStringValue();
        if (ownString != null && otherString != null && Objects.equals(ownString, otherString)) {
          return true;
        }
        return false;
      } else if (!((JSTypeImpl)elementType).isStrictEnumLiteral()) {
        final JSQualifiedName parent = JSQualifiedNameImpl.create(elementType.getTypeText(), null).getParent();
        if (parent != null) {
          return isDirectlyAssignableTypeImpl(
            JSNamedType.createType(parent.getQualifiedName(), elementType.getSource(), JSContext.INSTANCE), processingContext);
        }
      }
    }
    // A number, literal or not, fits an enum-member target only when that member has a numeric
    // constant; the number's own value is not compared.
    if ((elementType instanceof JSNumberLiteralTypeImpl || elementType instanceof JSNumberType) && isEnumLiteral) {
      final Pair<TypeScriptEnum, TypeScriptEnumField> field = TypeScriptUtil.getEnumLiteralParentAndField(this);
      if (field != null && field.second != null) {
        final Double value = field.second.getConstantValue().getNumericValue();
        return value != null;
      }
      return false;
    }

    if (elementType instanceof JSStringLiteralTypeImpl && isEnumLiteral) {
      return false;
    }
    // a named type that is not an enum can't be assigned to an enum literal type
    if (elementType instanceof JSTypeImpl && !((JSTypeImpl)elementType).isEnum() && isEnumLiteral) {
      return false;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull final JSType elementType,
                                                                           @Nullable final ProcessingContext processingContext) {
    // A strict answer from the superclass is final; otherwise this type adds its own rules.
    JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (result.isStrict()) return result;

    if (elementType instanceof JSTypeImpl) {
      final JSTypeImpl elementTypeImpl = (JSTypeImpl)elementType;
      final JSTypeContext elementTypeContext = elementTypeImpl.getTypeContext();
      // Between two static (class-object) types, a non-abstract target rejects an abstract source
      // class.
      if (getTypeContext() == JSTypeContext.STATIC && elementTypeContext == JSTypeContext.STATIC) {
        if (!isAbstract() && ((JSTypeImpl)elementType).isAbstract()) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
      }
    }

    // The type helper decides named-type assignability, and its boolean is turned into a strict
    // result.
    final boolean declared =
      getTypeHelper().isAssignableToNamedType(this, elementType, processingContext);
    return JSTypeCastUtil.toStrictAssignable(declared);
  }

  /**
   * Key for the qualified name stored in the per-type map that addToContextQualifierName keeps in
   * a ProcessingContext.
   */
  private static final Key<String> ourQualifiedTypeNameKey = Key.create("qualified.type.name");

  @NotNull
  private String addToContextQualifierName(@Nullable ProcessingContext processingContext) {
    // The map is keyed by this instance, so each type object gets its own cache within one
    // context.
    Map<Key, Object> cachesMap = processingContext != null ? (Map<Key, Object>)processingContext.get(this) : null;
    if (cachesMap == null && processingContext != null) {
      cachesMap = new THashMap<>();
      processingContext.put(this, cachesMap);
    }
    String qName = ourQualifiedTypeNameKey.get(cachesMap);
    if (qName == null) {
      resolveType();
      qName = getResolvedTypeText();
      ourQualifiedTypeNameKey.set(cachesMap, qName);
    }
    return qName;
  }

  /**
   * With resolution allowed, the resolved names must match, and that is enough unless either side
   * is local. Without resolution, the raw texts must match. In every remaining case both must
   * share the identical source element.
   */
  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    if (!(type instanceof JSTypeImpl)) {
      return false;
    }

    final JSTypeImpl jsType = (JSTypeImpl)type;

    if (allowResolve) {
      boolean areEquals = getResolvedTypeText().equals(type.getResolvedTypeText());
      if (!areEquals) return false;
      if (!myIsLocal && !jsType.myIsLocal) return true;
    }
    else {
      boolean areEquals = getTypeText().equals(type.getTypeText());
      if (!areEquals) return false;
    }

    return getSource().getSourceElement() == jsType.getSource().getSourceElement();
  }

  @Nullable
  public JSType getTypedef() {
    return getTypedef(null, null);
  }

  /**
   * A null qName defaults to the resolved text. With a context, results per qualified name,
   * including null, are memoised in a map. The map is created when missing and put into the
   * context only after the lookup. Without a context, the alias body cached in myTypedef is used,
   * or expandTypedefs fills it when no alias was found.
   */
  @Nullable
  public JSType getTypedef(@Nullable String qName, @Nullable ProcessingContext processingContext) {
    if (qName == null) {
      qName = getResolvedTypeText();
    }
    Map<String, JSType> evaluatedTypedefs = processingContext == null ? null : processingContext.get(ourTypedefsExpandedKey);
    boolean contextContainedTypedefsMap = evaluatedTypedefs != null;
    if (processingContext != null && evaluatedTypedefs == null) {
      evaluatedTypedefs = new THashMap<>();
    }
    JSType typedefValue;
    // containsKey rather than a null check, so a memoised null still counts as a hit and is not
    // expanded again.
    if (processingContext != null && evaluatedTypedefs.containsKey(qName)) {
      typedefValue = evaluatedTypedefs.get(qName);
    }
    else {
      resolveType();
      if (myTypedef == null) {
        myTypedef = JSTypeEvaluateManager.expandTypedefs(getScope(), qName);
      }
      typedefValue = myTypedef;
    }
    if (processingContext != null) {
      evaluatedTypedefs.put(qName, typedefValue);
    }
    if (processingContext != null && !contextContainedTypedefsMap) {
      processingContext.put(ourTypedefsExpandedKey, evaluatedTypedefs);
    }
    return typedefValue;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeImpl(this);
  }

  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return copyWithNewSource(source, false);
  }

  /**
   * Copies every cached field, with the typedef object shared rather than re-evaluated, and marks
   * the copy non-strict so enum-member leniency applies to it.
   */
  public JSTypeImpl copyAsNonStrictEnumLiteral() {
    JSTypeImpl type = new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction);
    type.myIsResolved = myIsResolved;
    type.myResolvedType = myResolvedType;
    type.myIsEnum = myIsEnum;
    type.myIsEnumLiteral = myIsEnumLiteral;
    type.myTypedef = myTypedef;
    type.myIsLocal = myIsLocal;
    type.myIsAbstract = myIsAbstract;
    type.myIsInterface = myIsInterface;
    type.myIsStrictEnumLiteral = false;
    return type;
  }

  /**
   * An unresolved type that is not asked to resolve gets a bare copy that will resolve against the
   * new source. Otherwise this type resolves against its own source first and hands over the
   * result, strict flag included.
   */
  public JSTypeImpl copyWithNewSource(JSTypeSource newSource, boolean resolve) {
    if (!myIsResolved && !resolve) {
      return new JSTypeImpl(getTypeText(), newSource, getTypeContext(), myInheritsFunction);
    }
    else {
      resolveType();
      JSTypeImpl type = new JSTypeImpl(getTypeText(), newSource, getTypeContext(), myInheritsFunction);
      type.myIsResolved = true;
      type.myResolvedType = myResolvedType;
      type.myIsEnum = myIsEnum;
      type.myIsEnumLiteral = myIsEnumLiteral;
      type.myTypedef = myTypedef;
      type.myIsLocal = myIsLocal;
      type.myIsAbstract = myIsAbstract;
      type.myIsInterface = myIsInterface;
      type.myIsStrictEnumLiteral = myIsStrictEnumLiteral;
      return type;
    }
  }

  @Override
  @NotNull
  public JSType substitute() {
    return resolveQualifiedType(this);
  }

  /**
   * Non-TypeScript types are returned unchanged. When resolution yields exactly one type alias
   * with a parsed body, that body is returned, and for a generic reference the reference's type
   * arguments are substituted into it. All other results are built by TypeScriptTypeParser.
   */
  public static JSType resolveQualifiedType(final JSTypeBaseImpl type) {
    if (!type.getSource().isTypeScript()) return type;

    final Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);

    final PsiElement item = ContainerUtil.getFirstItem(elements);
    if (item != null && item instanceof TypeScriptTypeAlias && elements.size() == 1) {
      JSType declaration = ((TypeScriptTypeAlias)item).getParsedTypeDeclaration();
      if (declaration != null) {
        if (type instanceof JSGenericTypeImpl) {
          final JSTypeSubstitutor generics =
            TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeAlias)item, type);
          declaration = JSTypeUtils.applyGenericArguments(declaration, generics);
        }
        return declaration;
      }
    }

    return TypeScriptTypeParser.buildResolvedType(elements, type);
  }

  /**
   * TypeScript sources resolve first; other dialects report whatever an earlier resolution set,
   * false if none ran.
   */
  public boolean isInterface() {
    if (isTypeScript()) resolveType();
    return myIsInterface;
  }

  public boolean isLocal() {
    if (isTypeScript()) resolveType();
    return myIsLocal;
  }

  public boolean isAbstract() {
    if (isTypeScript()) resolveType();
    return myIsAbstract;
  }

  /**
   * Context key for the map of qualified name to expanded typedef shared by getTypedef calls
   * within one check.
   */
  static Key<Map<String, JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

  /**
   * Always rebuilds the record view; no cached result is kept here.
   */
  @Override
  @NotNull
  public JSRecordType asRecordType() {
    return asRecordTypeNoCache();
  }
}
