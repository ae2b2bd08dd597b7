/*
 * Decides whether a value of one JavaScript or TypeScript type can be assigned to a named type.
 * isAssignableToNamedType picks a path by the kind of right-hand type: named types go to
 * areNamedTypesAssignable, generic and array types are unwrapped, and record types go through
 * substituteLeftTypeAndCheckAssignable. areNamedTypesAssignable first compares qualified names,
 * then walks the right type's type hierarchy, looking for any name the left type may go by.
 * getInstance returns one shared instance, and the constructor is protected, so subclasses can
 * replace the overridable methods.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeHelper {

  /**
   * Shared instance handed out by getInstance; it keeps no per-call state, since all working data
   * lives in locals.
   */
  private static final JSTypeHelper ourTypeHelper = new JSTypeHelper();
  protected JSTypeHelper() {
  }

  public static JSTypeHelper getInstance() {
    return ourTypeHelper;
  }

  /**
   * What tells apart types of the same name declared in different scopes. The plain helper knows a
   * single scope, so every type gives the same id.
   */
  public @NotNull Object getScopeId(@NotNull JSType type) {
    return "";
  }

  public boolean areNamedTypesAssignable(@NotNull final JSNamedType lOpType,
                                         @NotNull final JSNamedType rOpType,
                                         ProcessingContext processingContext) {
    final String lOpQualifiedName = JSTypeUtils.getQualifiedNameMatchingType(lOpType, true);
    String rOpQualifiedName = JSTypeUtils.getQualifiedNameMatchingType(rOpType, true);

    // If either qualified name cannot be found, the two types match only when both names are null.
    if (lOpQualifiedName == null || rOpQualifiedName == null) return lOpQualifiedName == rOpQualifiedName;

    // The right type's source scope anchors the hierarchy walk; without a scope, only plain string
    // equality of the names is possible.
    final PsiElement context = rOpType.getSource().getScope();

    // Set, WeakSet and Array count as Iterable before any scope is needed, so Iterable against
    // Array gives true even when the context is null.
    if ("Iterable".equals(lOpQualifiedName) && isBuiltInIterable(rOpQualifiedName)) return true;

    if (context == null) {
      return lOpQualifiedName.equals(rOpQualifiedName);
    }

    // A left type may be known by its qualified name and, for a TypeScript class in an external
    // module, by its short class name too.
    final Collection<String> possibleLNames = getPossibleTypeNames(lOpType, lOpQualifiedName);

    if (possibleLNames.contains(rOpQualifiedName)) {
      return true;
    }

    // The anonymous processor cannot assign to a local, so it reports a match through this Ref; it
    // stays false unless some hierarchy member's name is in possibleLNames.
    final Ref<Boolean> result = Ref.create(false);
    JSTypeEvaluateManager.iterateTypeHierarchy(JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromQualifiedName(rOpQualifiedName), JSContext.INSTANCE, context, true), new JSHierarchyProcessor() {
      // A name reached through more than one path in the hierarchy is tested only once.
      final Set<String> visited = new THashSet<>();

      @Override
      public boolean process(@NotNull JSType type, @NotNull VirtualFile file) {
        String qName = JSTypeUtils.getQualifiedNameMatchingType(type, false);
        return processQName(qName);
      }

      @Override
      public boolean processClass(JSClass clazz) {
        String qName = clazz.getQualifiedName();
        if (qName == null) return true;

        if (!processQName(qName)) {
          return false;
        }

        String name = clazz.getName();
        // A class in an external module may also be referred to by its short name, so that name is
        // tested as well when it differs from the qualified one.
        if (name != null && !qName.equals(name)) {
          PsiElement moduleCandidate = clazz.getContext();
          if (ES6PsiUtil.isExternalModule(moduleCandidate)) {
            return processQName(name);
          }
        }
        return true;
      }

      private boolean processQName(@Nullable String qName) {
        if (qName == null) return true;

        // Returning false on the first match stops the hierarchy walk early.
        if (visited.add(qName) && possibleLNames.contains(qName)) {
          result.set(true);
          return false;
        }
        return true;
      }

      // Object literals never supply a name to match; returning true lets the walk go on.
      public boolean processObjectLiteral(JSObjectLiteralExpression objectLiteral) {
        return true;
      }
    }, context, true, false, true);
    return result.get();
  }

  @NotNull
  private Collection<String> getPossibleTypeNames(@NotNull JSNamedType type, @NotNull String qName) {
    String text = type.getTypeText();
    // When the written type text already equals the qualified name, no alias is looked for.
    if (Objects.equals(text, qName)) {
      return Collections.singletonList(qName);
    }

    if (type.isTypeScript() && type instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      JSClass jsClass = info.getDeclarationOfType(JSClass.class);
      if (jsClass != null) {
        String className = jsClass.getName();
        if (className != null) {
          PsiElement module = jsClass.getContext();
          if (ES6PsiUtil.isExternalModule(module)) {
            // For example, a class Foo in an external module whose qualified name differs from Foo
            // yields both names.
            return ContainerUtil.newTroveSet(qName, className);
          }
        }
      }
    }

    return Collections.singleton(qName);
  }

  private static boolean isBuiltInIterable(String rOpQualifiedName) {
    return "Set".equals(rOpQualifiedName) || "WeakSet".equals(rOpQualifiedName) || "Array".equals(rOpQualifiedName);
  }

  public boolean isAssignableToNamedType(@NotNull final JSTypeImpl lOpType,
                                         @NotNull final JSType rOpType,
                                         @Nullable final ProcessingContext processingContext) {
    // Any function value fits a named type that inherits from Function, whatever the exact
    // function signature.
    if ((rOpType instanceof JSPrimitiveFunctionType || rOpType instanceof JSFunctionTypeImpl) && lOpType.inheritsFunction()) return true;

    if (rOpType instanceof JSNamedType) {
      return areNamedTypesAssignable(lOpType, (JSNamedType)rOpType, processingContext);
    }
    else if (rOpType instanceof JSGenericTypeImpl) {
      // A generic right type is checked by its base type alone; its type arguments are not
      // compared here.
      return lOpType.isDirectlyAssignableType(((JSGenericTypeImpl)rOpType).getType(), processingContext);
    }
    else if (rOpType instanceof JSNullType) {
      // null is accepted by every named type on this path.
      return true;
    }
    else if (rOpType instanceof JSArrayTypeImpl) {
      // An array is retried as its generic form, which then goes through the generic branch above.
      return isAssignableToNamedType(lOpType, ((JSArrayTypeImpl)rOpType).asGenericType(), processingContext);
    }
    else if (rOpType instanceof JSRecordType) {
      return substituteLeftTypeAndCheckAssignable(lOpType, rOpType, processingContext).isAssignable();
    } else if (rOpType instanceof JSGenericParameterImpl) {
      JSGenericParameterImpl genericParameter = (JSGenericParameterImpl)rOpType;
      // A generic parameter with no constraint falls through to false.
      if (genericParameter.getConstraintType() != null) {
        return lOpType.isDirectlyAssignableType(genericParameter, processingContext);
      }
    }

    return false;
  }

  protected JSTypeCastUtil.AssignableResult substituteLeftTypeAndCheckAssignable(@NotNull JSTypeImpl lOpType, @NotNull JSType rOpType,
                                                                                 @Nullable ProcessingContext processingContext) {
    // A JavaScript type that can still be widened cannot be judged by its shape, so the answer is
    // left open.
    if (lOpType.isJavaScript() && lOpType.canBeWidened()) {
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    // JavaScript types are compared by their record shape; other types are first substituted.
    JSType lOpResolvedType = lOpType.isJavaScript() ? lOpType.asRecordType() : lOpType.substitute();

    if (lOpResolvedType == JSTypeCastUtil.NO_RECORD_TYPE) {
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    // Only a type that changed under resolution is checked again; an unchanged one gives NOT_SURE
    // instead of comparing the type against the same input a second time.
    if (lOpResolvedType != lOpType) {
      return JSTypeCastUtil.toStrictAssignable(lOpResolvedType.isDirectlyAssignableType(rOpType, processingContext));
    }
    return JSTypeCastUtil.AssignableResult.NOT_SURE;
  }
}
