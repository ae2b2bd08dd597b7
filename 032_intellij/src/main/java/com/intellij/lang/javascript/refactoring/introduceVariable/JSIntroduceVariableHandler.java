/*
 * Implements the introduce-variable refactoring for JavaScript and ActionScript on top of a
 * generic base handler, which drives the flow and calls back here for message keys, the
 * declaration keyword, the dialog and the in-place introducer. Two base steps are refined:
 * expression lookup rejects a non-ActionScript selection that uses 'this' when its source anchor
 * is a class, and declaration preparation can turn a whole expression statement into the new
 * declaration. The last chosen declaration kind is kept per project under one property key, and
 * the in-place settings read it back on each call.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.IntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class JSIntroduceVariableHandler extends JSBaseIntroduceHandler<JSSourceElement, Settings, JSIntroduceVariableDialog> {
  /**
   * Project-level property key that holds the name of the last chosen declaration kind.
   */
  private static final String LAST_INTRODUCE = "js.last.introduce.type";

  public static Settings.IntroducedVarType getLastIntroduceType(final Project project) {
    // With nothing stored, the name of VAR is the default; valueOf throws IllegalArgumentException
    // for a stored string that matches no constant name.
    final String value = PropertiesComponent.getInstance(project).getValue(LAST_INTRODUCE, Settings.IntroducedVarType.VAR.name());
    return Settings.IntroducedVarType.valueOf(value);
  }

  public static void setLastIntroduceType(final Project project, final Settings.IntroducedVarType value) {
    // The constant's name is stored so that getLastIntroduceType can restore it with valueOf.
    PropertiesComponent.getInstance(project).setValue(LAST_INTRODUCE, value.name());
  }

  protected String getProductivityFeatureId() {
    return "refactoring.introduceVariable";
  }

  protected String getRefactoringName() {
    return JSBundle.message("javascript.introduce.variable.title");
  }

  @NonNls
  protected String getCannotIntroduceVoidExpressionTypeMessagePropertyKey() {
    return "javascript.introduce.variable.error.expression.has.void.type";
  }

  @NonNls
  protected String getCannotIntroduceMessagePropertyKey() {
    return "javascript.introduce.variable.error.no.expression.selected";
  }

  protected String getDeclText(final BaseIntroduceContext<Settings> baseIntroduceContext, final JSSourceElement anchorJSStatement) {
    // The keyword is the kind's toString lowercased, so a constant VAR with the default toString
    // gives "var".
    return calcDeclText(baseIntroduceContext, baseIntroduceContext.settings.getIntroducedVarType().toString().toLowerCase(), anchorJSStatement);
  }

  protected JSElement getElementForContextTypeCheck(final BaseIntroduceContext<Settings> baseIntroduceContext, final JSSourceElement anchor) {
    // ActionScript keeps the base handler's choice of element, while plain JavaScript checks the
    // anchor statement itself.
    return DialectDetector.isActionScript(anchor) ? super.getElementForContextTypeCheck(baseIntroduceContext, anchor):anchor;
  }

  protected JSBaseInplaceIntroducer<Settings> createInplaceIntroducer(final BaseIntroduceContext<Settings> context,
                                                                      final JSElement anchorElement,
                                                                      final Editor editor,
                                                                      final Project project,
                                                                      JSExpression[] occurences) {
    final JSExpression expression = context.expressionDescriptor.first;
    if (expression.getParent() instanceof JSExpressionStatement) {
      // the whole statement gets replaced by the declaration, so its expression is no occurrence to rename
      for(int i = 0; i < occurences.length; ++i) {
        // Occurrences are compared by identity, and the loop stops after the first removal because
        // ArrayUtil.remove returns a new, shorter array whose indices no longer line up.
        if (occurences[i] == expression) {
          occurences = ArrayUtil.remove(occurences, i);
          break;
        }
      }
    }

    // The anchor's dialect decides which in-place introducer edits the name.
    return DialectDetector.isActionScript(anchorElement)
           ? new ASVariableInplaceIntroducer(project, editor, occurences, this, context)
           :new JSVariableInplaceIntroducer(project, editor, occurences, this, context);
  }

  protected JSIntroduceVariableDialog createDialog(final Project project, final JSExpression expression,
                                                   final JSExpression[] occurrences, PsiElement scope) {
    return new JSIntroduceVariableDialog(project, occurrences, expression, scope);
  }

  @Override
  protected InplaceSettings<Settings> getInplaceSettings(final Pair<JSExpression, TextRange> expr, final JSExpression[] occurrences, final PsiElement scope, final OccurrencesChooser.ReplaceChoice choice) {
    // Names come from the basic provider, and the first candidate, trimmed, is the default; with
    // no candidates the default falls back to "newVar". The suggested list itself is returned
    // untrimmed.
    final IntroducedEntityInfoProvider entityInfoProvider = new BasicIntroducedEntityInfoProvider(expr.first, occurrences, scope);
    final String[] candidateNames = entityInfoProvider.suggestCandidateNames();
    final String myIntroducedName = candidateNames.length > 0 ? candidateNames[0].trim():"newVar";

    return new InplaceSettings<Settings>() {
      public String[] getSuggestedNames() {
        return candidateNames;
      }

      public Settings getSettings() {
        return new Settings() {
          public boolean isReplaceAllOccurrences() {
            // All occurrences are replaced only when the chooser returned ALL.
            return choice == OccurrencesChooser.ReplaceChoice.ALL;
          }

          public String getVariableName() {
            return myIntroducedName;
          }

          public String getVariableType() {
            // In-place mode gives the variable no explicit type.
            return null;
          }

          public IntroducedVarType getIntroducedVarType() {
            // This is read on every call, so it reflects whatever kind was last stored at that
            // moment.
            return getLastIntroduceType(scope.getProject());
          }
        };
      }
    };
  }

  protected Pair<JSVarStatement, Boolean> prepareDeclaration(
    String varDeclText,
    final BaseIntroduceContext<Settings> introduceContext,
    final Project project,
    JSLanguageDialect languageDialect,
    final JSSourceElement sourceElement,
    final Editor editor,
    final JSExpression introducedExpression) throws IncorrectOperationException {
    // The base handler builds the declaration first, and its result is returned unchanged unless
    // the statement case below applies.
    Pair<JSVarStatement, Boolean> preparedDeclarationStatus = super.prepareDeclaration(
      varDeclText,
      introduceContext,
      project,
      languageDialect,
      sourceElement,
      editor, introducedExpression);

    JSVarStatement declaration = preparedDeclarationStatus.first;
    // This applies when the selected expression is the direct child of the anchor expression
    // statement and is selected whole, not as a part of a larger expression. For example,
    // selecting all of `foo();` turns that statement into the declaration instead of adding a new
    // one next to it.
    if (sourceElement == introducedExpression.getParent() && sourceElement instanceof JSExpressionStatement &&
        !isIntroducingPartOfExpression(introduceContext.expressionDescriptor)) {
      // replace returns the element that now sits in the tree, so the variable is reassigned
      // before its range is used to place the caret at the end of the declaration.
      declaration = (JSVarStatement)sourceElement.replace(declaration);
      editor.getCaretModel().moveToOffset(declaration.getTextRange().getEndOffset());
      return Pair.create(declaration, Boolean.TRUE);
    }

    return preparedDeclarationStatus;
  }

  @Nullable
  protected Pair<JSExpression, TextRange> findIntroducedExpression(
    final PsiFile file,
    int start, int end,
    final Editor editor,
    final DataContext dataContext) {
    // A null from the base lookup means no usable expression, and it is passed on unchanged.
    final Pair<JSExpression, TextRange> pair = super.findIntroducedExpression(file, start, end, editor, dataContext);

    if (pair == null) {
      return null;
    }

    final JSExpression jsExpression = pair.first;
    // ActionScript selections skip the 'this' check entirely.
    if (DialectDetector.isActionScript(jsExpression)) return pair;

    // A Ref is used so that the anonymous visitor can set the flag from inside its callbacks.
    final Ref<Boolean> isContextDependExpression = Ref.create(false);
    // nested functions are skipped: a 'this' inside them does not depend on the outer context
    jsExpression.accept(
      new JSRecursiveElementVisitor() {
        public void visitJSThisExpression(JSThisExpression node) {
          // Any 'this' reached outside a nested function marks the expression as context
          // dependent.
          isContextDependExpression.set(true);
        }

        // These overrides do not call super, so the visitor never descends into the function's
        // body.
        public void visitJSFunctionDeclaration(final JSFunction node) {
        }

        public void visitJSFunctionExpression(final JSFunctionExpression node) {
        }
      }
    );

    if (isContextDependExpression.get()) {
      // Only a context-dependent expression whose source anchor is a class is rejected. The
      // refactoring shows an error hint and returns null, so it goes no further.
      final JSSourceElement anchor = JSUtils.findSourceAnchor(jsExpression, false);
      if (anchor instanceof JSClass) {
        CommonRefactoringUtil.showErrorHint(
          file.getProject(),
          editor,
          JSBundle.message("javascript.introduce.incorrect.context"),
          getRefactoringName(),
          null
        );
        return null;
      }
    }
    // In every other case the base result is returned as is.
    return pair;
  }

}
