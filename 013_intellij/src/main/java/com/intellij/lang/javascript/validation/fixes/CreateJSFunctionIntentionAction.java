/*
 * Builds a live template that declares a missing function or method for an unresolved JavaScript,
 * TypeScript or ActionScript reference. applyFix picks how the target scope is chosen: a popup in
 * the editor, or a rule in unit tests. applyFixWithScopeSelection sends a reference whose
 * qualifier resolves to a type straight to doApplyFix. For other references, its callback records
 * the chosen scope and anchor before calling doApplyFix. The overridden template hooks then write
 * the name, parameters, return type, body and trailing separator. They share the myIsProperty
 * state, which the callback sets first. For non-TypeScript files, the body comes from a code file
 * template filled with properties.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.JSInsertThisFix;
import com.intellij.lang.javascript.inspections.JSDeclarationsAtScopeStartInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.javascript.refactoring.extractMethod.JSScopeSelectionUI;
import com.intellij.lang.javascript.refactoring.extractMethod.JSSignatureContext;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.typescript.refactoring.extractMethod.TypeScriptExtractFunctionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateJSFunctionIntentionAction extends CreateJSFunctionIntentionActionBase {
  /**
   * Set by the caller. It picks the intention's display key. For ES6-class dialects it restricts
   * scopes to class contexts (true) or non-class contexts (false). It also enables the "name =
   * function" form and the trailing separator added in buildTemplate.
   */
  private final boolean myIsMethod;
  private final String myFunctionName;
  /**
   * Set to true by the scope callback, just before doApplyFix, when the chosen scope's parent is
   * an object literal. writeFunctionAndName and addSemicolonSegment read it to write "name:
   * function" followed by a comma.
   */
  private boolean myIsProperty;
  /**
   * Name of the code template fetched through FileTemplateManager to produce the body text for
   * non-TypeScript files.
   */
  private static final String ourJSImplementedMethodBodyTemplate = "JavaScript Implemented Method Body.js";
  /**
   * These keys reach the template as the strings "true" or "false".
   */
  private static final String ATTRIBUTE_IS_ASSIGNMENT_TARGET = "IS_ASSIGNMENT_TARGET";
  private static final String ATTRIBUTE_IS_NEW_CALL = "IS_NEW_CALL";
  private static final String ATTRIBUTE_HAS_EXPECTED_TYPE = "HAS_EXPECTED_TYPE";

  /**
   * The name is the reference text as written, possibly dotted. It is used later when choosing a
   * scope and when writing the declaration.
   */
  public CreateJSFunctionIntentionAction(String name, boolean isMethod) {
    super(name, isMethod ? "javascript.create.method.intention.name" : "javascript.create.function.intention.name");
    myFunctionName = name;
    myIsMethod = isMethod;
  }

  @Override
  protected void applyFix(Project project, final PsiElement psiElement, final PsiFile file, Editor editor) {
    // In unit test mode there is no UI, so a lambda passes the scope picked by
    // chooseIntroductionScopeForTest straight to the callback.
    applyFixWithScopeSelection(project, psiElement, file, editor,
                               ApplicationManager.getApplication().isUnitTestMode() ?
                               ((defaultSuggestedScope, scopeList, cb) -> cb.pass(chooseIntroductionScopeForTest(psiElement, scopeList))) :
                               new JSExtractFunctionHandler.ScopeSelectionPopup(editor));
  }

  public void applyFixWithScopeSelection(Project project, final PsiElement psiElement, final PsiFile file, Editor editor, JSScopeSelectionUI scopeSelectionUi) {
    // A null element leaves the file untouched.
    if (psiElement == null) return;
    JSExtractFunctionHandler extractFunctionHandler =
      DialectDetector.isTypeScript(psiElement) ? new TypeScriptExtractFunctionHandler() : new JSExtractFunctionHandler();

    // The first anchor is treated as the unresolved reference.
    JSReferenceExpression referenceExpression = (JSReferenceExpression)calculateAnchors(psiElement).first;

    // A qualified reference whose qualifier resolves to a type gets its member added to that type,
    // so no scope is offered.
    PsiElement clazz = getClassFromReferenceExpression(referenceExpression);
    if (clazz != null) {
      doApplyFix(project, psiElement, file, editor);
      return;
    }

    DialectOptionHolder dialect = DialectDetector.dialectOfElement(referenceExpression);

    List<JSExtractFunctionHandler.IntroductionScope> scopes = extractFunctionHandler.findBases(psiElement);
    // For an unqualified reference in a dialect with ES6 classes, only scopes matching the
    // requested kind remain. For example, calling foo() inside a class method with myIsMethod
    // false offers only the non-class scopes.
    if (dialect != null && JSClassUtils.isES6ClassImplementation(dialect) && referenceExpression.getQualifier() == null) {
      scopes = ContainerUtil.filter(scopes, scope -> scope.isClassContext() == myIsMethod);
    }

    List<JSExtractFunctionHandler.IntroductionScope> finalScopes = scopes;
    // The ECMA4 dialect flag marks ActionScript.
    boolean isActionScript = dialect != null && dialect.isECMA4;
    // This describes the new function's signature to the handler. It is never async, it is
    // anchored at the usage element, and it offers only the filtered scopes.
    JSSignatureContext context = new JSSignatureContext() {
      @Override
      public boolean isActionScript() {
        return isActionScript;
      }

      @Override
      public boolean isAsync() {
        return false;
      }

      @Override
      public PsiElement getAnchor() {
        return psiElement;
      }

      @Override
      @NotNull
      public List<JSExtractFunctionHandler.IntroductionScope> getIntroductionScopes() {
        return finalScopes;
      }
    };

    Consumer<JSExtractFunctionHandler.IntroductionScope> callback = scope -> {
      // A class scope goes through the same class-member path used for qualified references.
      if (scope.isClassContext()) {
        doApplyFix(project, psiElement, file, editor);
      } else {
        myIsProperty = scope.getParent() instanceof JSObjectLiteralExpression;

        final PsiElement anchor;
        // The state of the declarations-at-scope-start inspection is passed to the anchor search,
        // so placement can follow it.
        boolean placeAtScopeStart = JSDeclarationsAtScopeStartInspection.isEnabledForElement(psiElement);
        anchor = JSUtils.findFunctionAnchor(scope.getParent(), psiElement, placeAtScopeStart);
        // The anchor is widened to its leading comment when one exists, so the insertion does not
        // split a comment from the code it precedes.
        PsiElement anchor1 = JSPsiImplUtils.findLeadingCommentOrSelf(anchor);
        doApplyFix(project, psiElement, file, editor, anchor1, scope.getParent());
      }
    };

    // The handler either resolves the choice through the given UI or shows it, then runs the
    // callback with the picked scope.
    extractFunctionHandler.chooseIntroductionScope(context, callback, scopeSelectionUi, myFunctionName);
  }

  /**
   * With no scopes it throws. With one scope it returns that scope. Otherwise a doc comment on the
   * enclosing statement names the scope, or else the last scope is returned.
   */
  private static JSExtractFunctionHandler.IntroductionScope chooseIntroductionScopeForTest(@NotNull PsiElement usageElement,
                                                                                          @NotNull List<JSScopeSelectionUI.ScopePresentation> presentations) {
    List<JSExtractFunctionHandler.IntroductionScope> scopes = ContainerUtil.map(presentations, presentation -> presentation.getScope());
    if (scopes.isEmpty()) throw new RuntimeException("No available scopes");

    if (scopes.size() == 1) return scopes.get(0);

    JSStatement statement = PsiTreeUtil.getParentOfType(usageElement, JSStatement.class, false);
    if (statement == null) throw new RuntimeException("Could not find statement from usage");

    PsiElement docComment = JSDocumentationUtils.findDocComment(statement);
    if (docComment instanceof JSDocComment) {
      String scopePresentation = docComment.getText().substring(3, docComment.getTextLength() - 2).trim();

      for (JSExtractFunctionHandler.IntroductionScope s : scopes) {
        if (scopePresentation.equals(s.toString())) return s;
      }

      // A doc comment that names no offered scope fails the test instead of falling back.
      throw new RuntimeException("Scope with name " + scopePresentation + " not found");
    }

    // Without a doc comment, the last scope in the list is used.
    return scopes.get(scopes.size() - 1);
  }

  @Nullable
  private static PsiElement getClassFromReferenceExpression(JSReferenceExpression referenceExpression) {
    // This returns non-null only for a qualified reference in a file whose dialect can have
    // classes, and only when getType finds a type for the qualifier.
    if (referenceExpression != null && JSClassUtils.canHaveClasses(referenceExpression)) {
      if (referenceExpression.getQualifier() != null) {
        return getType(referenceExpression.getQualifier(), referenceExpression.getContainingFile());
      }
    }
    return null;
  }
  @Override
  protected void writeFunctionAndName(final Template template,
                                      String createdMethodName,
                                      final PsiFile file,
                                      PsiElement clazz,
                                      final JSReferenceExpression referenceExpression) {

    if (myIsProperty) {
      // Only the segment after the last dot is kept. For example, "a.b.foo" becomes "foo: function
      // ".
      createdMethodName = createdMethodName.substring(createdMethodName.lastIndexOf(".") + 1);
      template.addTextSegment(createdMethodName);
      template.addTextSegment(": function ");
    } else if (clazz != null) {
      // A qualified name is cut to its last segment. JSClassUtils then formats it as a class
      // member for this file's dialect.
      if (createdMethodName.indexOf('.') != -1) createdMethodName = createdMethodName.substring(createdMethodName.lastIndexOf(".") + 1);

      template.addTextSegment(JSClassUtils.createClassFunctionName(createdMethodName, file));
    } else if (!DialectDetector.isActionScript(file) &&
               (!DialectDetector.isTypeScript(file) || referenceExpression.getQualifier() != null) &&
               myIsMethod) {
      // as prototype field
      int indexOfDot = createdMethodName.lastIndexOf('.');
      // This branch handles methods outside ActionScript, and in TypeScript only qualified ones.
      // If the name is dotted and the reference sits in a different file from the target, the
      // result is "export function" plus the last segment. For example, "ns.foo" becomes "export
      // function foo". The check indexOfDot > 0 excludes a leading dot.
      if (indexOfDot > 0 && referenceExpression.getContainingFile() != file) {
        // we couldn't append as static method also
        template.addTextSegment("export function ");
        template.addTextSegment(createdMethodName.substring(indexOfDot + 1));
        return;
      }

      // An undotted name is declared as a variable, giving the file's variable prefix followed by
      // "foo = function ". A dotted name such as "A.prototype.foo" becomes a plain assignment,
      // "A.prototype.foo = function ".
      if (indexOfDot == -1) template.addTextSegment(JSChangeUtil.getVariablePrefix(file) + " ");

      template.addTextSegment(createdMethodName);
      template.addTextSegment(" = function ");
    } else {
      // This is the fallback for ActionScript, for unqualified TypeScript, and for non-methods: a
      // plain declaration such as "function foo".
      template.addTextSegment("function ");
      template.addTextSegment(createdMethodName);
    }
  }

  @Override
  protected void addSemicolonSegment(Template template, PsiFile file) {
    // Members of an object literal are separated by commas, not semicolons.
    if (myIsProperty) template.addTextSegment(",");
    else super.addSemicolonSegment(template, file);
  }

  @Override
  protected void addParameters(Template template, JSReferenceExpression referenceExpression, PsiFile file) {
    // Arguments exist only when the reference's parent is a call. A bare use such as "x = obj.foo"
    // produces an empty parameter list.
    PsiElement element = referenceExpression.getParent();
    JSArgumentList list = element instanceof JSCallExpression ? ((JSCallExpression)element).getArgumentList():null;

    addParameters(template, list, referenceExpression, file);
  }

  /**
   * Static so other fixes can reuse it. Each argument yields one parameter, which becomes an
   * editable template variable. Types are added only for TypeScript and ActionScript.
   */
  public static void addParameters(Template template, @Nullable JSArgumentList list, PsiElement context, PsiFile file) {
    JSExpression[] expressions = list != null ? list.getArguments():JSExpression.EMPTY_ARRAY;
    int paramCount = expressions.length;

    final Set<String> usedParameterNames = new THashSet<>();
    for (int i = 0; i < paramCount; i++) {
      if (i != 0) template.addTextSegment(", ");
      JSExpression passedParameterValue = expressions[i];

      String var;

      // A reference argument lends its own name. For example, foo(a.b) yields "b".
      if (passedParameterValue instanceof JSReferenceExpression) {
        var = ((JSReferenceExpression)passedParameterValue).getReferenceName();
      } else {
        var = BasicIntroducedEntityInfoProvider.generateVariableNamesFromExpression(passedParameterValue, context);
      }

      // When no name can be derived, a positional fallback is used. The first argument becomes
      // "param" and the third becomes "param3".
      if (var == null || var.length() == 0) {
        var = "param" + (i != 0 ? Integer.toString(i + 1) : "");
      } else {
        // Repeated names get numeric suffixes starting at 2. foo(x, x, x) traces to x, x2, x3: the
        // third call finds x and then x2 taken, so it ends at x3.
        String baseName = var;
        int j = 2;
        while (usedParameterNames.contains(var)) {
          var = baseName + j;
          j++;
        }
        usedParameterNames.add(var);
      }

      final Expression expression = new MyExpression(var);
      // The same MyExpression serves as both the expression and its default, and the last argument
      // makes the editor always stop at this parameter.
      template.addVariable(var, expression, expression, true);

      DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
      if (holder != null && (holder.isTypeScript || holder.isECMA4)) {
        JSType type = JSResolveUtil.getExpressionJSType(passedParameterValue);
        String typeName = type == null ? null :getTypeText(type);
        // In TypeScript, an argument of unknown or null type leaves its parameter untyped.
        // ActionScript still gets ":" and a type variable, even when typeName is null.
        if (typeName == null || "null".equals(typeName)) {
          if (holder.isTypeScript) continue;
        }
        template.addTextSegment(":");
        addTypeVariable(template, var, context, typeName);
      }
    }
  }

  @Override
  protected void addReturnType(Template template, JSReferenceExpression referenceExpression, PsiFile file) {
    guessTypeAndAddTemplateVariable(template, referenceExpression, file, true);

  }
  @Override
  protected JSReferenceExpression beforeStartTemplateAction(JSReferenceExpression referenceExpression,
                                                            Editor editor,
                                                            @Nullable PsiElement anchor,
                                                            boolean isStaticContext) {
    // A null result from the base method aborts the fix, so it is returned unchanged.
    JSReferenceExpression superRefExpression = super.beforeStartTemplateAction(referenceExpression, editor, anchor, isStaticContext);

    if (superRefExpression == null) return null;
    // An unqualified reference anchored inside a class member needs a qualifier to reach the new
    // member. The qualifier is "this", or the class name in a static context. For example, a
    // static method of class Foo calling bar() becomes "Foo.bar()".
    if (shouldInsertQualifier(anchor, superRefExpression)) {
      String qualifier;
      JSClass contextClass = JSUtils.getMemberContainingClass(anchor);

      qualifier = "this";

      if (contextClass != null && isStaticContext) {
        String name = contextClass.getName();
        if (name != null) {
          qualifier = name;
        }
      }

      // insertQualifier edits the document and returns the qualified reference, which replaces the
      // old one for the rest of the fix.
      return (JSReferenceExpression)JSInsertThisFix.insertQualifier(superRefExpression, editor, qualifier);
    }

    return superRefExpression;
  }

  private static boolean shouldInsertQualifier(@Nullable PsiElement anchor, JSReferenceExpression superRefExpression) {
    return !DialectDetector.isActionScript(superRefExpression) &&
           superRefExpression.getQualifier() == null &&
           anchor != null && null != JSUtils.getMemberContainingClass(anchor);
  }

  @Override
  protected void addBody(Template template, JSReferenceExpression refExpr, PsiFile file) {
    // The default body is placed between the selection markers so that typing replaces it. The end
    // variable places the caret after the body.
    template.addTextSegment("\n");
    template.addSelectionStartVariable();
    appendFunctionBody(template, refExpr, file);
    template.addSelectionEndVariable();
    template.addEndVariable();
    template.addTextSegment("\n");
  }

  protected void appendFunctionBody(final Template template, final JSReferenceExpression refExpr, final PsiFile file) {
    PsiElement parent = refExpr.getParent();

    // An expected type exists only when the reference is the callee of a call. It is the type that
    // the call's surrounding code expects.
    JSType expectedType = parent instanceof JSCallExpression ? JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parent) : null;

    String methodName = refExpr.getReferenceName();
    // Used both for the TypeScript body and as the template's METHOD_NAME, so a nameless reference
    // is treated as impossible here.
    assert methodName != null;

    // TypeScript bodies come from TypeScriptImplementMemberUtil. Other dialects fill the code
    // template.
    if (DialectDetector.isTypeScript(file)) {
      StringBuilder builder = new StringBuilder();
      TypeScriptImplementMemberUtil.appendDefaultMethodBody(refExpr, expectedType, builder, methodName);
      template.addTextSegment(builder.toString());
    } else {
      // The reference counts as a new call when its parent is a new expression, as in "new Foo()".
      buildImplementedFunctionBody(
              template,
              refExpr.getParent() instanceof JSNewExpression,
              file.getProject(),
              isAssignmentTarget(parent, expectedType),
              expectedType,
              methodName
      );
    }
  }

  private static void buildImplementedFunctionBody(final @NotNull Template template, final boolean isNewCall, final @NotNull Project project, final boolean isAssignmentTarget, final @Nullable JSType expectedType, final @NotNull String methodName) {
    template.addTextSegment(getImplementedFunctionBodyText(isNewCall, project, isAssignmentTarget, expectedType, methodName));
  }

  public static @NotNull String getImplementedFunctionBodyText(boolean isNewCall, @NotNull Project project, boolean isAssignmentTarget, @Nullable JSType expectedType, @NotNull String methodName) {
      FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
      FileTemplate template = (fileTemplateManager.getCodeTemplate(ourJSImplementedMethodBodyTemplate));

      Properties properties = new Properties();
      // HAS_EXPECTED_TYPE is "true" only for a known, non-void expected type.
      properties.setProperty(ATTRIBUTE_HAS_EXPECTED_TYPE, String.valueOf(expectedType != null && !(expectedType instanceof JSVoidType)));
      properties.setProperty(ATTRIBUTE_IS_NEW_CALL, String.valueOf(isNewCall));
      properties.setProperty(ATTRIBUTE_IS_ASSIGNMENT_TARGET, String.valueOf(isAssignmentTarget));

      String defaultValue = expectedType != null ? JSTypeUtils.defaultValueOfType(expectedType) : null;
      // The default value of the expected type is used, or "undefined" when the type is unknown or
      // has no default.
      properties.setProperty("DEFAULT_RETURN_VALUE", defaultValue != null ? defaultValue : "undefined");
      properties.setProperty("METHOD_NAME", methodName);

      return TypeScriptImplementMemberUtil.getBodyTextFromTemplate(template, properties);
  }

  /**
   * The result is true when any expected type exists, or when the call's value is used as an
   * assignment's right side, a variable initializer, a returned value or an argument. For example,
   * "x = foo()" gives true, while a bare "foo();" statement with no expected type gives false.
   */
  private static boolean isAssignmentTarget(PsiElement parent, JSType expectedType) {
    PsiElement parentParent = parent == null ? null : parent.getParent();
    return expectedType != null ||
           parentParent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parentParent).getROperand() == parent ||
           parentParent instanceof JSVariable && ((JSVariable) parentParent).getInitializer() == parent ||
           parentParent instanceof JSReturnStatement ||
           parentParent instanceof JSArgumentList;
  }

  @Override
  protected void buildTemplate(final Template template,
                               JSReferenceExpression referenceExpression,
                               boolean staticContext,
                               PsiFile file,
                               PsiElement anchorParent) {
    super.buildTemplate(template, referenceExpression, staticContext, file, anchorParent);
    // In files that cannot have classes, a method declaration is followed by a separator: a comma
    // inside an object literal, otherwise the base semicolon.
    if (myIsMethod && !JSClassUtils.canHaveClasses(file)) {
      addSemicolonSegment(template, file);
    }
  }
}
