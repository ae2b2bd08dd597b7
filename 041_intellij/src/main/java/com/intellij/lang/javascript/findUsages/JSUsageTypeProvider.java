/*
 * Classifies a JavaScript or TypeScript find-usages hit by the kind of syntax around it, so
 * results can be grouped by usage type. Import bindings and quoted string literals are recognised
 * first. After that, only reference expressions are classified, by the kind of their parent
 * element. Any element that matches none of the cases yields null.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.usages.impl.rules.UsageTypeProvider;

public class JSUsageTypeProvider implements UsageTypeProvider {

  /**
   * Category for hits inside quoted string literals, labelled from the bundle key.
   */
  public static final UsageType STRING_LITERAL = new UsageType(JSBundle.message("js.usage.type.string"));

  @Override
  public UsageType getUsageType(PsiElement element) {
    // Checked before the parent lookup, because import bindings and specifiers count as imports
    // whether or not they are reference expressions.
    if (element instanceof ES6ImportedBinding || element instanceof ES6ImportSpecifier) {
      return UsageType.CLASS_IMPORT;
    }
    PsiElement parent = element.getParent();

    // A match covers either the literal itself or an element directly inside it; unquoted literals
    // are not matched here.
    if (element instanceof JSLiteralExpression && (((JSLiteralExpression)element).isQuotedLiteral())
        || parent instanceof JSLiteralExpression && (((JSLiteralExpression)parent).isQuotedLiteral())) {
      return STRING_LITERAL;
    }

    // Everything past this point classifies only reference expressions, by the type of their
    // parent.
    if (!(element instanceof JSReferenceExpression)) return null;

    if (parent instanceof JSReferenceListMember) {
      //extends, implements list
      return UsageType.CLASS_EXTENDS_IMPLEMENTS_LIST;
    }
    else if (parent instanceof JSNewExpression) {
      return UsageType.CLASS_NEW_OPERATOR;
    }
    else if (parent instanceof JSBinaryExpression) {
      //x instanceof Y
      IElementType operationSign = ((JSBinaryExpression)parent).getOperationSign();
      // Both the instanceof and is keywords count as a type test; as counts as a cast. Any other
      // operator falls out of this branch and ends at the final null.
      if (operationSign == JSTokenTypes.INSTANCEOF_KEYWORD || operationSign == JSTokenTypes.IS_KEYWORD) {
        return UsageType.CLASS_INSTANCE_OF;
      }
      else if (operationSign == JSTokenTypes.AS_KEYWORD) {
        return UsageType.CLASS_CAST_TO;
      }
    }
    else if (parent instanceof JSImportStatement) {
      return UsageType.CLASS_IMPORT;
    }
    else if (parent instanceof JSReferenceExpression) {
      // Here the element is the qualifier of a longer reference, as with Foo in Foo.bar. It counts
      // as static member access only when the qualifier resolves to a class.
      PsiElement resolve = ((JSReferenceExpression)element).resolve();
      if (resolve instanceof JSClass) {
        return UsageType.CLASS_STATIC_MEMBER_ACCESS;
      }
    }
    else if (parent instanceof JSParameter) {
      // A parameter inside a parameter list is a method parameter; any other parameter owner is
      // treated as a catch clause.
      return parent.getParent() instanceof JSParameterList ? UsageType.CLASS_METHOD_PARAMETER_DECLARATION :
             UsageType.CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION;
    }
    else if (parent instanceof JSFunction) {
      return UsageType.CLASS_METHOD_RETURN_TYPE;
    }
    else if (parent instanceof JSVariable) {
      // A variable whose nearest enclosing parent found by findParent is a class is a field;
      // otherwise it is a local variable.
      return JSResolveUtil.findParent(parent) instanceof JSClass ? UsageType.CLASS_FIELD_DECLARATION : UsageType.CLASS_LOCAL_VAR_DECLARATION;
    }
    else if (parent instanceof TypeScriptImportStatement ||
             parent instanceof ES6ImportedBinding ||
             parent instanceof ES6ExportSpecifierAlias) {
      return UsageType.CLASS_IMPORT;
    }

    return null;
  }
}
