/*
 * Supplies implicit members and xtype typedefs for Ext JS class bodies during JavaScript indexing.
 * processProperty acts only on the names returned by interestedProperties. String arrays under
 * models, stores, views or controllers, and a ref string, become getter names. A config object
 * becomes accessors plus apply functions, and alias or xtype strings become type aliases whose
 * typedef value is the class name marked with a leading '@'. processCallExpression registers the
 * same kind of marked typedef for Ext.reg and Ext.ComponentMgr.registerType, and isExtXType
 * recognises the mark when index values are read back.
 */
package com.intellij.lang.javascript.frameworks.extjs;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolVisitor;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.ContextResolver;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Ext4FrameworkHandler extends FrameworkIndexingHandler {

  private static final String MODELS = "models";
  private static final String STORES = "stores";
  private static final String VIEWS = "views";
  private static final String CONTROLLERS = "controllers";

  private static final String REF = "ref";
  private static final String CONFIG = "config";
  private static final String ALIAS = "alias";
  public static final String EXT_XTYPE_PROPERTY = "xtype";

  /**
   * The typedef index is shared with other typedef entries; this prefix lets isExtXType tell xtype
   * entries apart.
   */
  static final char EXT_XTYPE_TYPEDEF_MARK = '@';

  @Override
  public boolean processProperty(String name, final JSElement value, final JSSymbolVisitor visitor) {
    if ((MODELS.equals(name) || STORES.equals(name) || VIEWS.equals(name) || CONTROLLERS.equals(name)) &&
         value instanceof JSArrayLiteralExpression) {
      String suffix = null;

      for(JSExpression expr:((JSArrayLiteralExpression)value).getExpressions()) {
        if (expr instanceof JSLiteralExpression) {
          String e = StringUtil.stripQuotesAroundValue(expr.getText());

          // Empty strings and non-identifiers, such as dotted names like 'app.model.User', produce
          // no getter.
          if (e.length() > 0 && StringUtil.isJavaIdentifier(e)) {
            // The suffix is computed once per array from the property name: "models" becomes
            // "Models", then "Model" after the last character is dropped. So views: ['userList']
            // yields getUserListView.
            if (suffix == null) {
              suffix = StringUtil.toTitleCase(name);
              suffix = suffix.substring(0, suffix.length() - 1);
            }
            e = StringUtil.toTitleCase(e);
            visitor.processImplicitGetter("get" + e + suffix, expr);
          }
        }
      }
    } else if (REF.equals(name) && value instanceof JSLiteralExpression) {
      String ref = StringUtil.stripQuotesAroundValue(value.getText());
      if (ref.length() > 0 && StringUtil.isJavaIdentifier(ref)) {
        // For example, ref: 'grid' yields an implicit getter getGrid.
        visitor.processImplicitGetter("get" + StringUtil.toTitleCase(ref), value);
      }
    } else if (CONFIG.equals(name) && value instanceof JSObjectLiteralExpression) {
      final JSObjectLiteralExpression objectLiteral = (JSObjectLiteralExpression)value;

      visitor.addAccessorsFromObjectLiteral(objectLiteral);
      // Each identifier property also gets an apply function; a config property title yields
      // applyTitle alongside the accessors added above.
      JSSymbolVisitor.forEachIdentifierProperty(objectLiteral, new JSSymbolVisitor.PropertyProcessor() {
        @Override
        public void process(String titleCasedPropName, JSProperty property) {
          visitor.processImplicitFunction("apply" + titleCasedPropName, property);
        }
      });
    }
    else if (isXTypeDefinition(name, value)) {
      // Alias entries must carry a "widget." prefix, which is stripped; xtype entries are used as
      // written.
      final boolean isExt = ALIAS.equals(name);
      // The class name comes from the enclosing context's qualifier. When it is null, no alias
      // from this value is registered.
      final String className = new ContextResolver(value).getQualifierAsString();
      final List<String> aliases = new ArrayList<String>();
      // Accepts either a single string or an array of them. Any other value type yields an empty
      // list, and only quoted literals are kept.
      final List<JSExpression> expressions = value instanceof JSArrayLiteralExpression
                                           ? Arrays.asList(((JSArrayLiteralExpression)value).getExpressions())
                                           : value instanceof JSLiteralExpression ?
                                             Collections.<JSExpression>singletonList((JSLiteralExpression)value) :
                                             Collections.<JSExpression>emptyList();

      for (JSExpression expression : expressions) {
        if (expression instanceof JSLiteralExpression) {
          JSLiteralExpression literal = (JSLiteralExpression) expression;
          if (literal.isQuotedLiteral()) {
            aliases.add(StringUtil.stripQuotesAroundValue(expression.getText()));
          }
        }
      }
      for (String alias : aliases) {
        boolean addAlias = className != null;
        if (isExt) {
          final String widgetPrefix = "widget.";
          // For example, alias 'widget.userlist' registers userlist, while 'plugin.foo' is
          // skipped.
          if (alias.startsWith(widgetPrefix)) {
            alias = alias.substring(widgetPrefix.length());
          } else {
            addAlias = false;
          }
        }
        if (addAlias) {
          visitor.processImplicitVariable(visitor.getNamespace().getRootNs(), alias, value);
          // Maps the alias to '@' plus the class name, e.g. userlist to '@App.view.UserList', at
          // the value's offset in the file.
          visitor.addTypedefName(alias, markExtXType(className), value.getTextOffset());
        }
      }
    }
    else {
      return true;
    }

    return false;
  }

  /**
   * Alias qualifies whenever a value exists. Xtype qualifies only as a property of an object
   * literal passed directly to an Ext.define(...) call.
   */
  private static boolean isXTypeDefinition(String name, JSElement value) {
    if (value == null) return false;
    if (ALIAS.equals(name)) return true;
    if (!EXT_XTYPE_PROPERTY.equals(name)) return false;
    PsiElement property = value.getParent();
    if (!(property instanceof JSProperty)) return false;
    // The property's parent is the object literal, and that literal's parent is expected to be the
    // call's argument list.
    PsiElement argumentList = property.getParent().getParent();
    if (!(argumentList instanceof JSArgumentList)) return false;
    PsiElement callExpression = argumentList.getParent();
    if (!(callExpression instanceof JSCallExpression)) return false;
    JSExpression methodExpression = ((JSCallExpression)callExpression).getMethodExpression();
    // The callee is compared as text, so any other spelling of the call, such as through an alias
    // of Ext, is not recognised.
    return methodExpression instanceof JSReferenceExpression && "Ext.define".equals(methodExpression.getText());
  }

  @Override
  public String[] interestedProperties() {
    return new String[] {MODELS, CONTROLLERS, VIEWS, STORES, REF, CONFIG, ALIAS, EXT_XTYPE_PROPERTY};
  }

  @Override
  public void processCallExpression(JSCallExpression callExpression, JSSymbolVisitor visitor) {
    final JSExpression methodExpression = callExpression.getMethodExpression();

    if (!(methodExpression instanceof JSReferenceExpression)) return;
    final JSReferenceExpression referenceExpression = (JSReferenceExpression)methodExpression;
    final String name = referenceExpression.getReferencedName();

    // The cheap referenced-name check runs first; the full qualified text must then match as well.
    if (("reg".equals(name) && "Ext.reg".equals(referenceExpression.getText()))
      ||
      ("registerType".equals(name) && "Ext.ComponentMgr.registerType".equals(referenceExpression.getText()))) {
      final JSExpression[] arguments = callExpression.getArguments();

      // Only the two-argument form is handled: a quoted xtype and a class reference, as in
      // Ext.reg('mypanel', My.Panel).
      if (arguments.length != 2 ||
          !(arguments[0] instanceof JSLiteralExpression) ||
          !((JSLiteralExpression)arguments[0]).isQuotedLiteral() ||
          !(arguments[1] instanceof JSReferenceExpression)) {
        return;
      }
      final String xtype = StringUtil.stripQuotesAroundValue(arguments[0].getText());
      visitor.processImplicitVariable(visitor.getNamespace().getRootNs(), xtype, arguments[1]);
      // Ext.reg('mypanel', My.Panel) stores typedef mypanel with value '@My.Panel'.
      visitor.addTypedefName(xtype, markExtXType(arguments[1].getText()), arguments[1].getTextOffset());
    }
  }

  @NotNull
  static String markExtXType(@NotNull String typeValue) {
    return EXT_XTYPE_TYPEDEF_MARK + typeValue;
  }

  static boolean isExtXType(@NotNull String typeValue) {
    int nonDigit = 0;
    while (typeValue.length() > nonDigit && Character.isDigit(typeValue.charAt(nonDigit))) {
      nonDigit ++;
    }
    return typeValue.length() > nonDigit && typeValue.charAt(nonDigit) == EXT_XTYPE_TYPEDEF_MARK;
  }

  @Override
  public String resolveContextFromProperty(PsiElement parentContainerParent) {
    if (parentContainerParent instanceof JSObjectLiteralExpression) {
      JSProperty property = ((JSObjectLiteralExpression)parentContainerParent).findProperty(EXT_XTYPE_PROPERTY);
      if (property == null) {
        parentContainerParent = parentContainerParent.getParent();
        if (parentContainerParent instanceof JSProperty) {
          // Casts the property's parent to an object literal without checking it.
          property = ((JSObjectLiteralExpression)parentContainerParent.getParent()).findProperty(EXT_XTYPE_PROPERTY);
        }
      }
      if (property != null) {
        JSExpression value = property.getValue();
        if (value instanceof JSLiteralExpression && ((JSLiteralExpression) value).isQuotedLiteral()) {
          return StringUtil.stripQuotesAroundValue(value.getText());
        }
      }
    }
    return null;
  }
}
