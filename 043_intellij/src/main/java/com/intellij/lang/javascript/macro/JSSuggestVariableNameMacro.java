/*
 * Live-template macro that suggests a variable name from the declared type of the variable being
 * typed, or a fixed name when there is no type. Both the result and the lookup calls go through
 * getNames. getNames reads the PSI element at the template position and derives one candidate. It
 * then passes that candidate to makeNameUnique so the name does not clash with named elements
 * visible there.
 */
package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.lang.javascript.ActionScriptCodeContextType;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptCodeContextType;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSSuggestVariableNameMacro extends Macro {
  public String getName() {
    return "jsSuggestVariableName";
  }

  public String getPresentableName() {
    return JSBundle.message("macro.js.suggest.variable.name");
  }

  @NotNull
  public String getDefaultValue() {
    return "o";
  }

  /**
   * Uses the first candidate as the inserted text, and returns null when there is no candidate.
   */
  public Result calculateResult(@NotNull final Expression[] params, final ExpressionContext context) {
    final String[] names = getNames(context);
    if (names != null && names.length != 0) {
      return new TextResult(names[0]);
    }
    return null;
  }

  @Override
  public LookupElement[] calculateLookupItems(@NotNull Expression[] params, final ExpressionContext context) {
    final String[] names = getNames(context);
    if (names != null && names.length >= 2) {
      LookupElement[] elements = new LookupElement[names.length];
      for (int i = 0, namesLength = names.length; i < namesLength; i++) {
        final String name = names[i];
        elements[i] = LookupElementBuilder.create(name);
      }
      return elements;
    }
    return null;
  }

  private static String[] getNames(final ExpressionContext context) {
    final PsiElement element = JSMacroUtil.getElementFromContext(context);
    if (element != null && element.getNode() != null && element.getNode().getElementType() == JSTokenTypes.IDENTIFIER) {
      // The identifier's grandparent must be the variable declaration itself; any other tree shape
      // falls through to the default name obj.
      PsiElement variable = element.getParent().getParent();
      if (variable instanceof JSVariable) {
        String type = ((JSVariable) variable).getTypeString();
        if (!StringUtil.isEmpty(type)) {
          if (type.length() > 2 && type.charAt(0) == 'I' && Character.isUpperCase(type.charAt(1)) && !Character.isUpperCase(type.charAt(2))) {
            type = type.substring(1);
          }
          String name = StringUtil.decapitalize(type);
          // Decapitalizing leaves a type that already starts in lower case, such as number,
          // unchanged, so the name i is used instead.
          if (name.equals(type)) {
            name = "i"; // unknown type
          }

          name = makeNameUnique(name, JSMacroUtil.getNamedElementsVisibleAt(context, false));

          return new String[]{name};
        }
      }
    }
    return new String[]{makeNameUnique("obj",JSMacroUtil.getNamedElementsVisibleAt(context))};
  }

  /**
   * Returns name itself when no visible element has that name. Otherwise it appends the smallest
   * counter from 1 that does not clash: with obj and obj1 both taken, the result is obj2.
   */
  private static String makeNameUnique(final String name, final JSNamedElement[] namedElements) {
    String uniqueName = name;
    boolean needToChangeName = false;
    for (JSNamedElement namedElement : namedElements) {
      if (name.equals(namedElement.getName())) {
        needToChangeName = true;
        break;
      }
    }
    if (needToChangeName) {
      int i = 1;
      outer:
      do {
        uniqueName = name + i;

        for (JSNamedElement namedElement : namedElements) {
          if (uniqueName.equals(namedElement.getName())) {
            i++;
            // Jumps to the do-while condition, which is always true, so the next suffix is tried.
            continue outer;
          }
        }
        return uniqueName;
      }
      while (true);
    }
    return uniqueName;
  }

  public boolean isAcceptableInContext(final TemplateContextType context) {
    return context instanceof JavaScriptCodeContextType || context instanceof ActionScriptCodeContextType; // not xml;
  }
}
