/*
 * Implements the JavaScript "extract function" refactoring. It turns the editor selection into a
 * ContextInfo that records the extracted statements or expressions, the candidate destination
 * scopes, and the variables that must become parameters or returned outputs. It also records
 * return, break, continue, this and await facts. The user then picks a scope in a popup and
 * confirms a dialog. doRefactoring then builds the function text, inserts it before an anchor in
 * that scope and replaces the selection with a call. Control runs invoke, doRefactoringWithDialog,
 * chooseIntroductionScope, the callback, showDialog, and finally doRefactoringInWriteAction. The
 * dialect field set in invoke and the static GLOBAL_SCOPE_WAS_SELECTED are shared across these
 * steps.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.JSDeclarationsAtScopeStartInspection;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings.ParametersInfo;
import com.intellij.lang.javascript.refactoring.introduce.JSIntroducedExpressionReplacer;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.LightweightHint;
import com.intellij.ui.components.JBList;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExtractFunctionHandler implements RefactoringActionHandler {
  /**
   * Container types that findBase searches upward for. Block statements are listed, but findBase
   * only keeps a block as a scope under its own rules; otherwise it climbs past it.
   */
  private static final Class[] classTypes = new Class[]{
    JSObjectLiteralExpression.class,
    JSClass.class,
    JSFile.class,
    JSBlockStatement.class,
    JSEmbeddedContent.class,
    TypeScriptModule.class
  };

  /**
   * Name of the temporary that receives the returned object when there are several outputs and
   * destructuring is not possible, e.g. "var __ret = f(); a = __ret.a;".
   */
  public static final String RET_PREFIX = "__ret";
  /**
   * Set from the file in invoke. It is used when parsing generated text and when choosing const or
   * var for the __ret temporary; getKeywordForVariable tolerates null.
   */
  private JSLanguageDialect dialect;
  /**
   * Return-type marker for expression statements and fragments without a return; an expression
   * whose scope has this type gets no "return " prefix.
   */
  private static final String VOID_TYPE_NAME = "void";

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // Stops at once if the file cannot be modified; the user is told under the refactoring's
    // title.
    if (! JSRefactoringUtil.checkReadOnlyStatus(file, editor, JSBundle.message("javascript.refactoring.extract.function.title"))) return;
    dialect = DialectDetector.languageDialectOfElement(file);
    // An empty selection is widened to the caret line, so ContextInfo always works on a non-empty
    // range.
    if (!editor.getSelectionModel().hasSelection()) {
      editor.getSelectionModel().selectLineAtCaret();
    }
    doRefactoringWithDialog(file, editor, project);
  }

  /**
   * Runs the whole PSI and document change as one undoable write command named after the
   * refactoring.
   */
  protected void doRefactoringInWriteAction(final Project project, final Editor editor, @NotNull final JSExtractFunctionSettings settings) {
    WriteCommandAction.runWriteCommandAction(
      project,
      JSBundle.message("javascript.extract.method.title"),
      null,
      () -> doRefactoring(project, editor, settings));
  }

  /**
   * The selection is analysed once, before any UI appears. A reported problem stops here, and the
   * same ContextInfo is reused by the dialog and the popup previews.
   */
  protected void doRefactoringWithDialog(final PsiFile file, final Editor editor, @Nullable final Project project) {
    final ContextInfo ci = new ContextInfo(editor);
    if (! possibleToExtract(editor, ci)) return;

    final ExtractedFunctionSignatureGenerator signatureGenerator = getSignatureGenerator();
    // Runs after the user (or the non-interactive path) picks a scope. A cancelled dialog yields
    // null settings and nothing changes.
    final Pass<IntroductionScope> callback = new Pass<IntroductionScope>() {
      @Override
      public void pass(IntroductionScope scope) {
        // Stored statically so that the next invocation's default suggestion favours the global
        // scope only if it was picked last time.
        GLOBAL_SCOPE_WAS_SELECTED = scope.isGlobal();
        JSExtractFunctionSettings settings = showDialog(file, ci, signatureGenerator, scope);
        if (settings != null) doRefactoringInWriteAction(project, editor, settings);
      }
    };

    chooseIntroductionScope(ci, callback, editor, "extracted");
  }

  /**
   * Returns the dialog itself as the settings object when the user confirms and null on any other
   * exit code; doRefactoring relies on this to reuse the dialog's ContextInfo.
   */
  protected JSExtractFunctionSettings showDialog(PsiFile file,
                                                 ContextInfo ci,
                                                 ExtractedFunctionSignatureGenerator signatureGenerator,
                                                 @NotNull final IntroductionScope scope) {
    final JSExtractFunctionDialog dialog = new JSExtractFunctionDialog(file, signatureGenerator, ci, scope);
    dialog.show();
    if (dialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) return null;
    return dialog;
  }

  /**
   * Overridable hook; the default shows a list popup anchored in the editor.
   */
  public JSScopeSelectionUI getScopeSelectionUI(Editor editor) {
    return new ScopeSelectionPopup(editor);
  }

  public final void chooseIntroductionScope(final JSSignatureContext ci, Pass<IntroductionScope> callback, Editor editor, String name) {
    chooseIntroductionScope(ci, callback, getScopeSelectionUI(editor), name);
  }

  /**
   * ActionScript contexts skip the UI and get the default scope. A single scope is passed straight
   * on. With no scopes the callback is never called.
   */
  public final void chooseIntroductionScope(@NotNull final JSSignatureContext signatureContext,
                                            @NotNull final Pass<IntroductionScope> callback,
                                            @NotNull final JSScopeSelectionUI scopeSelectionUi,
                                            @NotNull final String functionName) {
    final List<IntroductionScope> introductionScopes = signatureContext.getIntroductionScopes();
    final PsiElement anchorElement = signatureContext.getAnchor();
    if (signatureContext.isActionScript()) {
      callback.pass(getDefaultSuggestedScope(introductionScopes, false));
      return;
    }
    if (introductionScopes.size() == 1) {
      callback.pass(introductionScopes.get(0));
    }
    else if (introductionScopes.size() > 1) {
      List<IntroductionScope> scopesInList = new ArrayList<IntroductionScope>(introductionScopes);
      Collections.reverse(scopesInList);             // Show inner blocks up

      // The default is computed on the original nearest-first order, before the list is reversed
      // for display.
      IntroductionScope defaultSuggestedScope = getDefaultSuggestedScope(introductionScopes, true);

      List<JSScopeSelectionUI.ScopePresentation> presentations = ContainerUtil.map(scopesInList, new Function<IntroductionScope, JSScopeSelectionUI.ScopePresentation>() {
        @Override
        public JSScopeSelectionUI.ScopePresentation fun(IntroductionScope scope) {
          // Each entry previews the signature the function would get with default settings in that
          // scope. The hint position is the start offset of the element the function would be
          // inserted before; the popup scrolls there when the entry is selected.
          JSExtractFunctionSettings defaultSettings = new DefaultJSExtractFunctionSettings(functionName, scope);
          PsiElement anchor = findFunctionAnchor(scope.parent, anchorElement);
          assert anchor != null : "ci.anchor was null; parent: " +scope.parent;
          int hintPosition = anchor.getTextRange().getStartOffset();
          return new JSScopeSelectionUI.ScopePresentation(scope, getSignatureGenerator().fun(defaultSettings, signatureContext), hintPosition);
        }
      });
      scopeSelectionUi.show(defaultSuggestedScope, presentations, callback);
    }
  }

  /**
   * introductionScopes is ordered nearest first. The first class scope wins. Otherwise the first
   * global scope wins, unless the nearest scope sits in an ActionScript package or, when
   * checkLastSelectedScope is true, the last pick was not global. Otherwise the nearest scope is
   * used. Example: [function f, file] with the last pick not global gives f; with it global gives
   * file.
   */
  private static IntroductionScope getDefaultSuggestedScope(List<IntroductionScope> introductionScopes, boolean checkLastSelectedScope) {
    IntroductionScope nearestScope = introductionScopes.get(0);
    // getParentOfType stops at whichever of package statement or class comes first, so a class
    // between the scope and a package means "not inside package".
    PsiElement firstScopeHasPackageStatementParent = PsiTreeUtil.getParentOfType(nearestScope.getParent(), JSPackageStatement.class, JSClass.class);
    boolean insidePackageStatement =
      firstScopeHasPackageStatementParent instanceof JSPackageStatement;

    for (final IntroductionScope scope : introductionScopes) {
      if (scope.isClassContext()) {
        return scope;
      }
      else if (scope.isGlobal() && !insidePackageStatement && (!checkLastSelectedScope || GLOBAL_SCOPE_WAS_SELECTED)) {
        return scope;
      }
    }
    return nearestScope;
  }

  /**
   * Shows the analysis problem as an error hint and refuses; ContextInfo sets the problem text.
   */
  protected boolean possibleToExtract(Editor editor, ContextInfo ci) {
    if (ci.getProblem() != null) {
      CommonRefactoringUtil.showErrorHint(editor.getProject(), editor, ci.getProblem(), JSBundle.message("javascript.refactoring.extract.function.title"),
                                          "refactoring.extractFunction");
      return false;
    }
    return true;
  }

  /**
   * Elements that may not be part of an extracted statement run: package and import statements,
   * function declarations and a block that is a function's body.
   */
  private boolean notAllowedStatement(final PsiElement n) {
    return
      n instanceof JSPackageStatement ||
      n instanceof JSImportStatement ||
      (n instanceof JSBlockStatement && n.getParent() instanceof JSFunction) ||
      n instanceof JSFunction;
  }

  /**
   * Whitespace or a comment lying directly in a block or file is returned itself, so a selection
   * may begin or end between statements. Otherwise the enclosing statement is returned, or null if
   * it is a disallowed kind or there is none.
   */
  protected PsiElement findStatement(PsiElement elementAt, int start, int end) {
    if ((elementAt instanceof PsiComment || elementAt instanceof PsiWhiteSpace) &&
        (elementAt.getParent() instanceof JSBlockStatement || elementAt.getParent()instanceof JSFile)
       ) return elementAt;

    JSStatement statement = (JSStatement)PsiTreeUtil.getParentOfType(elementAt, JSStatement.class);

    if (notAllowedStatement(statement)) return null;
    return statement;
  }

  /**
   * With no user choices, every variable used in the fragment that is not visible from the scope
   * becomes a parameter, in usedVars insertion order.
   */
  static ParametersInfo createDefaultParametersInfo(IntroductionScope scope) {
    final ParametersInfo parametersInfo = new ParametersInfo();
    parametersInfo.variables.addAll(scope.usedVars);
    return parametersInfo;
  }

  /**
   * Overridable hooks for the fragment bounds; by default they are the selection bounds, which
   * ContextInfo reads before doRefactoring removes the selection.
   */
  protected int getExtractFragmentStartOffset(Editor editor) {
    SelectionModel selectionModel = editor.getSelectionModel();
    return selectionModel.getSelectionStart();
  }

  protected int getExtractFragmentEndOffset(Editor editor) {
    SelectionModel selectionModel = editor.getSelectionModel();
    return selectionModel.getSelectionEnd();
  }

  /**
   * An object literal scope means the function is added as a property of that literal.
   */
  public static boolean isPropertyContext(PsiElement parent) {
    return parent instanceof JSObjectLiteralExpression;
  }

  /**
   * Builds the function text and call text from the analysis and settings, inserts the function,
   * then replaces the fragment with the call. This must run inside a write command.
   */
  private void doRefactoring(Project project, Editor editor, @NotNull JSExtractFunctionSettings settings) {
    IntroductionScope introductionScope = settings.getIntroductionScope();
    ContextInfo contextInfo;

    // Settings from the dialog carry the ContextInfo computed before the UI. Other settings have
    // the analysis redone from the editor, which still holds the selection at this point.
    if (settings instanceof JSExtractFunctionDialog) {
      contextInfo = ((JSExtractFunctionDialog)settings).getContextInfo();
    } else { // settings not coming from the dialog: recalculate ContextInfo and take the matching scope's data
        contextInfo = new ContextInfo(editor);
        // For settings built outside the dialog, presentation holds the scope index as a decimal
        // string (null means 0, the nearest scope). A scope whose parent matches the given one
        // takes precedence. Its analysis data is then copied into the passed scope.
        int scopeNumber = introductionScope.presentation == null ? 0 : Integer.parseInt(introductionScope.presentation);
        IntroductionScope actualScope = contextInfo.introductionScopes.get(scopeNumber);
        if (introductionScope.parent != null) {
          for (IntroductionScope contextScope : contextInfo.introductionScopes) {
            if (contextScope.parent == introductionScope.parent) {
              actualScope = contextScope;
              break;
            }
          }
        }
        introductionScope.outputVars = actualScope.outputVars;
        introductionScope.usedVars = actualScope.usedVars;
        introductionScope.returnType = actualScope.returnType;
        introductionScope.forceMakeFunExpr = actualScope.forceMakeFunExpr;
        introductionScope.presentation = actualScope.presentation;
        introductionScope.parent = actualScope.parent;
    
        // The problem check runs on the fresh analysis, after copying, so a selection that has
        // become invalid stops the refactoring.
        if (! possibleToExtract(editor, contextInfo)) return;
    }

    final ExtractedFunctionSignatureGenerator signatureGenerator = getSignatureGenerator();
    editor.getSelectionModel().removeSelection();

    // Functions added to an MXML-backed class are not reformatted; all other insertions are.
    boolean doReformat = !(introductionScope.parent instanceof XmlBackedJSClass);

    // Trim leading whitespace
    int startOffset = contextInfo.possibleRange.getStartOffset();
    // startOffset is moved past leading whitespace so that builder index 0 matches that document
    // offset. Example: range text "  a();" at 10 gives text "a();", leftTrim 2, startOffset 12.
    String origText = editor.getDocument().getCharsSequence().subSequence(startOffset,contextInfo.possibleRange.getEndOffset()).toString();
    String text = origText.trim();
    int leftTrim = origText.indexOf(text);
    startOffset  += leftTrim;

    StringBuilder builder = new StringBuilder(text);
    // The user's parameter choices, or the defaults from the scope's used variables.
    final ParametersInfo parametersInfo = getNotNullParametersInfo(settings);

    String semicolon = getStatementTerminator(contextInfo);
    // References to renamed parameters are rewritten in the body text. Markers hold document
    // offsets, and startOffset absorbs each length change so later markers still map into the
    // builder. Example: "count" renamed to "n" shrinks the text by 4, so startOffset grows by 4.
    // Variables without an entry in variableOptions keep their text.
    for (Map.Entry<RangeMarker, JSVariable> entry : contextInfo.parameterReferences.entrySet()) {
      final JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(entry.getValue());
      if (parameterInfo == null) continue;
      RangeMarker range = entry.getKey();
      builder.replace(range.getStartOffset() - startOffset, range.getEndOffset() - startOffset, parameterInfo.name);
      startOffset += entry.getValue().getName().length() - parameterInfo.name.length();
    }

    // Each continue aimed at a loop whose whole body is extracted becomes a return, which ends
    // that iteration just as continue did. Example: "continue;" (9 chars) replaced by "return;"
    // (7) moves startOffset up by 2.
    for (RangeMarker range : contextInfo.continueStatementsToReplaceWithReturn) {
      int rangeStart = range.getStartOffset();
      int rangeEnd = range.getEndOffset();
      String toInsert = "return" + semicolon;
      builder.replace(rangeStart - startOffset, rangeEnd - startOffset, toInsert);
      startOffset += (rangeEnd - rangeStart) - toInsert.length();
    }

    text = builder.toString();

    String callArgs = "";
    String callPrefix = "";
    String callSuffix = "";

    // An extracted expression becomes the body "return <expr>;", or "<expr>;" when its type is
    // void. The terminator is appended only if it is missing.
    if (contextInfo.isExpression) {
      boolean exprIsVoid = VOID_TYPE_NAME.equals(introductionScope.returnType);
      text = (exprIsVoid ? "" : getReturnStatementPrefix()) + text;
      if (! text.endsWith(semicolon)) text += semicolon;
    } else {
      // Output variables are written in the fragment and read afterwards. The user can mark some
      // as unused, and those are dropped, so they are neither returned nor assigned.
      List<JSVariable> outputVars = new ArrayList<JSVariable>(introductionScope.outputVars);

      for (Iterator<JSVariable> i = outputVars.iterator(); i.hasNext();) {
        final JSVariable var = i.next();
        final JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(var);
        if (parameterInfo != null && !parameterInfo.used) i.remove();
      }

      // With one output the function ends with "return x;" and the call assigns it. If x was
      // declared inside the fragment, the call site must redeclare it, e.g. "let x = f()";
      // ActionScript adds ":Type" when the type is known.
      if (outputVars.size() == 1) {
        final JSVariable var = outputVars.get(0);
        JSType type = var.getType();
        text += getReturnText(semicolon, var);
        boolean createVar = hasVariableDeclarationInExtractedText(contextInfo, var);
        callPrefix = (createVar ? getVariableDeclarationPrefix(var) : "") + var.getName();
        if (contextInfo.isActionScript() && createVar && type != null) {
          callPrefix += ":" + type.getTypeText();
        }
        callPrefix += " = ";
      } else if (outputVars.size() > 1) {
        text += getReturnLiteralObjectText(contextInfo, outputVars, semicolon);
        if (canUseDestructuring(contextInfo, outputVars)) {
          callPrefix = getOutputDestructuringDeclarationPrefix(contextInfo, outputVars);
        } else {
          String retVarName = RET_PREFIX;
          callPrefix = getVariableDeclarationPrefix(null) + retVarName + (contextInfo.isActionScript() ? ":Object" : "") + " = ";
          callSuffix = getOutputVariablesInitialization(contextInfo, outputVars, semicolon);
        }
      }
    }
    // makeProperty is true when the scope is an object literal and the function-expression form
    // was chosen; the function is then written as a property of that literal.
    String signature = signatureGenerator.fun(settings, contextInfo);
    boolean makeProperty = isPropertyContext(introductionScope.parent) && settings.makeFunctionExpression();
    String introducedFunctionText = signature;
    boolean referencesArguments = false;
    // Call arguments follow the ordered parameter list and skip parameters marked unused. The
    // enclosing function's arguments object is passed once, last and under its own name. Example:
    // a, arguments, b gives "a,b,arguments".
    for (JSVariable var : getOrderedParameters(parametersInfo)) {
      if (isArgumentsReference(var)) {
        referencesArguments = true;
        continue;
      }

      final JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(var);
      if (parameterInfo != null && !parameterInfo.used) continue;

      if (callArgs.length() > 0) callArgs += ",";
      callArgs += var.getName();
    }
    if (referencesArguments) {
      if (callArgs.length() > 0) callArgs += ",";
      callArgs += "arguments";
    }

    // A fragment containing a top-level return hands the call's result back with "return ".
    if (contextInfo.hasReturnInside) callPrefix += getReturnStatementPrefix();

    // The prefix makes the property text parse as an object literal assignment; the first property
    // node is taken out of the parsed tree below.
    if (makeProperty) {
      introducedFunctionText = "x = {\n" + introducedFunctionText;
    }

    // A fragment with a top-level await is called with await.
    if (contextInfo.isAsync()) callPrefix += "await ";
    // A function expression that becomes an object property or belongs to a class reference is
    // reached through this.
    if (settings.makeFunctionExpression() && (makeProperty || ExtractedFunctionSignatureGenerator.findClassRefForScope(contextInfo.anchor, introductionScope.parent) != null)) {
      callPrefix += "this.";
    }

    introducedFunctionText = addBodyToSignature(introducedFunctionText, text);
    // A function expression placed as a statement needs a terminator; object properties and class
    // members do not.
    if (settings.makeFunctionExpression() && !isPropertyContext(introductionScope.parent) && !introductionScope.isClassContext()) introducedFunctionText += semicolon;

    // Built from the extracted expressions' PSI before the new function is inserted; it is used
    // after insertion to replace the expression with the call.
    JSIntroducedExpressionReplacer replacer =
        contextInfo.isExpression ? buildExpressionReplacer(contextInfo.extractedElements, contextInfo.possibleRange) : null;

    // Non-ActionScript class scopes parse the text as a class member in the class file's dialect;
    // all other cases use the handler's dialect.
    ASTNode fromText = createAstNodeForIntroducedFunctionText(project, introductionScope, introducedFunctionText);
    if (fromText != null) {

      PsiElement parent = introductionScope.parent;
      // A property node is taken out of the parsing wrapper. An object literal scope without the
      // property form puts a plain function into the block around the call site instead.
      if (makeProperty) {
        final JSExpression expression = ((JSExpressionStatement)fromText.getPsi()).getExpression();
        final JSExpression rOperand = ((JSAssignmentExpression)expression).getROperand();
        fromText = ((JSObjectLiteralExpression)rOperand).getFirstProperty().getNode();
      } else if (isPropertyContext(introductionScope.parent)) parent = PsiTreeUtil.getParentOfType(contextInfo.anchor, JSBlockStatement.class);
      assert parent != null;
      PsiElement anchor = findFunctionAnchor(parent, contextInfo.anchor);
      PsiElement psi = parent.addBefore(fromText.getPsi(), anchor);

      // ActionScript: if the return type was qualified and shortens to a different name (e.g.
      // "a.b.Event" to "Event"), an import for the qualified name is added at the return type
      // element.
      if (contextInfo.ecmaL4 && psi instanceof JSFunction) {
        final PsiElement functionReturnTypeElement = ((JSFunction)psi).getReturnTypeElement();
        String returnType = JSResolveUtil.getShortTypeName(introductionScope.returnType, true);
        if (functionReturnTypeElement != null && introductionScope.returnType.indexOf('.') != -1 && !introductionScope.returnType.equals(returnType)) {
          ImportUtils.doImport(functionReturnTypeElement, introductionScope.returnType, false);
        }
      }
      // Formatting and committing happen before the call is inserted, so the PSI and document
      // agree when the call text is parsed in context.
      if (doReformat) {
        CodeStyleManager.getInstance(project).reformatNewlyAddedElement(parent.getNode(), psi.getNode());
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      }
    }
    else {
      assert false: introducedFunctionText;
    }

    String callString = createMethodCallStringAfterExtractMethod(contextInfo, settings, callArgs, callPrefix);
    // The call is parsed in the context of the first extracted expression as an expression
    // statement. Its expression replaces the extracted range, which may be only part of a binary
    // expression.
    if (contextInfo.isExpression) {
      PsiElement extractedExpression = contextInfo.extractedElements.get(0);
      final JSExpressionStatement callStatement =
        JSChangeUtil.createStatementPsiFromTextWithContext(callString, extractedExpression, JSExpressionStatement.class);
      replacer.replaceExpression(callStatement.getExpression());
    }
    else {
      final JSStatement callStatement =
        JSChangeUtil.createStatementPsiFromTextWithContext(callString + semicolon, contextInfo.getAnchor(), JSStatement.class);
      contextInfo.anchor = replaceStatements(callStatement, contextInfo.extractedElements, contextInfo.anchor);
    }

    // The parsed suffix is a run of sibling statements starting at the returned node; that whole
    // run, up to its last sibling, is added after the call statement.
    if (callSuffix.length() > 0) {
      final PsiElement callEpilogue = JSChangeUtil.createJSTreeFromText(project, callSuffix, dialect).getPsi();
      PsiElement last = callEpilogue.getNextSibling();
      while(last.getNextSibling() != null) last = last.getNextSibling();
      contextInfo.anchor.getParent().addRangeAfter(callEpilogue, last, contextInfo.anchor);
    }

    // Reformatting is needed when several statements collapsed into one call or assignment lines
    // were added after it.
    boolean needReformat = (!contextInfo.isExpression && contextInfo.extractedElements.size() > 1) || callSuffix.length() > 0;
    if (needReformat) {
      CodeStyleManager.getInstance(project).reformatNewlyAddedElement(contextInfo.anchor.getParent().getNode(), contextInfo.anchor.getNode());
    }
  }

  /**
   * The replaced expression is the common parent of the first and last extracted expressions. When
   * the selection does not match its range exactly, only the overlap is replaced. Example: "b + c"
   * inside "a + b + c" replaces just that part; a null range means the whole expression.
   */
  @NotNull
  private static JSIntroducedExpressionReplacer buildExpressionReplacer(@NotNull List<PsiElement> expressions, @NotNull TextRange possibleRange) {
    PsiElement expressionParent = ObjectUtils.assertNotNull(PsiTreeUtil.findCommonParent(expressions.get(0), expressions.get(expressions.size() - 1)));
    TextRange expressionRange = expressionParent.getTextRange();
    TextRange range = !possibleRange.equals(expressionRange) ? expressionRange.intersection(possibleRange) : null;
    Pair<JSExpression, TextRange> expression = Pair.<JSExpression, TextRange>create((JSExpression)expressionParent, range);
    return new JSIntroducedExpressionReplacer(expression);
  }

  /**
   * A single element is replaced in place. Otherwise the call goes before the anchor (the first
   * extracted statement), and each extracted element and the whitespace before it are deleted.
   * Elements already removed this way are invalid and are skipped. The returned element is the
   * call statement in the document.
   */
  private static PsiElement replaceStatements(@NotNull JSStatement callStatement, @NotNull List<PsiElement> extractedElements, PsiElement anchor) {
    if (extractedElements.size() == 1) {
      anchor = extractedElements.iterator().next().replace(callStatement);
    } else {
      anchor = anchor.getParent().addBefore(callStatement, anchor);
      for (PsiElement element : extractedElements) {
        if (element.isValid()) {
          final PsiElement prev = element.getPrevSibling();
          if (prev instanceof PsiWhiteSpace) prev.delete();
          element.delete();
        }
      }
    }
    return anchor;
  }

  /**
   * Destructuring needs dialect support, and every output must be declared in the fragment with
   * the same keyword as the first. Example: "let a" and "let b" give "let { a, b }"; "let a" and
   * "const b" fall back to __ret.
   */
  private boolean canUseDestructuring(ContextInfo contextInfo, List<JSVariable> outputVars) {
    if (contextInfo.holder == null || !contextInfo.holder.hasFeature(JSLanguageFeature.DESTRUCTURING_ASSIGNMENT)) return false;
    String prefix = getVariableDeclarationPrefix(outputVars.get(0));
    for (JSVariable var : outputVars) {
      String currentPrefix = getVariableDeclarationPrefix(var);
      if (hasVariableDeclarationInExtractedText(contextInfo, var) && StringUtil.equals(prefix, currentPrefix)) continue;
      return false;
    }
    return true;
  }

  @NotNull
  private JSVarStatement.VarKeyword getKeywordForVariable(@Nullable JSVariable variable) {
    if (variable == null) {
      JSVarStatement.VarKeyword keyword = dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.LET_DEFINITIONS) ?
        JSVarStatement.VarKeyword.CONST :
        JSVarStatement.VarKeyword.VAR;
      return keyword;
    }
    JSVarStatement currentStatementParent = PsiTreeUtil.getParentOfType(variable, JSVarStatement.class);
    return currentStatementParent == null ? JSVarStatement.VarKeyword.VAR : currentStatementParent.getVarKeyword();
  }

  /**
   * A variable counts as declared in the fragment when its declaration lies in the selection; the
   * call site must then declare it again.
   */
  private boolean hasVariableDeclarationInExtractedText(@NotNull ContextInfo contextInfo, @NotNull JSVariable var) {
    return contextInfo.possibleRange.contains(var.getTextRange());
  }

  /**
   * The leading newline puts the return on its own line after the body.
   */
  private static String getReturnText(String semicolon, JSVariable var) {
    return "\nreturn " + var.getName() + semicolon;
  }

  /**
   * Example: outputs a and b declared with let give "let { a, b } = ".
   */
  private String getOutputDestructuringDeclarationPrefix(@NotNull ContextInfo contextInfo, @NotNull List<JSVariable> outputVars) {
    String variables = StringUtil.join(outputVars, new Function<JSVariable, String>() {
      @Override
      public String fun(JSVariable outputVar) {
        return outputVar.getName();
      }
    }, ", ");
    return getVariableDeclarationPrefix(outputVars.get(0)) + "{ " + variables + " } = ";
  }

  @NotNull
  private String getOutputVariablesInitialization(@NotNull final ContextInfo contextInfo, @NotNull List<JSVariable> outputVars, @NotNull final String semicolon) {
    String join = StringUtil.join(outputVars, new Function<JSVariable, String>() {
      @Override
      public String fun(JSVariable outputVar) {
        final String varName = outputVar.getName();
        final boolean hasVariableDeclarationInExtractedText = hasVariableDeclarationInExtractedText(contextInfo, outputVar);
        final String varPrefix = hasVariableDeclarationInExtractedText ? getVariableDeclarationPrefix(outputVar) : "";
        return varPrefix + varName + " = " + RET_PREFIX + "." + varName + semicolon;
      }
    }, "\n");
    return "\n" + join;
  }

  @NotNull
  private static String getReturnLiteralObjectText(@NotNull ContextInfo contextInfo, @NotNull List<JSVariable> outputVars, @NotNull final String semicolon) {
    final DialectOptionHolder holder = contextInfo.holder;
    final boolean isShorthandPropertyAllow = holder != null && holder.hasFeature(JSLanguageFeature.SHORTHAND_PROPERTY_NAMES);
    return "\nreturn {" + StringUtil.join(outputVars, new Function<JSVariable, String>() {
      @Override
      public String fun(JSVariable outputVar) {
        String varName = outputVar.getName();
        return isShorthandPropertyAllow ? varName : varName + ":" + varName;
      }
    }, ", ") + "}" + semicolon;
  }

  /**
   * Non-ActionScript class scopes call "ClassName.m(args)" for static members and "this.m(args)"
   * otherwise. Elsewhere, a fragment using top-level this keeps its receiver through "m.call(this,
   * args)". That applies only when the function is a declaration, or an expression not bound to a
   * class or object literal, and the code is not ActionScript.
   */
  protected String createMethodCallStringAfterExtractMethod(final ContextInfo contextInfo,
                                                            final JSExtractFunctionSettings settings,
                                                            final String callArgs,
                                                            final String callPrefix) {
    IntroductionScope scope = settings.getIntroductionScope();
    final String methodName = settings.getMethodName();

    if (scope.isClassContext() && !contextInfo.ecmaL4) {
      String scopePrefix = settings.makeStatic()
                           ? ((JSClass)scope.getParent()).getName()
                           : "this";
      return callPrefix + scopePrefix + "." + methodName + "(" + callArgs + ")";
    }
    else {
      PsiElement parent = settings.getIntroductionScope().parent;
      boolean shouldProvideDirectThis = !settings.makeFunctionExpression() ||
        (settings.makeFunctionExpression() && ExtractedFunctionSignatureGenerator.findClassRefForScope(contextInfo.anchor, parent) == null && !isPropertyContext(parent));
      if (shouldProvideDirectThis && !contextInfo.isActionScript() && contextInfo.hasThisUsage) {
        return callPrefix + methodName + ".call(this" + (callArgs.isEmpty() ? "" : ", ") + callArgs + ")";
      }
      return callPrefix + methodName + "(" + callArgs + ")";
    }
  }

  /**
   * Non-ActionScript class scopes are parsed as class members in the class file's dialect;
   * everything else, ActionScript classes included, is parsed as ordinary JavaScript in the
   * handler's dialect.
   */
  protected ASTNode createAstNodeForIntroducedFunctionText(Project project, IntroductionScope introductionScope, String introducedFunctionText) {
    if (introductionScope.isClassContext()) {
      final PsiElement parent = introductionScope.getParent();
      if (!DialectDetector.isActionScript(parent)) {
        return JSChangeUtil.createClassMemberFromText(project, introducedFunctionText, JSUtils.getDialect(parent.getContainingFile()));
      }
    }

    return JSChangeUtil.createJSTreeFromText(project, introducedFunctionText, dialect);
  }

  /**
   * The terminator comes from the file's JavaScript code style settings and is used for every
   * generated statement.
   */
  protected String getStatementTerminator(ContextInfo contextInfo) {
    return JSCodeStyleSettings.getSemicolon(contextInfo.file);
  }

  protected String getReturnStatementPrefix() {
    return "return ";
  }

  /**
   * Overridable hooks for the generated text pieces.
   */
  protected ExtractedFunctionSignatureGenerator getSignatureGenerator() {
    return new ExtractedFunctionSignatureGenerator();
  }

  protected String getVariableDeclarationPrefix(@Nullable JSVariable variable) {
    return getKeywordForVariable(variable).getText() + " ";
  }

  /**
   * Example: "function f(a)" and body "g(a);" give "function f(a){\ng(a);\n}".
   */
  protected String addBodyToSignature(String signature, String body) {
    return signature + "{\n" + body + "\n}";
  }

  /**
   * Finds the element the new function is inserted before. When the declarations-at-scope-start
   * inspection is enabled, JSUtils is asked for a spot at the scope start. Class scopes and
   * package-statement anchors insert after the anchor, that is before its next non-whitespace
   * sibling; otherwise insertion goes before the anchor's leading comment so the comment stays
   * with it.
   */
  @Nullable
  private PsiElement findFunctionAnchor(final PsiElement parent, final PsiElement startElement) {
    boolean placeAtScopeStart = JSDeclarationsAtScopeStartInspection.isEnabledForElement(startElement);
    final PsiElement anchor = JSUtils.findFunctionAnchor(parent, startElement, placeAtScopeStart);
    return needInsertAfter(parent, anchor)
           ? JSPsiImplUtils.getNextSiblingIgnoreWhitespace(anchor)
           : JSPsiImplUtils.findLeadingCommentOrSelf(anchor);
  }

  protected boolean needInsertAfter(@NotNull PsiElement parent, @Nullable PsiElement functionAnchor) {
    return parent instanceof JSClass || functionAnchor instanceof JSPackageStatement;
  }

  /**
   * Matches the implicit arguments object resolved as a variable, not a declared parameter that
   * happens to be named arguments.
   */
  static boolean isArgumentsReference(JSVariable var) {
    return "arguments".equals(var.getName()) && !(var instanceof JSParameter);
  }

  /**
   * Label for unnamed scopes. Runs of newlines, carriage returns, spaces and '|' collapse to one
   * space, and at most 30 characters are kept; function expressions show their first body element.
   */
  private static String getExpressionElementPresentation(PsiElement element) {
    if (element instanceof JSFunctionExpression) element = ((JSFunctionExpression)element).getBody()[0];
    String compactedText = element.getText().replaceAll("[\\n|\\r| ]+", " ");
    return "starting with " + compactedText.substring(0, Math.min(compactedText.length(), 30));
  }


  /**
   * Builds a scope whose parent is the given element. The label comes from the nearest non-block
   * container or function, so a function body block is labelled "function f". Object literal
   * scopes force the function-expression form.
   */
  @Nullable
  protected IntroductionScope createPairWithPresentation(PsiElement parent) {
    if (parent == null) return null;

    String presentation = null;
    boolean forceMakeFunExpr = false;

    PsiElement element = parent;
    // JSFunction is added so that climbing out of a block stops at its function, which names the
    // scope.
    final Class[] classes = ArrayUtil.append(getScopeTypes(), JSFunction.class);
    while (element instanceof JSBlockStatement) {
      element = PsiTreeUtil.getParentOfType(element, classes);
    }

    if (element instanceof JSObjectLiteralExpression) {
      final PsiElement objectParent = element.getParent();

      PsiElement assignedTo = null;

      if (objectParent instanceof JSAssignmentExpression) {
          assignedTo = ((JSAssignmentExpression)objectParent).getLOperand();
      } else if (objectParent instanceof JSVariable) {
        assignedTo = ((JSVariable)objectParent).getNameIdentifier();
      }

      presentation = "object " + (assignedTo == null ? getExpressionElementPresentation(element) : "assigned to " + assignedTo.getText());
      forceMakeFunExpr = true;
    }
    else if (element instanceof JSClass) {
      presentation = "class " + ((JSClass)element).getName();
    }
    else if (element instanceof JSFile) {
      presentation = "global";
    }
    else if (element instanceof XmlTagChild) {
      presentation = element instanceof JSEmbeddedContent ? "global" : "xml tag";
      if (element instanceof XmlTag) {
        presentation += " " + ((XmlTag)element).getName();
      }
    }
    else if (element instanceof JSFunction) {
      final String functionName = ((JSFunction)element).getQualifiedName();
      presentation = "function " + (functionName == null ? getExpressionElementPresentation(element) : functionName);
    }
    else if (element instanceof TypeScriptModule) {
      presentation = "module " + ((TypeScriptModule)element).getName();
    }

    IntroductionScope scope = new IntroductionScope();
    scope.parent = parent;
    scope.presentation = presentation;
    scope.forceMakeFunExpr = forceMakeFunExpr;
    return scope;
  }

  protected Class[] getScopeTypes() {
    return classTypes;
  }

  /**
   * Hook letting subclasses make a plain block a scope; the default never does.
   */
  protected boolean acceptBlockStatementAsScope(JSBlockStatement blockStatement) {
    return false;
  }

  /**
   * Finds the nearest scope for an element. Inside a decorator, class scopes are skipped upward.
   * In XML attribute values the script tag content is the scope. Embedded expressions are climbed
   * out of. With findAll, each function body block is a scope. Without it, a block is accepted
   * only if its function lies in a class reference (the next container is taken) or is an
   * immediately called function expression. An XML-backed class argument ends the chain with null.
   */
  @Nullable
  public IntroductionScope findBase(PsiElement at, boolean findAll) {
    PsiElement decorator = PsiTreeUtil.getParentOfType(at, ES6Decorator.class);
    if (decorator != null) {
      IntroductionScope base = findBase(decorator, findAll);
      while (base != null && base.getParent() instanceof JSClass) {
        base = findBase(base.getParent(), findAll);
      }
      return base;
    }

    if (at.getContainingFile() instanceof XmlFile && PsiTreeUtil.getParentOfType(at, XmlAttributeValue.class) != null) {
      PsiElement scriptTagAnchor = JSUtils.findScriptTagContent((XmlFile)at.getContainingFile());
      if (scriptTagAnchor != null) return createPairWithPresentation(scriptTagAnchor);
    }
    // An XML-backed JavaScript file with a resolvable class context uses that class as its scope
    // instead of the file.
    PsiElement parent = PsiTreeUtil.getParentOfType(at, getScopeTypes());

    if (parent instanceof JSEmbeddedContent && (((PsiElement)parent).getNode()).getElementType() == JSElementTypes.EMBEDDED_EXPRESSION) {
      return findBase(parent.getParent(), findAll);
    }
    boolean stopOnNextParent = false;

    while(parent instanceof JSBlockStatement) {
      if (acceptBlockStatementAsScope((JSBlockStatement) parent) || stopOnNextParent) return createPairWithPresentation(parent);

      PsiElement grandParent = parent.getParent();

      if (grandParent instanceof JSFunction) {
        if (findAll) return createPairWithPresentation(parent);

        PsiElement ref = ExtractedFunctionSignatureGenerator.findClassRef(parent);

        if (ref != null) {
          stopOnNextParent = true;
          parent = grandParent;
        } else if (grandParent instanceof JSFunctionExpression && !ActionScriptResolveUtil.isAnonymousEventHandler((JSFunctionExpression) grandParent)) {
          PsiElement grandParent2 = grandParent.getParent();

          if (grandParent2 instanceof JSParenthesizedExpression) grandParent2 = grandParent2.getParent();
          if (grandParent2 instanceof JSCallExpression) return createPairWithPresentation(parent);
        }
      }
      parent = PsiTreeUtil.getParentOfType(parent, getScopeTypes());
    }

    if (parent instanceof JSFile && parent.getContext() != null) {
      PsiElement classFromContext = JSResolveUtil.getClassReferenceForXmlFromContext(parent);
      if (classFromContext != null) {
        parent = classFromContext;
      }
    }

    if (at instanceof XmlBackedJSClass) return null;
    return createPairWithPresentation(parent);
  }

  /**
   * Collects scopes from nearest outward until a file or XML tag child, which is added last.
   * Example: a selection in g nested in f gives [g body, f body, file]. ContextInfo and
   * getDefaultSuggestedScope rely on this order.
   */
  public List<IntroductionScope> findBases(PsiElement at) {
    List<IntroductionScope> scopes = new ArrayList<IntroductionScope>();
    IntroductionScope currentScope = findBase(at, true);

    while (currentScope != null &&
           !(currentScope.parent instanceof JSFile) &&
           !(currentScope.parent instanceof XmlTagChild)
          ) {
      scopes.add(currentScope);
      currentScope = findBase(currentScope.parent, true);
    }
    if (currentScope != null) scopes.add(currentScope);
    return scopes;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull final PsiElement[] elements, DataContext dataContext) {
    throw new UnsupportedOperationException();
  }

  /**
   * Falls back to default parameter info when the settings carry none.
   */
  public static ParametersInfo getNotNullParametersInfo(JSExtractFunctionSettings settings) {
    final ParametersInfo parametersInfo = settings.getParametersInfo();
    if (parametersInfo != null) return parametersInfo;
    return createDefaultParametersInfo(settings.getIntroductionScope());
  }

  /**
   * Sorts by the user's index only when every variable has an option entry; otherwise insertion
   * order is kept.
   */
  public static List<JSVariable> getOrderedParameters(final ParametersInfo parametersInfo) {
    List<JSVariable> parameters = new ArrayList<JSVariable>(parametersInfo.variables);
    if (parametersInfo.variables.size() != parametersInfo.variableOptions.size()) return parameters;
    Collections.sort(parameters, Comparator.comparingInt((JSVariable parameter) -> parametersInfo.variableOptions.get(parameter).index));
    return parameters;
  }

  /**
   * Climbs from the first code leaf to the largest expression inside the range. If that expression
   * is an operand of a binary expression, the following operands inside the range are collected
   * too. Example: selecting "b + c" in ((a + b) + c) yields [b, c]; the "+" leaf belongs to a + b,
   * which lies outside the range, so it is stepped over.
   */
  @NotNull
  private static List<JSExpression> getExtractedExpressions(@Nullable PsiElement nonEmptyAt, @NotNull TextRange extractionRange) {
    JSExpression parent = PsiTreeUtil.getParentOfType(nonEmptyAt, JSExpression.class, false);
    JSExpression expression = null;
    while (parent != null && extractionRange.contains(parent.getTextRange())) {
      expression = parent;
      parent = PsiTreeUtil.getParentOfType(parent, JSExpression.class);
    }
    if (expression == null) return ContainerUtil.emptyList();

    List<JSExpression> extractedElements = ContainerUtil.newArrayList();
    extractedElements.add(expression);

    // Operands of a binary expression: collect each following top-level operand inside the range
    if (parent instanceof JSBinaryExpression) {
      PsiElement nextLeaf = PsiTreeUtil.nextLeaf(expression, true);
      while (nextLeaf != null && extractionRange.contains(nextLeaf.getTextRange())) {
        JSExpression parentExpr = PsiTreeUtil.getParentOfType(nextLeaf, JSExpression.class);
        JSExpression nextExpr = null;
        while (parentExpr != null && extractionRange.contains(parentExpr.getTextRange())) {
          nextExpr = parentExpr;
          parentExpr = PsiTreeUtil.getParentOfType(parentExpr, JSExpression.class);
        }
        if (nextExpr != null) extractedElements.add(nextExpr);
        nextLeaf = PsiTreeUtil.nextLeaf(nextExpr != null ? nextExpr : nextLeaf, true);
      }
    }
    return extractedElements;
  }

  @NotNull
  private static TextRange getExpressionRange(@NotNull List<? extends PsiElement> expressions) {
    return expandRangeByNonMeaningfulElements((JSExpression)expressions.get(0), (JSExpression)expressions.get(expressions.size() - 1));
  }

  @NotNull
  private static TextRange expandRangeByNonMeaningfulElements(@NotNull JSExpression left, @NotNull JSExpression right) {
    PsiElement newLeft = takeLeavesOrSelf(left, element -> element instanceof PsiWhiteSpace || element instanceof PsiComment, false);
    PsiElement newRight = takeLeavesOrSelf(right, element -> element instanceof PsiWhiteSpace ||
                                                             element instanceof PsiComment ||
                                                             (element.getNode() != null && element.getNode().getElementType() == JSTokenTypes.SEMICOLON), true);
    return new TextRange(newLeft.getTextRange().getStartOffset(), newRight.getTextRange().getEndOffset());
  }

  @NotNull
  private static PsiElement takeLeavesOrSelf(@NotNull PsiElement element, Condition<PsiElement> condition, boolean forward) {
    PsiElement previous = element;
    PsiElement result = forward ? PsiTreeUtil.nextLeaf(element) : PsiTreeUtil.prevLeaf(element);
    while (result != null && condition.value(result)) {
      previous = result;
      result = forward ? PsiTreeUtil.nextLeaf(result) : PsiTreeUtil.prevLeaf(result);
    }
    return previous;
  }

  /**
   * Remembers across invocations whether the user last chose a global scope.
   */
  protected static boolean GLOBAL_SCOPE_WAS_SELECTED = false;

  /**
   * A candidate destination for the new function together with the analysis results that depend on
   * it.
   */
  public static class IntroductionScope {
    /**
     * Container the function is inserted into: a block, class, file, object literal, module or
     * embedded content.
     */
    PsiElement parent;
    /**
     * Display label; for settings built outside the dialog it may hold the scope index as a
     * string.
     */
    String presentation;
    /**
     * True for object literal scopes, where the function must be a property expression.
     */
    boolean forceMakeFunExpr;
    /**
     * Variables referenced in the fragment that are not visible from this scope; they become
     * parameters.
     */
    Set<JSVariable> usedVars = new LinkedHashSet<JSVariable>();
    /**
     * Variables written in the fragment and read afterwards that this scope cannot write directly;
     * they are returned.
     */
    Set<JSVariable> outputVars = new LinkedHashSet<JSVariable>();
    /**
     * Return type text, "void" when nothing is returned; set at the end of the ContextInfo
     * constructor.
     */
    String returnType;

    public IntroductionScope() {
    }

    public IntroductionScope(final PsiElement parent, final String presentation) {
      this.parent = parent;
      this.presentation = presentation;
    }

    public String toString() {
      return presentation;
    }

    public boolean isClassContext() {
      return parent instanceof JSClass;
    }

    public boolean isGlobal() {
      return parent instanceof JSFile ||
             parent instanceof JSEmbeddedContent // this is a CDATA section
        ;
    }

    public PsiElement getParent() {
      return parent;
    }
  }

  /**
   * Analysis of the current selection, done entirely in the constructor. After construction, a
   * null getProblem() means the fragment can be extracted. Each scope's usedVars, outputVars and
   * returnType are filled in as a side effect.
   */
  public class ContextInfo implements JSSignatureContext {
    /**
     * Either the top-level statements (possibly including whitespace) or the extracted
     * expressions, in document order.
     */
    final List<PsiElement>  extractedElements = new ArrayList<PsiElement>();
    private final TextRange possibleRange;
    /**
     * Continue statements that become returns, held as markers so their offsets follow document
     * edits.
     */
    private final List<RangeMarker> continueStatementsToReplaceWithReturn = new ArrayList<RangeMarker>();
    /**
     * Each unqualified variable reference in the fragment, in visiting order; doRefactoring's
     * offset bookkeeping depends on this order.
     */
    private final Map<RangeMarker, JSVariable> parameterReferences = new LinkedHashMap<RangeMarker, JSVariable>();
    public final List<IntroductionScope> introductionScopes;
    final PsiFile file;
    public final boolean ecmaL4;
    boolean isExpression;
    public PsiElement anchor; //Anchor where we insert a call statement of extracted function
    boolean hasReturnInside;
    boolean hasThisUsage;
    public boolean hasAwaitExpressions;
    private String myProblem;
    public DialectOptionHolder holder;

    public ContextInfo(final Editor editor) {
      Document document = editor.getDocument();
      int start = getExtractFragmentStartOffset(editor);
      int end = getExtractFragmentEndOffset(editor);
      possibleRange = new TextRange(start, end);

      file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(document);
      holder = DialectDetector.dialectOfElement(file);
      ecmaL4 = holder != null && holder.isECMA4;

      // A selection starting on whitespace or a comment uses the next code leaf to find
      // expressions and scopes.
      PsiElement at = file.findElementAt(start);
      PsiElement nonEmptyAt = at instanceof PsiWhiteSpace || at instanceof PsiComment ? JSPsiImplUtils.findNextCodeLeaf(at):at;
      PsiElement elementToSearchScope = nonEmptyAt;

      // Statements at both ends of the selection; a whitespace start makes the next sibling the
      // anchor.
      PsiElement statement = findStatement(at, start, end);
      anchor = statement;
      if (statement instanceof PsiWhiteSpace) {
        anchor = statement.getNextSibling();
      }

      PsiElement statement2 = findStatement(file.findElementAt(end-1), start, end);
      isExpression = false;

      // When both ends fall in the same statement and it is not fully selected, expression mode is
      // tried. It is accepted only if the widened expression range covers the whole selection;
      // otherwise statement mode runs and fails.
      if (statement == statement2 && statement != null && !possibleRange.contains(statement.getTextRange()) ) {
        List<JSExpression> expressions = getExtractedExpressions(nonEmptyAt, possibleRange);

        if (!expressions.isEmpty()) {
          TextRange expandedRange = getExpressionRange(expressions);
          if (expandedRange.contains(possibleRange)) {
            isExpression = true;
            extractedElements.addAll(expressions);
            elementToSearchScope = expressions.get(0);
          }
        }
      }

      // Scopes are found from the first extracted expression in expression mode, otherwise from
      // the first code leaf.
      introductionScopes = findBases(elementToSearchScope);

      final Ref<String> returnType = new Ref<String>();

      // Walks the fragment to collect variables and control-flow facts. currentFunction is
      // non-null inside nested functions, whose returns and this do not belong to the fragment.
      JSRecursiveElementVisitor elementVisitor = new JSRecursiveElementVisitor() {
        final Set<JSVariable> processed = new THashSet<JSVariable>();
        JSFunction currentFunction;

          @Override
          public void visitJSReferenceExpression(JSReferenceExpression node) {

          // Unqualified references resolving to a variable in the same original file are
          // candidates for parameters or outputs, and get a marker for later renaming.
          if (node.getQualifier() == null && !JSResolveUtil.isSelfReference(node)) {
             PsiElement element = node.resolve();
             if (
                 element instanceof JSVariable &&
                  element.getContainingFile().getOriginalFile().equals(
                  node.getContainingFile().getOriginalFile()
                )
               ) {
               JSVariable var = (JSVariable)element;

               handleVariable(var, true);
               parameterReferences.put(document.createRangeMarker(node.getTextRange()), var);
             }
          }
          super.visitJSReferenceExpression(node);
        }

        // A break whose target is unknown or outside the fragment cannot survive extraction.
        @Override public void visitJSBreakStatement(JSBreakStatement node) {
          JSStatement statementToBreak = node.getStatementToBreak();
          if (statementToBreak == null || !possibleRange.contains(statementToBreak.getTextRange())) {
            myProblem = JSBundle.message("javascript.refactoring.extract.function.code.contain.break.statement");
          }
          super.visitJSBreakStatement(node);
        }

        // A continue is allowed if its loop lies inside the fragment. It is also allowed if the
        // fragment covers the loop's whole body, once the braces and the whitespace beside them
        // are stripped; then it is turned into a return. Example: in "for (...) { if (x) continue;
        // y(); }", selecting "if (x) continue; y();" qualifies.
        @Override public void visitJSContinueStatement(JSContinueStatement node) {
          JSStatement statementToContinue = node.getStatementToContinue();
          boolean continueFromCompletelyExtractedLoopBody = false;
          if (statementToContinue instanceof JSLoopStatement && !possibleRange.contains(statementToContinue.getTextRange())) {
            final JSStatement body = ((JSLoopStatement)statementToContinue).getBody();
            PsiElement firstChild = body;
            PsiElement lastChild = body;
            if (body instanceof JSBlockStatement) {
              firstChild = body.getFirstChild();
              lastChild = body.getLastChild();

              if (firstChild.getNode().getElementType() == JSTokenTypes.LBRACE) {
                firstChild = firstChild.getNextSibling();
                if (firstChild instanceof PsiWhiteSpace) firstChild = firstChild.getNextSibling();
              }
              if (lastChild.getNode().getElementType() == JSTokenTypes.RBRACE) {
                lastChild = lastChild.getPrevSibling();
                if (lastChild instanceof PsiWhiteSpace) lastChild = lastChild.getPrevSibling();
              }
            }
            if (firstChild != null && lastChild != null && possibleRange.contains(new TextRange(firstChild.getTextOffset(),
                                                                                                lastChild.getTextRange().getEndOffset()))) {
              continueFromCompletelyExtractedLoopBody = true;
              continueStatementsToReplaceWithReturn.add(document.createRangeMarker(node.getTextRange()));
            }
          }

          if (
            statementToContinue == null ||
            (!continueFromCompletelyExtractedLoopBody && !possibleRange.contains(statementToContinue.getTextRange()) )
          ) {
            myProblem = JSBundle.message("javascript.refactoring.extract.function.code.contain.continue.statement");
          }
          super.visitJSContinueStatement(node);
        }

        @Override public void visitJSVariable(JSVariable node) {
          super.visitJSVariable(node);
          handleVariable(node, false);
        }

        // A top-level return is allowed only as the last extracted statement itself, since a
        // nested one would return conditionally. Its type becomes the fallback return type.
        @Override public void visitJSReturnStatement(@NotNull JSReturnStatement node) {
          super.visitJSReturnStatement(node);
          if (currentFunction == null) {
            if (!isExpression && extractedElements.get(extractedElements.size() - 1) != node) {
              myProblem = JSBundle.message("javascript.refactoring.extract.function.code.contain.conditional.return");
            }
            returnType.set(JSResolveUtil.getExpressionType(node.getExpression(), file));
            hasReturnInside = true;
          }
        }

          @Override
          public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
            JSFunction prevCurrentFunction = currentFunction;
            currentFunction = node;
            super.visitJSFunctionExpression(node);
            currentFunction = prevCurrentFunction;
          }

          @Override
          public void visitJSPrefixExpression(JSPrefixExpression node) {
            if (node.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) {
              hasAwaitExpressions = true;
            }
            super.visitJSPrefixExpression(node);
          }

          @Override
          public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
            JSFunction prevCurrentFunction = currentFunction;
            currentFunction = node;
            super.visitJSFunctionDeclaration(node);
            currentFunction = prevCurrentFunction;
          }

          @Override
          public void visitJSThrowStatement(JSThrowStatement node) {
            super.visitJSThrowStatement(node);
          }

          // Only this at the fragment's top level needs the caller's receiver.
          @Override
          public void visitJSThisExpression(JSThisExpression node) {
            if (currentFunction == null) {
              hasThisUsage = true;
            }
            super.visitJSThisExpression(node);
          }

          // Decides per scope whether a variable is a parameter (usedVars) or an output
          // (outputVars); each variable is handled once and class members are ignored. A read
          // outside the selection, or inside a loop that extends beyond it, means the value is
          // needed afterwards. Writes inside the selection, or a declaration with an initializer
          // found there, matter only for scopes from which the variable is not visible. Outputs
          // need both a later read and such a write.
          private void handleVariable(JSVariable var, boolean referencedInFragment) {
          if (processed.contains(var)) return;
          if (JSResolveUtil.findParent(var) instanceof JSClass) {
            processed.add(var);
            return;
          }
          boolean hasReadsOutOfBlock = false;
          Set<IntroductionScope> hasWritesInBlock = new THashSet<IntroductionScope>();
          if (!referencedInFragment && var.getInitializer() != null) hasWritesInBlock.addAll(introductionScopes);

          PsiElement varBase = var.getDeclarationScope();
          Set<IntroductionScope> varIsReachableFrom = new THashSet<IntroductionScope>();

          for (final IntroductionScope scope : introductionScopes) {
            if (reachableFromExtractScope(varBase, scope)) {
              varIsReachableFrom.add(scope);
            }
          }

          for (PsiReference ref : ReferencesSearch.search(var, JSRefactoringUtil.getElementSearchScope(var))) {
            final TextRange textRange = ref.getElement().getTextRange();
            final ReadWriteAccessDetector.Access access = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(ref.getElement());

            // References JSResolveUtil counts as self references are read as well as written.
            boolean readAccess = access != ReadWriteAccessDetector.Access.Write ||
                                 JSResolveUtil.isSelfReference(ref.getElement());
            if (readAccess && (!possibleRange.contains(textRange) || isInsideLoop(ref.getElement(), varBase))) {
              hasReadsOutOfBlock = true;
            }
            if (access != ReadWriteAccessDetector.Access.Read && possibleRange.contains(textRange)) {
              for (IntroductionScope scope : introductionScopes) {
                if (!varIsReachableFrom.contains(scope)) hasWritesInBlock.add(scope);
              }
            }
          }
          if (hasReadsOutOfBlock) {
            for (IntroductionScope scope : hasWritesInBlock) scope.outputVars.add(var);
          }
          if (referencedInFragment) {
            for (IntroductionScope scope : introductionScopes) {
              if (!varIsReachableFrom.contains(scope)) scope.usedVars.add(var);
            }
          }
          processed.add(var);
        }

        // True if any enclosing loop up to the first ancestor of varBase's class is not fully
        // selected, since the next iteration may then read the value.
        private boolean isInsideLoop(PsiElement element, PsiElement varBase) {
          PsiElement parent = PsiTreeUtil.getParentOfType(element, JSLoopStatement.class, varBase.getClass());

          while(parent instanceof JSLoopStatement) {
            if (!possibleRange.contains(parent.getTextRange())) return true;
            parent = PsiTreeUtil.getParentOfType(parent, JSLoopStatement.class, varBase.getClass());
          }
          return false;
        }};

      // Expression mode visits the expressions. The statement loop below then stops at once,
      // because the enclosing statement contains the selection.
      if (isExpression) {
        for (PsiElement element : extractedElements) {
          element.accept(elementVisitor);
        }
      }

      // Collects sibling statements from the start statement to the end statement. A
      // non-whitespace statement that overlaps the selection only partly, or a disallowed sibling,
      // clears the list, which makes it a bad selection. Whitespace straddling the edges is
      // tolerated.
      while(statement != null) {
        TextRange textRange = statement.getTextRange();

        if (!possibleRange.contains(textRange)) {
          if (!(statement instanceof PsiWhiteSpace) || !textRange.intersectsStrict(possibleRange)) {
            if ((!(statement instanceof PsiWhiteSpace)) && textRange.intersectsStrict(possibleRange) && !textRange.contains(possibleRange) ) {
             extractedElements.clear();
            }
            break;
          }
        }

        extractedElements.add(statement);
        statement.accept(elementVisitor);
        if (statement == statement2) break;

        PsiElement sibling = statement.getNextSibling();
        statement = null;

        while(sibling != null) {
          if (!(sibling instanceof PsiWhiteSpace)) {
            statement = sibling;
            break;
          } else if (sibling == statement2) {
              break;
          }
          sibling = sibling.getNextSibling();
        }
        if (sibling == null) break;

        if (notAllowedStatement(sibling)) {
          extractedElements.clear();
          break;
        }
      }
      // Expression mode: void for an expression statement, otherwise the expression's type.
      // Statement mode, per scope: one output gives its type or "*", several give "Object", none
      // keep the return statement's type.
      if (isExpression) {
        final JSExpression expression = (JSExpression)extractedElements.get(0);
        returnType.set(expression.getParent() instanceof JSExpressionStatement ? VOID_TYPE_NAME:JSResolveUtil.getExpressionType(expression, file));
      }
      else {
        for (final IntroductionScope scope : introductionScopes) {
            final int outputVarsSize = scope.outputVars.size();
            String scopeReturnType = returnType.get();
            if (outputVarsSize == 1) {
            final JSVariable next = scope.outputVars.iterator().next();
                final JSType type = next.getType();
                scopeReturnType = type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
                if (scopeReturnType == null) scopeReturnType = "*";
            }
            else if (outputVarsSize > 1) {
                scopeReturnType = "Object";
            }
            scope.returnType = scopeReturnType;
        }
      }
      // Any scope still without a type uses the return statement's type, or void.
      for (IntroductionScope scope : introductionScopes) {
          if (scope.returnType == null) {
              scope.returnType = returnType.get() == null ? VOID_TYPE_NAME : returnType.get();
          }
      }
      if (
          extractedElements.size() == 0 ||
          anchor == null ||
          ContainerUtil.and(extractedElements, new Condition<PsiElement>() {
            @Override
            public boolean value(PsiElement extracted) {
              return extracted instanceof PsiWhiteSpace;
            }
          })
      ) {
        myProblem = JSBundle.message("javascript.refactoring.extract.function.bad.selection");
      }
      // Continues turned into returns need every scope to return void, because a bare return would
      // not produce a value.
      if (continueStatementsToReplaceWithReturn.size() != 0) {
        boolean allScopesReturnVoid = true;

        for (IntroductionScope scope : introductionScopes) {
          if (!VOID_TYPE_NAME.equals(scope.returnType)) {
            allScopesReturnVoid = false;
          }
        }
        if (!allScopesReturnVoid) {
          myProblem = JSBundle.message("javascript.refactoring.extract.function.code.contain.continue.statement");
        }
      }
    }

    /**
     * The variable is visible from the scope when the scope's parent is its declaration scope, is
     * a direct child of it, or lies inside it.
     */
    private boolean reachableFromExtractScope(final PsiElement varScope, IntroductionScope scope) {
      PsiElement parent = scope.getParent();
      return parent == varScope ||
             parent.getParent() == varScope ||
             PsiTreeUtil.findCommonParent(parent, varScope) == varScope;
    }

    public String getProblem() {
      return myProblem;
    }

    @Override
    public boolean isActionScript() {
      return ecmaL4;
    }

    @Override
    public boolean isAsync() {
      return hasAwaitExpressions;
    }

    @Override
    public PsiElement getAnchor() {
      return anchor;
    }

    @NotNull
    @Override
    public List<IntroductionScope> getIntroductionScopes() {
      return introductionScopes;
    }
  }

  /**
   * Popup listing the candidate scopes. Selecting an entry scrolls to its insertion point and
   * shows the signature hint after scrolling finishes. Choosing an entry passes it to the
   * callback. Closing the popup scrolls back to the caret position and hides the last hint.
   */
  public static class ScopeSelectionPopup implements JSScopeSelectionUI {
    private final Editor editor;
    private LightweightHint myLastHint;

    public ScopeSelectionPopup(Editor editor) {
      this.editor = editor;
    }

    @Override
    public void show(
      @NotNull final IntroductionScope defaultSuggestedScope, @NotNull final List<ScopePresentation> scopeList, @NotNull final Pass<IntroductionScope> callback) {
      final LogicalPosition initialPos = editor.offsetToLogicalPosition(editor.getCaretModel().getOffset());
      final JBList<IntroductionScope> list = new JBList<IntroductionScope>(ContainerUtil.map(scopeList, new Function<ScopePresentation, IntroductionScope>() {
        @Override
        public IntroductionScope fun(ScopePresentation presentation) {
          return presentation.getScope();
        }
      }));
      list.setSelectedValue(defaultSuggestedScope, true);
      list.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          // The list is built from scopeList in the same order, so the index addresses the
          // matching presentation.
          int index = list.getSelectedIndex();
          if (index < 0) {
            return;
          }

          final ScopePresentation presentation = scopeList.get(index);
          int hintPosition = presentation.getHintPosition();
          final LogicalPosition position = editor.offsetToLogicalPosition(hintPosition);
          editor.getScrollingModel().scrollTo(position, ScrollType.MAKE_VISIBLE);
          editor.getScrollingModel().runActionOnScrollingFinished(new Runnable() {
            @Override
            public void run() {
              JComponent label = HintUtil.createInformationLabel(presentation.getSignature());
              final LightweightHint hint = new LightweightHint(label);
              myLastHint = hint;
              final HintManagerImpl hintManager = HintManagerImpl.getInstanceImpl();
              final Point p = HintManagerImpl.getHintPosition(hint, editor, position, (short)3);

              hintManager.showEditorHint(hint, editor, p,
                                         48,
                                         0, false,
                                         HintManagerImpl.createHintHint(editor, p, hint, (short)3).setContentActive(false)
                                                        .setAwtTooltip(true)
                                                        .setShowImmediately(true));
            }
          });
        }
      });

      list.setCellRenderer(
        new DefaultListCellRenderer() {
          @Override
          public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            final Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            final IntroductionScope scope = (IntroductionScope)value;
            final PsiElement expr = scope.parent;
            // A scope whose PSI is no longer valid keeps the renderer's default text.
            if (expr.isValid()) {
              setText(scope.presentation);
            }
            return rendererComponent;
          }
        }
      );

      final JBPopup popup = JBPopupFactory.getInstance()
        .createListPopupBuilder(list)
        .setTitle("Choose Destination Scope")
        .setMovable(false)
        .setResizable(false)
        .setRequestFocus(true)
        .setItemChoosenCallback(
          new Runnable() {
            @Override
            public void run() {
              callback.pass(list.getSelectedValue());
            }
          }
        )
        .addListener(
          new JBPopupAdapter() {
            @Override
            public void onClosed(LightweightWindowEvent event) {
              editor.getScrollingModel().scrollTo(initialPos, ScrollType.CENTER);
              if (myLastHint != null) {
                myLastHint.hide();
              }
            }
          }
        )
        .createPopup();
      popup.showInBestPositionFor(editor);
    }
  }
}
