/*
 * Narrows a variable's type in a branch guarded by a private brand check on a class's private
 * member. It takes the name from the reference, finds the enclosing class and then the first
 * private member with that name. If the name, the class or the member is missing, it gives the any
 * type. Otherwise the prior type is narrowed against the class's static type when the member is
 * static, or against its instance type when it is not, and assumeTrue picks the true or false
 * branch.
 */
package com.intellij.lang.javascript.psi.types.guard.operations

import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations
import com.intellij.lang.javascript.psi.util.JSClassUtils
import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.util.containers.ContainerUtil

class JSNarrowTypeByPrivateBrandCheckOperation(prev: JSTypeOperation,
                                               private val myPrivateBrandReference: JSReferenceExpression?,
                                               assumeTrue: Boolean) : JSConditionalTypeOperationBase(prev, assumeTrue) {
  override fun applyForPrevType(context: JSApplyTypeOperationContext, expandedType: JSType): JSType {
    val referenceName = myPrivateBrandReference?.referenceName ?: return JSAnyType.get(JSTypeSource.EMPTY)

    val clazz = JSResolveUtil.getClassOfContextForPrivateMemberReference(myPrivateBrandReference) ?: return JSAnyType.get(JSTypeSource.EMPTY)
    val memberDeclaration = ContainerUtil.getFirstItem(clazz.findPrivateMembersByName(referenceName)) ?: return JSAnyType.get(JSTypeSource.EMPTY)

    val checkedType = JSResolveUtil.getExpressionJSType(JSUtils.getPrivateBrandCheckRhsByLhs(myPrivateBrandReference)) ?: JSAnyType.get(JSTypeSource.EMPTY)
    val checkRhs: JSType = if (JSClassUtils.isStaticMethodOrField(memberDeclaration)) clazz.getStaticJSType() else clazz.getJSType()
    // The lambda is the relation used for narrowing: whether the left type derives from the right,
    // judged at the context element.
    return context.getNarrowedType(expandedType, checkRhs, myAssumeTrue) { left, right -> TypeScriptTypeRelations.isTypeDerivedFrom(left, right, context.contextElement) }
  }

  override fun checkOwnEquality(sameTypeOperation: JSTypeOperation): Boolean {
    // The unchecked cast requires the caller to pass this same class; any other class throws
    // ClassCastException.
    val that = sameTypeOperation as JSNarrowTypeByPrivateBrandCheckOperation
    // Two operations match when their references are equivalent, or when neither has a reference.
    return if (myPrivateBrandReference != null) myPrivateBrandReference.isEquivalentTo(that.myPrivateBrandReference) else that.myPrivateBrandReference == null
  }
}
