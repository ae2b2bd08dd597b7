/*
 * Groups find-usages results under the JavaScript function that encloses each usage.
 * createUsageGroup picks the group: an unnamed function whose file has an XML context is grouped
 * under the enclosing XML attribute, or failing that the tag. Otherwise the function is wrapped in
 * FunctionUsageGroup, which labels anonymous functions with the nearest qualified name above them.
 * createUsageGroupForElement tries the base lookup first and only then falls back to anonymous
 * event handlers.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.usages.PsiNamedElementUsageGroupBase;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageView;
import com.intellij.util.Function;
import com.intellij.util.PlatformIcons;

import org.jetbrains.annotations.NotNull;

public class JavaScriptFunctionGroupRuleProvider extends JavaScriptGroupRuleProviderBase<JSFunction> {
  private static class FunctionUsageGroup extends PsiNamedElementUsageGroupBase<JSFunction> {

    /**
     * Set once in the constructor; it stays null for named functions and when no ancestor supplies
     * a qualifier.
     */
    private String myAnonymousName;

    public FunctionUsageGroup(@NotNull JSFunction function) {
      super(function, PlatformIcons.METHOD_ICON);

      String name = super.getPresentableName();
      if ("<anonymous>".equals(name)) {
        PsiElement current = function;

        // Climbs one parent per pass and stops at the first ancestor that yields a qualifier. An
        // assignment whose definition expression is null leaves the name null, so the climb
        // continues.
        while (current != null && myAnonymousName == null) {
          current = current.getParent();
          JSQualifiedNamedElement qualifier = null;

          if (current instanceof JSQualifiedNamedElement) {
            qualifier = (JSQualifiedNamedElement)current;
          }
          else if (current instanceof JSAssignmentExpression) {
            qualifier = ((JSAssignmentExpression)current).getDefinitionExpression();
          }


          // Example: an anonymous function assigned to a.b gives "<anonymous> in " followed by the
          // qualified name of the a.b definition expression.
          myAnonymousName = qualifier != null ? name+" in "+qualifier.getQualifiedName():null;
        }
      }
    }

    @NotNull
    public String getText(UsageView view) {
      return getPresentableName();
    }

    @Override
    @NotNull
    public String getPresentableName() {
      String name = super.getPresentableName();

      // Anonymous functions with no qualifier found keep the plain base name.
      if ("<anonymous>".equals(name) && myAnonymousName != null) {
        return myAnonymousName;
      }

      return name;
    }
  }

  public JavaScriptFunctionGroupRuleProvider() {
  }

  protected Class<? extends JSNamedElement> getUsageClass() {
    return JSFunction.class;
  }

  protected UsageGroup createUsageGroup(JSFunction jsFunction) {
    String name = jsFunction.getName();
    if (name == null) {
      // A non-null context means this file sits inside another PSI element, such as script
      // embedded in XML.
      PsiElement context = jsFunction.getContainingFile().getContext();
      if (context != null) {
        PsiNamedElement parent =
          (PsiNamedElement)PsiTreeUtil.getParentOfType(context, XmlAttribute.class);
        // The attribute is preferred; the tag is used only when no attribute encloses the context.
        if (parent == null) parent = (PsiNamedElement)PsiTreeUtil.getParentOfType(context, XmlTag.class);
        if (parent != null) return new PsiNamedElementUsageGroupBase(parent, PlatformIcons.XML_TAG_ICON);
      }
    }
    return new FunctionUsageGroup(jsFunction);
  }

  protected UsageGroup createUsageGroupForElement(PsiElement psiElement) {
    UsageGroup usageGroupForElement = super.createUsageGroupForElement(psiElement);

    // The anonymous-event-handler lookup is reached only when the base class found no group.
    if (usageGroupForElement == null) {
      usageGroupForElement = ActionScriptResolveUtil.computeIfInsideAnonymousEventHandler(
        psiElement,
        new Function<JSFunctionExpression, UsageGroup>() {
          public UsageGroup fun(JSFunctionExpression jsFunctionExpression) {
            return createUsageGroup(jsFunctionExpression);
          }
        }
      );
    }
    return usageGroupForElement;
  }
}
