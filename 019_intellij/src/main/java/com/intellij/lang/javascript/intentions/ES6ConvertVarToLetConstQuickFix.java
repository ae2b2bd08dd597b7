package com.intellij.lang.javascript.intentions;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the {@code var} of a declaration by {@code const} (every variable initialized and never
 * written again) or {@code let}. Usages are found by name in the variable's function or file, so a
 * shadowing declaration only ever makes the fix more careful.
 */
public class ES6ConvertVarToLetConstQuickFix extends LocalQuickFixOnPsiElement {
  /** The keyword asked for: true for const, false for let, null to take const where it fits. */
  private @Nullable Boolean myConst;
  /** Chosen by the user as an intention: converts even where the block scope may change the meaning. */
  private boolean myForceFix;
  /** Applied to many problems at once: named by the family, the keyword chosen per statement. */
  private boolean myInBatch;
  /** Converts only variables whose every usage follows the declaration inside its block. */
  private boolean myConservative;

  public ES6ConvertVarToLetConstQuickFix(@NotNull JSVarStatement statement) {
    super(statement);
  }

  public ES6ConvertVarToLetConstQuickFix forceVariant(boolean toConst) {
    myConst = toConst;
    return this;
  }

  public ES6ConvertVarToLetConstQuickFix setForceFix(boolean forceFix) {
    myForceFix = forceFix;
    return this;
  }

  public ES6ConvertVarToLetConstQuickFix setInBatch(boolean inBatch) {
    myInBatch = inBatch;
    return this;
  }

  public ES6ConvertVarToLetConstQuickFix setConservative(boolean conservative) {
    myConservative = conservative;
    return this;
  }

  @Override
  public @NotNull String getText() {
    if (myConst == null || myInBatch) return getFamilyName();
    return JSBundle.message(myConst ? "js.convert.var.to.const.quick.fix.name" : "js.convert.var.to.let.quick.fix.name");
  }

  @Override
  public @NotNull String getFamilyName() {
    return JSBundle.message("js.convert.var.to.let.or.const.quick.fix.family");
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    JSVarStatement statement = startElement instanceof JSVarStatement
                               ? (JSVarStatement)startElement
                               : com.intellij.psi.util.PsiTreeUtil.getParentOfType(startElement, JSVarStatement.class);
    if (statement == null) return;
    String keyword = chooseKeyword(statement);
    if (keyword == null) return;
    String text = statement.getText();
    statement.replace(JSPsiElementFactory.createJSStatement(keyword + text.substring(JSVarStatement.VarKeyword.VAR.getText().length()),
                                                            statement, JSVarStatement.class));
  }

  /** The keyword the statement gets, or null when it is left as it is. */
  @Nullable String chooseKeyword(@NotNull JSVarStatement statement) {
    if (statement.getVarKeyword() != JSVarStatement.VarKeyword.VAR) return null;
    if (!myForceFix && !canBeBlockScoped(statement, myConservative)) return null;
    boolean toConst = myConst != null ? myConst : canBeConst(statement, true, false);
    if (toConst && myConst != null && !canBeConst(statement, true, false)) return null;
    return (toConst ? JSVarStatement.VarKeyword.CONST : JSVarStatement.VarKeyword.LET).getText();
  }

  /**
   * Whether every variable of the statement is initialized (or is a for-in/for-of loop variable) and,
   * with checkWrites, never written after its declaration. With conservative, the statement must also
   * be safe to scope to its block.
   */
  public static boolean canBeConst(@NotNull JSVarStatement statement, boolean checkWrites, boolean conservative) {
    boolean loopVariable = statement.getParent() instanceof JSForInStatement;
    for (JSVariable variable : statement.getVariables()) {
      if (!loopVariable && variable.getInitializer() == null) return false;
      if (checkWrites) {
        for (JSReferenceExpression usage : findUsages(variable)) {
          if (isWrite(usage)) return false;
        }
      }
    }
    return !conservative || canBeBlockScoped(statement, true);
  }

  /**
   * Whether block scoping keeps the statement's meaning: no other var of the same name in the function
   * or file, no let/const conflict, and, with conservative, every usage inside the variable's block
   * after the declaration.
   */
  static boolean canBeBlockScoped(@NotNull JSVarStatement statement, boolean conservative) {
    for (JSVariable variable : statement.getVariables()) {
      if (variable.getName() == null) return false;
      ES6ConvertVarToLetConstInspection.ScopeInfo info = ES6ConvertVarToLetConstInspection.getScopeInformation(variable);
      PsiElement scope = getScopeElement(variable, info);
      com.intellij.openapi.util.Pair<List<JSVariable>, Boolean> duplicates =
        ES6ConvertVarToLetConstInspection.findDuplicates(variable, scope, info.blockParent);
      if (!duplicates.second || !duplicates.first.isEmpty()) return false;
      if (!conservative) continue;
      int declarationStart = variable.getTextRange().getStartOffset();
      for (JSReferenceExpression usage : findUsages(variable)) {
        if (usage.getTextRange().getStartOffset() < declarationStart) return false;
        if (info.wrappingBlockParent != null &&
            !com.intellij.psi.util.PsiTreeUtil.isAncestor(info.wrappingBlockParent, usage, false)) {
          return false;
        }
      }
    }
    return true;
  }

  private static @NotNull PsiElement getScopeElement(@NotNull JSVariable variable,
                                                     @NotNull ES6ConvertVarToLetConstInspection.ScopeInfo info) {
    if (info.functionParent != null) return info.functionParent;
    PsiElement element = variable;
    while (element.getParent() != null && !(element instanceof PsiFile) &&
           !(element instanceof com.intellij.lang.javascript.psi.JSEmbeddedContent)) {
      element = element.getParent();
    }
    return element;
  }

  /** The unqualified references of the variable's name in its function or file, the declaration aside. */
  private static @NotNull List<JSReferenceExpression> findUsages(@NotNull JSVariable variable) {
    String name = variable.getName();
    List<JSReferenceExpression> usages = new ArrayList<>();
    if (name == null) return usages;
    PsiElement scope = getScopeElement(variable, ES6ConvertVarToLetConstInspection.getScopeInformation(variable));
    new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if (node.getQualifier() == null && name.equals(node.getReferenceName())) usages.add(node);
        super.visitJSReferenceExpression(node);
      }
    }.visitElement(scope);
    return usages;
  }

  private static boolean isWrite(@NotNull JSReferenceExpression usage) {
    PsiElement parent = usage.getParent();
    if (parent instanceof JSDefinitionExpression) return true;
    IElementType sign = parent instanceof JSPrefixExpression ? ((JSPrefixExpression)parent).getOperationSign()
                        : parent instanceof JSPostfixExpression ? ((JSPostfixExpression)parent).getOperationSign() : null;
    return sign == JSTokenTypes.PLUSPLUS || sign == JSTokenTypes.MINUSMINUS;
  }
}
