/*
 * Models a JavaScript or ActionScript function declaration in the syntax tree and answers
 * questions about it: whether it is a getter, setter, constructor or override, and what its
 * qualified name is. Each of these reads the stub when one is present and only otherwise inspects
 * the parsed tree. The static getReturnTypeInContext refines a function's declared return type
 * using the call site. Vector pop and shift calls, generic Vector returns and untyped overrides
 * each get their own rule. Icon, qualified name and constructor checks all depend on the enclosing
 * element returned by JSResolveUtil.findParent.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.PlatformIcons;
import com.intellij.util.Processor;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSFunctionImpl<StubT extends JSFunctionStubBase> extends JSFunctionBaseImpl<StubT>
  implements JSSuppressionHolder {

  public static final Icon CONSTRUCTOR_ICON = JavaScriptPsiIcons.Members.Constructor;

  public JSFunctionImpl(final ASTNode node) {
    super(node);
  }

  public JSFunctionImpl(final StubT stub, final IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @NotNull
  public static JSType getReturnTypeInContext(JSFunction function, PsiElement place) {
    JSType type = function.getReturnType();

    String name;
    // The name is assigned only when the type is ANY, because the && short-circuits. Only untyped
    // pop and shift methods take this branch.
    if (JSType.ANY == type && (("pop".equals(name = function.getName())) || "shift".equals(name))) {
      PsiElement element = JSResolveUtil.findParent(function);
      // A class type is built only when the enclosing element is a class; any other parent leaves
      // it null and skips the Vector check.
      JSType classType = !(element instanceof JSClass) ? null : JSNamedType.createType(
        ((JSClass)element).getQualifiedName(), null, JSNamedType.StaticOrInstance.INSTANCE);
      if (classType != null && JSTypeUtils.isActionScriptVectorType(classType) && place instanceof JSReferenceExpression) {
        JSExpression instance = ((JSReferenceExpression)place).getQualifier();
        if (instance != null) {
          String qualifiedExpressionType = JSResolveUtil.getQualifiedExpressionType(instance, place.getContainingFile());

          if (qualifiedExpressionType != null) {
            // The qualifier's type string, for example Vector.<String>, is split into its generic
            // signature. The result is then built from signature.genericType, so pop or shift on
            // that qualifier yields the element type rather than ANY.
            final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(qualifiedExpressionType);

            if (signature != null) {
              JSType typeObject = JSTypeUtils.createType(signature.genericType, JSTypeSourceFactory.createTypeSource(place));
              return typeObject;
            }
          }
        }
      }
    } else if (JSGenericTypeImpl.isGenericActionScriptVectorType(type) &&
               place instanceof JSExpression) {
      JSExpression expression = (JSExpression) place;
      JSExpression processedExpression = expression;

      // For a reference such as v.concat, the type is taken from the qualifier v rather than from
      // the whole reference.
      if (place instanceof JSReferenceExpression) {
        processedExpression = ((JSReferenceExpression) place).getQualifier();
      }
      // This holds only when place was a reference with a non-null qualifier; unqualified
      // references and other expressions keep the declared type.
      if (processedExpression != null && processedExpression != expression) {
        JSExpression expressionToCheckType = processedExpression;
        PsiElement parent = processedExpression.getParent();

        // When the qualifier's parent is a call, the call expression's type is checked instead of
        // the bare qualifier's.
        if (parent instanceof JSCallExpression) {
          expressionToCheckType = (JSExpression) parent;
        }

        String expressionType = JSResolveUtil.getQualifiedExpressionType(expressionToCheckType, expression.getContainingFile());

        // Both the raw Vector type and any parameterized Vector.<...> are accepted. Any other type
        // string falls through and the declared generic type is returned.
        if (expressionType != null &&
            (expressionType.equals("Vector") || expressionType.startsWith("Vector.<"))) {

          JSType vectorType = JSTypeUtils.createType(expressionType, JSTypeSourceFactory.createTypeSource(place));
          return vectorType;
        }
      }
    }
    else if (type == JSType.NO_TYPE && function.isOverride()) {
      // The processor stores each overridden method it visits. It keeps going only while the
      // visited method is null or has NO_TYPE, so it stops at the nearest overridden method that
      // declares a return type. If every visited method is untyped, the last one is kept and its
      // NO_TYPE is returned.
      final Ref<JSFunction> overridden = Ref.create(null);
      JSInheritanceUtil.processNearestOverriddenMethods(function, new Processor<JSFunction>() {
        @Override
        public boolean process(JSFunction function) {
          overridden.set(function);
          return function == null || function.getReturnType() == JSType.NO_TYPE;
        }
      });
      // An empty Ref means no overridden method was visited, so the declared NO_TYPE is returned
      // unchanged.
      if (!overridden.isNull()) {
        return overridden.get().getReturnType();
      }
    }
    return type;
  }

  public boolean isGetProperty() {
    // Reading the flag from the stub avoids loading the tree; super is consulted only when no stub
    // exists.
    JSFunctionStubBase stub = getStub();
    if (stub != null) return stub.isGetProperty();
    return super.isGetProperty();
  }

  public boolean isSetProperty() {
    JSFunctionStubBase stub = getStub();
    if (stub != null) return stub.isSetProperty();
    return super.isSetProperty();
  }

  public boolean constructorCanBeInvokedWithoutNew() {
    JSFunctionStubBase stub = getStub();
    if (stub != null) return stub.constructorCanBeInvokedWithoutNew();
    return super.constructorCanBeInvokedWithoutNew();
  }

  /**
   * Without a stub, only functions directly inside a class can be constructors here. In ES6 or
   * TypeScript files the name must be exactly "constructor". In other dialects it must match the
   * class name after replaceInternalName; both comparisons are case-sensitive.
   */
  public boolean isConstructor() {
    JSFunctionStubBase stub = getStub();
    if (stub != null) return stub.isConstructor();
    PsiElement parent = JSResolveUtil.findParent(this);
    if (parent instanceof JSClass) {
      Language language = getContainingFile().getLanguage();
      if (language == JavaScriptSupportLoader.ECMA_SCRIPT_6 ||
          language == JavaScriptSupportLoader.TYPESCRIPT) {
        return Comparing.equal("constructor", getName(), true);
      }
      return Comparing.equal(((JSClass)parent).getName(), JSClassBase.replaceInternalName(getName()), true);
    }

    return super.isConstructor();
  }

  public boolean isOverride() {
    JSFunctionStubBase stub = getStub();
    if (stub != null) return stub.isOverride();
    return super.isOverride();
  }

  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSElementTypes.ATTRIBUTE_LIST);
  }

  /**
   * JS-aware visitors receive visitJSFunctionDeclaration; any other visitor falls back to the
   * generic visitElement.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    } else {
      visitor.visitElement(this);
    }
  }

  public Icon getIcon(int flags) {
    // Functions nested in a block get a method icon with the private visibility overlay. Class or
    // package members with an attribute list get an icon chosen by kind and static modifier.
    // Everything else gets a plain method icon.
    PsiElement parent = JSResolveUtil.findParent(this);

    if (parent instanceof JSBlockStatement) {
      return iconWithVisibilityIfNeeded(flags, PlatformIcons.METHOD_ICON, PlatformIcons.PRIVATE_ICON);
    }
    if (parent instanceof JSClass || parent instanceof JSPackageStatement) {
      JSAttributeList attributeList = getAttributeList();
      if (attributeList != null) {
        FunctionKind kind = getKind();
        boolean isStatic = attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
        Icon initialIcon;
        switch (kind) {
          case GETTER:
            initialIcon = isStatic ? AllIcons.Nodes.PropertyReadStatic : AllIcons.Nodes.PropertyRead;
            break;
          case SETTER:
            initialIcon = isStatic ? AllIcons.Nodes.PropertyWriteStatic : AllIcons.Nodes.PropertyWrite;
            break;
          case CONSTRUCTOR:
            initialIcon = CONSTRUCTOR_ICON;
            break;
          case SIMPLE:
            initialIcon = PlatformIcons.METHOD_ICON;
            break;
          default:
            // With assertions disabled, an unknown kind falls back to the ordinary method icon.
            assert false : "unexpected kind: " + kind;
            initialIcon = PlatformIcons.METHOD_ICON;
            break;
        }
        // The third argument is true only for simple functions, so getters, setters and
        // constructors are blended differently from plain methods.
        Icon baseIcon = blendModifierFlags(initialIcon, attributeList, kind == FunctionKind.SIMPLE);
        // The visibility overlay comes from the attribute list's access type.
        return iconWithVisibilityIfNeeded(flags, baseIcon, attributeList.getAccessType().getIcon());
      }
    }

    return blendFlags(PlatformIcons.METHOD_ICON, true, false);
  }

  public String getQualifiedName() {
    JSFunctionStubBase jsFunctionStub = getStub();
    // Without a stub, file-level and package-level functions get a full qualified name from
    // JSPsiImplUtils.getQName. Any other function, such as a class member or nested function,
    // returns just its name.
    if (jsFunctionStub != null) return jsFunctionStub.getQualifiedName();

    PsiElement parent = JSResolveUtil.findParent(this);
    if (parent instanceof JSFile || parent instanceof JSPackageStatement) {
      return JSPsiImplUtils.getQName(this);
    }
    return getName();
  }

  @NotNull
  public SearchScope getUseScope() {
    // Non-constructors use the scope computed by JSResolveUtil.findUseScope, while constructors
    // keep the inherited default scope.
    if (!isConstructor()) {
      final SearchScope searchScope = JSResolveUtil.findUseScope(this);
      return searchScope;
    }
    return super.getUseScope();
  }

  public PsiElement getNavigationElement() {
    // This uses getParent, not findParent, so only functions whose direct parent is a class take
    // the class path.
    final PsiElement parent = getParent();

    if (parent instanceof JSClass) {
      PsiElement parentOriginalElement = parent.getNavigationElement();
      // When the class navigates to a different element, the function with the same name and kind
      // is looked up there. If none exists, a native parameterless constructor with return type
      // "*" navigates to that class element. Any other function stays on itself.
      if (parentOriginalElement != parent) {
        JSFunction functionByNameAndKind = ((JSClass)parentOriginalElement).findFunctionByNameAndKind(getName(), getKind());
        return functionByNameAndKind != null ? functionByNameAndKind : (isDecompiledConstructor() ? parentOriginalElement : this);
      }
    }

    return JSPsiImplUtils.findTopLevelNavigatableElement(this);
  }

  /**
   * True only for a constructor that has an explicit native modifier, an empty parameter list and
   * the return type string "*". A missing attribute list or parameter list yields false.
   */
  private boolean isDecompiledConstructor() {
    if (!isConstructor()) return false;

    JSAttributeList attributeList = getAttributeList();
    if (attributeList == null || !attributeList.hasExplicitModifier(JSAttributeList.ModifierType.NATIVE)) return false;
    JSParameterList parameterList = getParameterList();
    if (parameterList == null || parameterList.getParameters().length != 0) return false;
    if (!"*".equals(getReturnTypeString())) return false;
    return true;
  }

  public boolean isEquivalentTo(final PsiElement another) {
    // A variable with the same name counts as equivalent when
    // JSResolveUtil.fieldIsImplicitAccessorMethod accepts the pair. Otherwise the inherited
    // equivalence check decides.
    if (another instanceof JSVariable) {
      String name = ((JSVariable)another).getName();
      if (Comparing.equal(getName(), name) &&
          JSResolveUtil.fieldIsImplicitAccessorMethod(this, (JSVariable) another)) return true;
    }

    return super.isEquivalentTo(another);
  }
}
