/*
 * Implements the introduce-field refactoring for JavaScript-family classes on top of the shared
 * introduce handler. Candidate selection rejects positions outside a class, whitespace directly in
 * a class body, and references inside attribute lists or reference lists; a selected variable name
 * is treated as introducing a field over that variable's initializer.
 * calculateAvailableInitializationPlaces narrows the field-declaration, current-method and
 * constructor choices offered by the dialog. prepareDeclaration then builds the field from
 * getDeclText and createField and, for the non-declaration places, writes an assignment into the
 * current method or into an existing or newly created constructor. Occurrences are limited to the
 * class that encloses the selected expression.
 */
package com.intellij.lang.javascript.refactoring.introduceField;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassFactory;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.IntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.lang.javascript.refactoring.introduceVariable.InplaceSettings;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntroduceFieldHandler extends JSBaseIntroduceHandler<JSElement, BaseIntroduceSettings, JSIntroduceFieldDialog> {
  /**
   * When true, the dialog is created with readonly forced and the in-place settings report
   * readonly, so getDeclText prefixes the declaration with "readonly".
   */
  private boolean myForceReadonly;

  public JSIntroduceFieldHandler() {}

  /**
   * Chains to the no-argument constructor first, then records the readonly flag for later dialogs
   * and in-place settings.
   */
  public JSIntroduceFieldHandler(boolean forceReadonly) {
    this();
    myForceReadonly = forceReadonly;
  }

  @Override
  protected String getRefactoringName() {
    return JSBundle.message("javascript.introduce.field.title");
  }

  @Override
  protected String getCannotIntroduceMessagePropertyKey() {
    return "javascript.introduce.field.error.no.expression.selected";
  }

  @Override
  protected String getCannotIntroduceVoidExpressionTypeMessagePropertyKey() {
    return "javascript.introduce.field.error.expression.has.void.type";
  }

  /**
   * The permitted initialization places are computed before the dialog is built, so the dialog can
   * offer only places valid for this expression and its occurrences.
   */
  @Override
  public JSIntroduceFieldDialog createDialog(Project project,
                                             JSExpression selectedExpr, JSExpression[] occurences, PsiElement nameSuggestionContext) {
    final Collection<JSIntroduceFieldSettings.InitializationPlace> availableInitializationPlaces =
      calculateAvailableInitializationPlaces(selectedExpr, occurences);
    return new JSIntroduceFieldDialog(project, occurences, selectedExpr, nameSuggestionContext, availableInitializationPlaces, myForceReadonly);
  }

  /**
   * The replace-all flag is ignored here: the anchor always comes from the selected expression's
   * class, so the field is placed at class level rather than before a statement.
   */
  @Override
  protected JSElement findAnchor(BaseIntroduceContext<BaseIntroduceSettings> baseIntroduceContext, boolean replaceAllOccurences) {
    return findClassAnchor(baseIntroduceContext.expressionDescriptor.first);
  }

  /**
   * Fields go through the class-anchor insertion instead of the statement insertion used by local
   * variables; the anchor comes from findAnchor above.
   */
  @Override
  protected JSVariable addStatementBefore(JSElement anchorStatement, JSVarStatement varStatement) throws IncorrectOperationException {
    return addToClassAnchor(anchorStatement, varStatement);
  }

  /**
   * Builds the field declaration text in layers. For example, a TypeScript field initialized in
   * the constructor with type "number" and readonly chosen becomes calcDeclText's output, then
   * that text plus ":number", then "readonly " in front, and finally the access modifier is
   * prepended.
   */
  @Override
  public String getDeclText(BaseIntroduceContext<BaseIntroduceSettings> baseIntroduceContext, final JSElement elementInsertBefore) {
    // Only ActionScript needs an explicit "var" keyword for a class field; other dialects pass an
    // empty modifier.
    String modifier = DialectDetector.isActionScript(elementInsertBefore) ? "var" : "";

    String base = calcDeclText(baseIntroduceContext, modifier, elementInsertBefore);
    JSIntroduceFieldSettings settings = (JSIntroduceFieldSettings)baseIntroduceContext.settings;
    // The type annotation is added only when the field is not initialized at its declaration,
    // since in those cases the declaration is created without any initializer.
    if (settings
          .getInitializationPlace() != JSIntroduceFieldSettings.InitializationPlace.FieldDeclaration &&
        DialectDetector.isTypeScript(elementInsertBefore)) {
      final String type = settings.getVariableType();
      if (type != null) {
        base += ":" + type;
      }
    }

    if (settings.isMakeReadonly()) {
      base = "readonly " + base;
    }
    return prependAccessModifier(baseIntroduceContext, base);
  }

  @Override
  @Nullable
  protected List<Pair<JSExpression, TextRange>> getCandidateExpressions(@NotNull Editor editor,
                                                                        @NotNull PsiFile file, int startOffset, int endOffset) {
    // The element at the selection start drives every check below, and the enclosing class is
    // required before any candidate can be offered.
    PsiElement element = file.findElementAt(startOffset);
    final JSQualifiedNamedElement cl = JSResolveUtil.getClassOfContext(element);

    if (cl == null) {
      showErrorHint(editor, file, JSBundle.message("javascript.introduce.field.error.no.enclosing.class"));
      return null;
    }

    PsiElement next = element.getParent();

    // A caret in whitespace whose parent is the class itself means nothing inside a member was
    // selected.
    if ((element instanceof PsiWhiteSpace) && (next instanceof JSClass)) {
      showDefaultErrorHint(editor, file);
      return null;
    }

    // For a selection over a variable declaration, step from a type-annotation colon and any
    // whitespace back to the preceding sibling; if that sibling is the reference naming the
    // variable, it becomes the candidate.
    if (next instanceof JSVariable) {
      final ASTNode elementAtNode = element.getNode();

      if (elementAtNode != null && elementAtNode.getElementType() == JSTokenTypes.COLON) {
        element = element.getPrevSibling(); // handle jsvariable selection containing colon
      }
      if (element instanceof PsiWhiteSpace) {
        element = element.getPrevSibling();
      }

      if (element instanceof JSReferenceExpression) {
        next = element; // handle jsvariable selection
      }
    }
    else if (next instanceof JSReferenceExpression) {
      // References inside an attribute list or a reference-list member are not expressions that
      // can become a field value, so they are rejected with the default hint.
      final JSElement enclosingElement =
        PsiTreeUtil.getParentOfType(next, JSReferenceListMember.class, JSAttributeList.class, JSClass.class);

      if ((enclosingElement instanceof JSAttributeList) ||
          (enclosingElement instanceof JSReferenceListMember)) {
        showDefaultErrorHint(editor, file);
        return null;
      }
    }

    // A variable-name reference is offered as the sole candidate with a null range, meaning the
    // whole element rather than a sub-range was selected.
    if (introduceOverVariableNameRef(next)) {
      return Collections.singletonList(new Pair<JSExpression, TextRange>((JSReferenceExpression)next, null));
    }

    return super.getCandidateExpressions(editor, file, startOffset, endOffset);
  }

  @Override
  @NotNull
  protected JSExpression[] findOccurrences(@NotNull Pair<JSExpression, TextRange> expressionDescriptor, @NotNull JSElement scope) {
    // Occurrences found by the base search are kept only when they resolve to the very same class
    // object as the selected expression, so identical text in other classes, including nested
    // ones, is left alone.
    final JSExpression[] occurences = super.findOccurrences(expressionDescriptor, scope);
    final JSClass aClass = JSResolveUtil.getClassOfContext(expressionDescriptor.first);
    // This assumes that the selected expression always lies in a class context at this point.
    assert aClass != null;

    return ContainerUtil
      .toArray(ContainerUtil.filter(occurences, input -> {
        final JSClass inputClass = JSResolveUtil.getClassOfContext(input);
        return inputClass != null && inputClass == aClass;
      }), JSExpression[]::new);
  }

  @Override
  protected boolean validateSelectedExpression(@NotNull PsiFile containingFile,
                                                 @NotNull Editor editor,
                                                 @NotNull Pair<JSExpression, TextRange> introducedExpression) {
    if (!super.validateSelectedExpression(containingFile, editor, introducedExpression)) {
      return false;
    }

    // A class expression that is not itself inside a class has nowhere to hold the new field, so
    // it is rejected after the base checks pass.
    final JSQualifiedNamedElement cl = JSResolveUtil.getClassOfContext(introducedExpression.first);

    if (cl == null && introducedExpression.first instanceof JSClassExpression) {
      showDefaultErrorHint(editor, containingFile);

      return false;
    }

    return true;
  }

  @Override
  protected JSExpression getReplacementExpression(final Pair<JSExpression, TextRange> expressionDescriptor) {
    // When introducing over a variable name, the field value is that variable's initializer, which
    // is null if the variable has none.
    if (introduceOverVariableNameRef(expressionDescriptor.first)) {
      return ((JSVariable)expressionDescriptor.first.getParent()).getInitializer();
    }
    return super.getReplacementExpression(expressionDescriptor);
  }

  @Override
  public JSExpression createRefExpr(PsiElement context,
                                    BaseIntroduceSettings settings,
                                    PsiElement occurenceInRefFile,
                                    JSLanguageDialect dialect) {
    // ECMAScript L4 (ActionScript) keeps the base reference form; every other dialect qualifies
    // with this, so a field named "count" is referenced as "this.count".
    if (dialect.isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
      return super.createRefExpr(context, settings, occurenceInRefFile, dialect);
    }

    return JSPsiElementFactory.createJSExpression("this." + settings.getVariableName(), context);
  }

  @Override
  public Pair<JSVarStatement, Boolean> prepareDeclaration(String declText,
                                                          BaseIntroduceContext<BaseIntroduceSettings> baseIntroduceContext,
                                                          Project project,
                                                          @Nullable JSLanguageDialect dialect,
                                                          JSElement anchorStatementIn,
                                                          Editor editor) throws IncorrectOperationException {
    // The returned pair holds the field declaration and a flag telling whether the original
    // statement was already consumed and the field already inserted here.
    final JSIntroduceFieldSettings.InitializationPlace place = ((JSIntroduceFieldSettings)baseIntroduceContext.settings).getInitializationPlace();

    // With initialization at the declaration, the " = 0" placeholder only gives the parsed field
    // an initializer slot; replaceInitializer then puts the real expression into that slot. With
    // no replacement expression the field is parsed without an initializer.
    if (place == JSIntroduceFieldSettings.InitializationPlace.FieldDeclaration) {
      final JSExpression replacementExpression = getReplacementExpression(baseIntroduceContext.expressionDescriptor);

      JSVarStatement varDecl =
        (JSVarStatement)createField(declText + (replacementExpression != null ? " = 0" : ""), project, dialect,
                        anchorStatementIn);

      replaceInitializer(replacementExpression, varDecl);
      return Pair.create(varDecl, Boolean.FALSE);
    }

    String expressionText = null;
    boolean oldStatementProcessed = false;

    // The assignment's right-hand side is the variable's initializer in the variable-name case,
    // otherwise the selected expression's text; a null text yields an assignment without "=".
    if (introduceOverVariableNameRef(baseIntroduceContext.expressionDescriptor.first)) {
      final JSExpression initExpression = getReplacementExpression(baseIntroduceContext.expressionDescriptor);
      expressionText = initExpression != null ? initExpression.getText():null;
    } else {
      expressionText = getIntroducedExpressionText(baseIntroduceContext.expressionDescriptor);
    }

    final String qualifier = JSClassUtils.getDefaultFieldQualifier(anchorStatementIn, true);
    // The qualifier may be null and is then treated as empty. For example, qualifier "this.", name
    // "count", expression "a+b" and semicolon ";" give "this.count=a+b;".
    String statement = StringUtil.notNullize(qualifier) + baseIntroduceContext.settings.getVariableName() +
                                    (expressionText != null ? ("="+expressionText):"") +
                                    JSCodeStyleSettings.getSemicolon(anchorStatementIn);

    // The statement is parsed in the context of the selected expression so that it gets that
    // expression's dialect.
    PsiElement newElement = JSPsiElementFactory.createJSStatement(statement, baseIntroduceContext.expressionDescriptor.first);

    // Only current-method and constructor placement insert the assignment; any other place leaves
    // the parsed statement unused.
    if (place == JSIntroduceFieldSettings.InitializationPlace.CurrentMethod) {
      oldStatementProcessed = addValueAssignmentInCurrentMethod(baseIntroduceContext, project, newElement);
    } else if (place == JSIntroduceFieldSettings.InitializationPlace.Constructor) {
      createConstructorAndAddValueAssignment(baseIntroduceContext, project, editor, dialect, newElement);
    }

    // In these modes the field declaration itself carries no initializer, since the value is
    // assigned in code.
    final PsiElement varDecl = createField(declText, project, dialect, anchorStatementIn);
    Pair<JSVarStatement, Boolean> result = Pair.create((JSVarStatement)varDecl, oldStatementProcessed ? Boolean.TRUE : Boolean.FALSE);

    // When the original statement was replaced or removed, the field is inserted here right away
    // at the class anchor and reformatted, and TRUE is returned alongside it.
    if (oldStatementProcessed) {
      final JSElement newStatement = addStatementBefore(anchorStatementIn, result.first);
      fixFormat(SmartPointerManager.createPointer(newStatement), project, editor);
    }
    return result;
  }

  /**
   * Returns true when the original statement was replaced or partly deleted rather than just
   * preceded by the assignment, which decides whether prepareDeclaration inserts the field itself.
   */
  private boolean addValueAssignmentInCurrentMethod(final BaseIntroduceContext<BaseIntroduceSettings> baseIntroduceContext,
                                                    final Project project,
                                                    PsiElement newElement) {
    boolean oldStatementProcessed = false;

    JSElement anchorToAddMethod = getAnchorToAddMethod(baseIntroduceContext);
    PsiElement parent = anchorToAddMethod.getParent();
    PsiElement added;

    // An expression statement that consisted solely of the selected expression is replaced
    // wholesale by the assignment, because leaving the field reference behind would make a useless
    // statement.
    if (isExprStatementWithUnneededRef(baseIntroduceContext.settings, anchorToAddMethod, baseIntroduceContext.expressionDescriptor)) {
      added = anchorToAddMethod.replace(newElement);
      oldStatementProcessed = true;
      parent = added.getParent();
    } else if (introduceOverVariableNameRef(baseIntroduceContext.expressionDescriptor.first)) {
      final JSVariable[] variables = ((JSVarStatement)anchorToAddMethod).getVariables();
      if (variables.length == 1) {
        added = anchorToAddMethod.replace(newElement);
      } else {
        added = anchorToAddMethod.getParent().addBefore(newElement, anchorToAddMethod);
        baseIntroduceContext.expressionDescriptor.first.getParent().delete();
      }
      oldStatementProcessed = true;
      parent = added.getParent();
    } else {
      // Otherwise the assignment is inserted before the anchor statement, leaving the original
      // expression in place so it can later be replaced by the field reference.
      added = parent.addBefore(newElement, anchorToAddMethod);
    }

    // Reformatting uses the parent that actually holds the new element, which is why parent is
    // reassigned after each replace.
    CodeStyleManager.getInstance(project).reformatNewlyAddedElement(parent.getNode(), added.getNode());
    return oldStatementProcessed;
  }

  /**
   * ActionScript uses the base handler's statement anchor, which respects replace-all; other
   * dialects use the nearest source anchor of the selected expression.
   */
  private JSElement getAnchorToAddMethod(final BaseIntroduceContext<BaseIntroduceSettings> baseIntroduceContext) {
    JSExpression introducedExpression = baseIntroduceContext.expressionDescriptor.first;
    if (DialectDetector.isActionScript(introducedExpression)) {
      return super.findAnchor(baseIntroduceContext, baseIntroduceContext.settings.isReplaceAllOccurrences());
    } else {
      return JSUtils.findSourceAnchor(introducedExpression, true);
    }
  }

  private static void createConstructorAndAddValueAssignment(final BaseIntroduceContext<BaseIntroduceSettings> baseIntroduceContext,
                                                             final Project project,
                                                             final Editor editor,
                                                             final JSLanguageDialect dialect,
                                                             final PsiElement newElement) {
    // Climbing stops at the first class or file, so an expression in JavaScript embedded in an XML
    // file yields the file; the XML-backed class of that file is then used.
    PsiElement classElement = PsiTreeUtil.getParentOfType(baseIntroduceContext.expressionDescriptor.first,
                                                          JSClass.class,
                                                          JSFile.class);

    if (classElement instanceof JSFile) {
      PsiElement elt = classElement.getContext().getContainingFile();
      assert elt instanceof XmlFile;
      classElement = XmlBackedJSClassFactory.getXmlBackedClass(((XmlFile)elt));
    }

    assert classElement instanceof JSClass;

    final JSClass jsClass = (JSClass)classElement;
    JSFunction constructorFunction = jsClass.getConstructor();

    // With no constructor one is generated with an empty body, made public only when the class's
    // attribute list is public, and added to the class without an anchor.
    if (constructorFunction == null) {
      final boolean makePublic = jsClass.getAttributeList() != null &&
                                 jsClass.getAttributeList().getAccessType() == JSAttributeList.AccessType.PUBLIC;
      final String constructorText = JSClassUtils.createConstructorSignatureForClass(jsClass, makePublic) + "() {}";
      constructorFunction = (JSFunction)BaseCreateMembersFix.addMethodToClassWithoutAnchor(jsClass, dialect, JSChangeUtil.createClassMemberFromText(project, constructorText, dialect).getPsi(), null);
    }

    // The assignment goes before the first statement of the constructor body so the field is set
    // before the existing constructor code runs; an empty body just receives it as its only
    // statement.
    final JSSourceElement body = constructorFunction.getBlock();
    final JSStatement constructorStatement = PsiTreeUtil.getChildOfType(body, JSStatement.class);

    if (constructorStatement != null) {
      final JSStatement anchor = constructorStatement.addStatementBefore((JSStatement)newElement);
      fixFormat(SmartPointerManager.createPointer(anchor), project, editor);
    }
    else {
      assert body != null;
      body.add(newElement);
    }
  }

  /**
   * Appends the semicolon chosen by code style for the anchor's context and parses the text as a
   * class member in the given dialect.
   */
  private static PsiElement createField(final String declText,
                                        final Project project,
                                        final JSLanguageDialect dialect,
                                        final JSElement anchorStatement) {
    final String newValue = declText + JSCodeStyleSettings.getSemicolon(anchorStatement);
    return JSChangeUtil.createClassMemberFromText(project, newValue, dialect).getPsi();
  }

  private static boolean isExprStatementWithUnneededRef(final BaseIntroduceSettings settings,
                                                        final JSElement introduceContext,
                                                        final Pair<JSExpression, TextRange> expressionDescriptor) {
    // True only for current-method placement when the anchor is an expression statement, no
    // sub-range was selected, and the selected expression is that statement's direct child, so the
    // whole statement can become the assignment.
    if (((JSIntroduceFieldSettings)settings).getInitializationPlace() == JSIntroduceFieldSettings.InitializationPlace.CurrentMethod) {
      // the whole expression statement can be replaced by the assignment
      return (introduceContext instanceof JSExpressionStatement) &&
             (expressionDescriptor.second == null) &&
             (expressionDescriptor.first.getParent() instanceof JSExpressionStatement);
    }
    return false;
  }

  /**
   * Starts from all initialization places and removes those that the main occurrence's context
   * rules out; the result may be empty.
   */
  public static Collection<JSIntroduceFieldSettings.InitializationPlace> calculateAvailableInitializationPlaces(JSExpression mainOccurence, JSExpression[] occurences) {
    final DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(mainOccurence);

    EnumSet<JSIntroduceFieldSettings.InitializationPlace> availablePlaces =
      EnumSet.allOf(JSIntroduceFieldSettings.InitializationPlace.class);
    boolean localContextDependent = isLocalContextDependent(mainOccurence);
    boolean canHaveInitializeFieldInConstructor = canHaveInitializerInConstructor(mainOccurence);
    boolean canHaveInitializerInMethod = canHaveInitializerInMethod(mainOccurence, dialectOptionHolder);

    if (!canHaveInitializeFieldInConstructor) {
      availablePlaces.remove(JSIntroduceFieldSettings.InitializationPlace.Constructor);
    }
    if (!canHaveInitializerInMethod) {
      availablePlaces.remove(JSIntroduceFieldSettings.InitializationPlace.CurrentMethod);
    }

    // An expression that depends on local context cannot be evaluated from a constructor or a
    // field initializer, so only current-method placement can remain.
    if (localContextDependent) {
      // this is local context dependent so can't be initialized in ctr and as field initializer
      availablePlaces.remove(JSIntroduceFieldSettings.InitializationPlace.Constructor);
      availablePlaces.remove(JSIntroduceFieldSettings.InitializationPlace.FieldDeclaration);
    }


    // special case of field construction with explicit initializer
    for(JSExpression occuernce:occurences) {
      // An occurrence inside a field's initializer, and not inside a function nested in that
      // field, would have to be evaluated before a constructor runs, so constructor placement is
      // removed; one such occurrence is enough.
      JSField field = PsiTreeUtil.getParentOfType(occuernce, JSField.class);
      if (field != null) {
        final JSExpression initializer = field.getInitializer();
        if (initializer != null) {
          if (PsiTreeUtil.getParentOfType(occuernce, JSFunction.class, true, JSField.class) == null &&
              PsiTreeUtil.isAncestor(initializer, occuernce, false)) {
            // in initializing field
            availablePlaces.remove(JSIntroduceFieldSettings.InitializationPlace.Constructor);
            break;
          }
        }
      }
    }

    return availablePlaces;
  }

  private static boolean isLocalContextDependent(final JSExpression mainOccurence) {
    // In the variable-name case dependence is checked on the whole variable rather than on the
    // name reference.
    PsiElement elementToCheckDependence = introduceOverVariableNameRef(mainOccurence) ? mainOccurence.getParent() : mainOccurence;
    return calcDependsOnContext(elementToCheckDependence, true, true);
  }

  private static boolean canHaveInitializerInMethod(final JSExpression mainOccurence, final DialectOptionHolder dialectOptionHolder) {
    // A null dialect and ECMAScript L4 always allow method placement; other dialects forbid it
    // when the expression's source anchor is the class itself, that is, when it sits directly at
    // class level.
    return dialectOptionHolder == null ||
           dialectOptionHolder.isECMA4 ||
           !(JSUtils.findSourceAnchor(mainOccurence, false) instanceof JSClass);
  }

  private static boolean canHaveInitializerInConstructor(final JSExpression mainOccurence) {
    // Constructor placement needs a file that is not embedded in another context, a non-static
    // context, and no await or yield in the expression, because those cannot move into a
    // constructor.
    return PsiTreeUtil.getParentOfType(mainOccurence, PsiFile.class).getContext() == null &&
           !JSResolveUtil.calculateStaticFromContext(mainOccurence) &&
           !containsAwaitExpressions(mainOccurence) &&
           !containsYieldExpressions(mainOccurence);
  }

  @Override
  protected boolean isInplaceIntroduce(Editor editor, JSElement scope, PsiFile file) {
    // Always false, so this handler never takes the in-place path and uses the dialog.
    return false;
  }

  @Override
  public InplaceSettings<BaseIntroduceSettings> getInplaceSettings(final Pair<JSExpression, TextRange> expr,
                                                                   final JSExpression[] occurrences,
                                                                   final PsiElement chosenScope,
                                                                   final OccurrencesChooser.ReplaceChoice replaceChoice) {
    // The first suggested name, trimmed, becomes the field name; without suggestions "newVar" is
    // used.
    IntroducedEntityInfoProvider provider = new BasicIntroducedEntityInfoProvider(expr.first, occurrences, chosenScope);
    final String[] candidateNames = provider.suggestCandidateNames();
    String name = candidateNames.length > 0 ? candidateNames[0].trim() : "newVar";
    final String myIntroducedName = name;

    return new InplaceSettings<BaseIntroduceSettings>() {
      public String[] getSuggestedNames() {
        return candidateNames;
      }

      @Override
      public BaseIntroduceSettings getSettings() {
        // In-place settings are fixed: package-local access, initialization at the declaration,
        // readonly from the constructor flag, no explicit type, and replace-all only when every
        // occurrence was chosen.
        return new JSIntroduceFieldSettings() {
          public JSAttributeList.AccessType getAccessType() {
            return JSAttributeList.AccessType.PACKAGE_LOCAL;
          }

          public InitializationPlace getInitializationPlace() {
            return InitializationPlace.FieldDeclaration;
          }

          public boolean isMakeReadonly() {
            return myForceReadonly;
          }

          public boolean isReplaceAllOccurrences() {
            return replaceChoice == OccurrencesChooser.ReplaceChoice.ALL;
          }

          public String getVariableName() {
            return myIntroducedName;
          }

          public String getVariableType() {
            return null;
          }
        };
      }
    };
  }

  @Override
  public JSFieldInplaceInplaceIntroducer createInplaceIntroducer(final BaseIntroduceContext<BaseIntroduceSettings> context,
                                                                 final JSElement scope,
                                                                 final Editor editor,
                                                                 final Project _project,
                                                                 final JSExpression[] occurences,
                                                                 final Runnable callback) {
    // The introducer receives this handler and the shared context, so it reuses this handler's
    // declaration and reference building.
    return new JSFieldInplaceInplaceIntroducer(_project, editor, occurences,
                                               this, context, callback);
  }
}
