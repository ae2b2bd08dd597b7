package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the fixes that create a function for an unresolved call share: where the function goes (a class the call names
 * or stands in, else before a statement) and the live template that writes its head, parameters, return type and body.
 */
public abstract class CreateJSFunctionIntentionActionBase extends BaseCreateFix {
  private final String myEntityName;
  private final String myMessageKey;

  protected CreateJSFunctionIntentionActionBase(String entityName, String messageKey) {
    myEntityName = entityName;
    myMessageKey = messageKey;
  }

  @Override
  public @NotNull String getName() {
    return JavaScriptBundle.message(myMessageKey, myEntityName);
  }

  /** The reference the fix is for (the element or the nearest one around it) and the statement holding it. */
  protected static @NotNull Pair<PsiElement, PsiElement> calculateAnchors(@NotNull PsiElement psiElement) {
    JSReferenceExpression reference = PsiTreeUtil.getParentOfType(psiElement, JSReferenceExpression.class, false);
    return Pair.create(reference, reference == null ? null : JSUtils.findStatementAnchor(reference, reference.getContainingFile()));
  }

  /** The class a qualifier stands for: the class it names, else the class of its type; null when none. */
  protected static @Nullable PsiElement getType(@Nullable JSExpression qualifier, PsiFile file) {
    if (qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).resolve() instanceof JSClass) {
      return ((JSReferenceExpression)qualifier).resolve();
    }
    return qualifier == null ? null : JSResolveUtil.getExpressionJSType(qualifier, file).resolveClass();
  }

  /**
   * Creates the function in a class: the one the qualifier stands for, else the one around the reference, before the
   * member holding the reference (or at the class end); without a class, before the statement holding the reference.
   */
  protected void doApplyFix(Project project, PsiElement psiElement, PsiFile file, Editor editor) {
    Pair<PsiElement, PsiElement> anchors = calculateAnchors(psiElement);
    JSReferenceExpression reference = (JSReferenceExpression)anchors.first;
    if (reference == null) return;
    PsiElement clazz = reference.getQualifier() != null ? getType(reference.getQualifier(), file) : JSResolveUtil.getClassOfContext(reference);
    if (clazz == null) {
      doApplyFix(project, psiElement, file, editor, anchors.second, anchors.second == null ? null : anchors.second.getParent());
      return;
    }
    PsiElement member = reference;
    while (member != null && member.getParent() != clazz) member = member.getParent();
    doApplyFix(project, psiElement, file, editor, member != null ? member : clazz.getLastChild(), clazz);
  }

  /** Writes the function before the anchor, in the anchor's parent: a live template started at the anchor in the editor. */
  protected void doApplyFix(Project project, PsiElement psiElement, PsiFile file, Editor editor, @Nullable PsiElement anchor,
                            @Nullable PsiElement anchorParent) {
    JSReferenceExpression reference = (JSReferenceExpression)calculateAnchors(psiElement).first;
    if (reference == null || anchor == null) return;
    boolean staticContext = isStaticContext(reference, anchor);
    reference = beforeStartTemplateAction(reference, editor, anchor, staticContext);
    if (reference == null) return;
    int offset = anchor.getTextRange().getStartOffset();
    Template template = TemplateManager.getInstance(project).createTemplate("", "", "");
    template.setToReformat(true);
    buildTemplate(template, reference, staticContext, file, anchorParent);
    template.addTextSegment("\n");
    navigate(project, editor, offset, anchor.getContainingFile().getVirtualFile());
    if (editor != null) TemplateManager.getInstance(project).startTemplate(editor, template);
  }

  /** Static when the qualifier names a class, or, unqualified, when the member the function goes beside is static. */
  private static boolean isStaticContext(@NotNull JSReferenceExpression reference, @NotNull PsiElement anchor) {
    JSExpression qualifier = reference.getQualifier();
    if (qualifier != null) return qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).resolve() instanceof JSClass;
    JSAttributeList attributes = anchor instanceof JSAttributeListOwner ? ((JSAttributeListOwner)anchor).getAttributeList() : null;
    return attributes != null && attributes.hasModifier(JSAttributeList.ModifierType.STATIC);
  }

  /** Called before the template starts; may change the reference (the one returned is used), or stop with null. */
  protected @Nullable JSReferenceExpression beforeStartTemplateAction(JSReferenceExpression referenceExpression, Editor editor,
                                                                     @Nullable PsiElement anchor, boolean isStaticContext) {
    return referenceExpression;
  }

  /** The function: "static " in a static class context, the head, the parameters in parentheses, the return type and the body. */
  protected void buildTemplate(Template template, JSReferenceExpression referenceExpression, boolean staticContext, PsiFile file,
                               PsiElement anchorParent) {
    PsiElement clazz = anchorParent instanceof JSClass ? anchorParent : null;
    if (clazz != null && staticContext) template.addTextSegment("static ");
    writeFunctionAndName(template, referenceExpression.getText(), file, clazz, referenceExpression);
    template.addTextSegment("(");
    addParameters(template, referenceExpression, file);
    template.addTextSegment(")");
    addReturnType(template, referenceExpression, file);
    template.addTextSegment(" {");
    addBody(template, referenceExpression, file);
    template.addTextSegment("}");
  }

  /** The head before the parameters, for the name as written (qualified or not) and the class it goes to (or null). */
  protected abstract void writeFunctionAndName(Template template, String createdMethodName, PsiFile file, PsiElement clazz,
                                               JSReferenceExpression referenceExpression);

  protected abstract void addParameters(Template template, JSReferenceExpression referenceExpression, PsiFile file);

  protected abstract void addReturnType(Template template, JSReferenceExpression referenceExpression, PsiFile file);

  protected abstract void addBody(Template template, JSReferenceExpression referenceExpression, PsiFile file);

  /** The statement end of the file's code style (empty when it uses no semicolons). */
  protected void addSemicolonSegment(Template template, PsiFile file) {
    template.addTextSegment(JSCodeStyleSettings.getSemicolon(file));
  }

  /**
   * In TypeScript and ActionScript, ":" and a variable for the type the expression is used as (for a function, the call
   * around the reference): "void" for a call standing as a statement, the dialect's any type when nothing tells.
   */
  protected static void guessTypeAndAddTemplateVariable(Template template, JSReferenceExpression referenceExpression, PsiFile file,
                                                        boolean isFunction) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || !(holder.isTypeScript || holder.isECMA4)) return;
    PsiElement parent = referenceExpression.getParent();
    JSExpression expression = isFunction && parent instanceof JSCallExpression ? (JSExpression)parent : referenceExpression;
    String type = guessTypeForExpression(expression, file, false);
    if (type == null && expression.getParent() instanceof JSExpressionStatement) type = "void";
    template.addTextSegment(":");
    addTypeVariable(template, isFunction ? "return" : String.valueOf(referenceExpression.getReferenceName()), file, type);
  }

  /** A variable (named after the one it types) filled with the type name, or the any type of the context's dialect. */
  protected static void addTypeVariable(Template template, String variableName, PsiElement context, @Nullable String typeName) {
    Expression expression = new MyExpression(typeName != null ? typeName : JSClassUtils.getAnyTypeString(context, false));
    template.addVariable(variableName + "Type", expression, expression, true);
  }

  /** A template value of fixed text. */
  public static class MyExpression extends Expression {
    private final Result myResult;

    public MyExpression(@NotNull String text) {
      myResult = new TextResult(text);
    }

    @Override
    public Result calculateResult(ExpressionContext context) {
      return myResult;
    }

    @Override
    public Result calculateQuickResult(ExpressionContext context) {
      return myResult;
    }
  }
}
