/*
 * Implements the extract-function refactoring for JavaScript-family code. A ContextInfo built from
 * the editor selection collects the extracted statements or expressions, the variables they read
 * and write, and their use of break, continue, return, this and await. It also derives the
 * candidate destination scopes, each carrying its own parameters, output variables and return
 * type. A scope is then chosen automatically or through a popup, and either an inplace introducer
 * or a dialog supplies the settings. Finally doRefactoring, run inside a write command, builds the
 * function text, inserts it into the scope and replaces the selection with a call. ContextInfo
 * must be built and checked with possibleToExtract before a scope is chosen; the static
 * GLOBAL_SCOPE_WAS_SELECTED flag steers which scope is suggested by default.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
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
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNamedElement;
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
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.introduce.JSIntroducedExpressionReplacer;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.ui.JSFormatUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.introduce.inplace.AbstractInplaceIntroducer;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.LightweightHint;
import com.intellij.ui.components.JBList;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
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

/**
 * Only the editor-based invoke is supported; the element-array variant throws
 * UnsupportedOperationException.
 */
public class JSExtractFunctionHandler implements RefactoringActionHandler {
  public static final String REFACTORING_NAME = RefactoringBundle.message("refactoring.extract.method.dialog.title");

  /**
   * Key under which setDeclareAsFunctionExpression and getDeclareAsFunctionExpression store the
   * choice in PropertiesComponent.
   */
  public static final String DECLARE_AS_FUNCTION_EXPRESSION_PROPERTY_KEY = "js.extract.function.declare.as.expression";
  /**
   * Element kinds that bound a candidate scope; findBase searches ancestors of these kinds through
   * getScopeTypes, and createPairWithPresentation adds JSFunction to them when naming a scope.
   */
  private static final Class[] classTypes = new Class[]{JSObjectLiteralExpression.class, JSClass.class, JSFile.class, JSBlockStatement.class, JSEmbeddedContent.class, TypeScriptModule.class};
  /**
   * Name of the temporary that receives the returned object when several output variables cannot
   * be destructured, e.g. `var __ret = extracted(); a = __ret.a;`.
   */
  public static final String RET_PREFIX = "__ret";
  /**
   * Marker return type; a scope whose returnType equals it gets no `return` before an extracted
   * expression, and it is the fallback when no type can be derived.
   */
  private static final String VOID_TYPE_NAME = "void";
  /**
   * Read by getDefaultSuggestedScope only when checkLastSelectedScope is true; while it is false,
   * a global scope is not preferred as the popup default.
   */
  protected static boolean GLOBAL_SCOPE_WAS_SELECTED = false;

  /**
   * Produces the scope chooser for a given editor; the popup needs the editor to scroll it and to
   * show hints in it.
   */
  private final Function<Editor, JSScopeSelectionUI> myScopeSelectionUICreator;

  /**
   * Returns the same chooser for every editor and ignores the editor argument.
   */
  public JSExtractFunctionHandler(@NotNull JSScopeSelectionUI scopeSelectionUI) {
    myScopeSelectionUICreator = editor -> scopeSelectionUI;
  }

  /**
   * In unit-test mode the chooser synchronously takes the first item it is given, so tests never
   * see a popup; otherwise a ScopeSelectionPopup is created for each editor.
   */
  public JSExtractFunctionHandler() {
    myScopeSelectionUICreator = ApplicationManager.getApplication().isUnitTestMode()
                                ? editor -> JSScopeSelectionUI.syncTestScopeSelector(items -> ContainerUtil.getFirstItem(items))
                                : ScopeSelectionPopup::new;
  }

  /**
   * A missing editor or file makes the call a no-op; no explicit settings are passed, so a dialog
   * or an inplace template supplies them later.
   */
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    if (editor == null || file == null) return;
    invokeWithSettings(editor, file, null);
  }

  /**
   * With explicitSettings the dialog is skipped and the given name and parameters are used; the
   * chosen scope is still written into them.
   */
  public void invokeWithSettings(@NotNull Editor editor,
                                 @NotNull PsiFile file, @Nullable DefaultJSExtractFunctionSettings explicitSettings) {
    if (!JSRefactoringUtil.checkReadOnlyStatus(file, editor, JSBundle.message("javascript.refactoring.extract.function.title"))) {
      return;
    }

    // Without a selection the caret line becomes the fragment, so the caret in `x = a + b;`
    // extracts that whole statement.
    if (!editor.getSelectionModel().hasSelection()) {
      editor.getSelectionModel().selectLineAtCaret();
    }

    AbstractInplaceIntroducer activeIntroducer = AbstractInplaceIntroducer.getActiveIntroducer(editor);
    
    if (activeIntroducer != null) {
      // The running introduction is stopped before the context is rebuilt from the current
      // selection and document.
      activeIntroducer.stopIntroduce(editor);
      ContextInfo contextInfo = createContextInfo(editor, file);
      if (!possibleToExtract(contextInfo)) return;
      JSFunctionInplaceIntroducer extractFunctionHandler = activeIntroducer instanceof JSFunctionInplaceIntroducer ? (JSFunctionInplaceIntroducer)activeIntroducer : null;
      PsiElement previousScope = extractFunctionHandler != null ? extractFunctionHandler.getIntroductionScope() : null;
      // The previous scope is matched by identity of its parent element; if none of the new scopes
      // matches, control falls through and a second ContextInfo is built for the ordinary path.
      IntroductionScope scopeFromInplace = previousScope != null ? ContainerUtil.find(contextInfo.introductionScopes, scope -> scope.parent == previousScope) : null;
      if (scopeFromInplace != null) {
        performDialogRefactoringWithScope(contextInfo, scopeFromInplace, explicitSettings);
        return;
      }
    }

    ContextInfo contextInfo = createContextInfo(editor, file);
    if (!possibleToExtract(contextInfo)) return;
    // The callback may run at once (one scope, ActionScript, test chooser) or later, when the user
    // picks an entry in the popup.
    Consumer<IntroductionScope> callback = scope -> performDialogOrInplaceRefactoringWithScope(contextInfo, scope, explicitSettings);
    chooseIntroductionScope(contextInfo, callback, editor, "extracted");
  }

  /**
   * Tries the inplace template first and falls back to the dialog when inplace is not applicable
   * or the template fails to start.
   */
  private void performDialogOrInplaceRefactoringWithScope(@NotNull final ContextInfo contextInfo,
                                                          @NotNull final IntroductionScope scope,
                                                          @Nullable final DefaultJSExtractFunctionSettings explicitSettings) {
    if (shouldPerformInplaceRefactoring(contextInfo)) {
      // Explicit settings are reused as they are; otherwise defaults are created with the name
      // "extracted", and the scope is set again because explicit settings may carry a different
      // scope.
      DefaultJSExtractFunctionSettings inplaceSettings = ObjectUtils.coalesce(explicitSettings, new DefaultJSExtractFunctionSettings("extracted", scope));
      inplaceSettings.setIntroductionScope(scope);
      JSFunctionInplaceIntroducer inplaceHandler = new JSFunctionInplaceIntroducer(this, inplaceSettings, contextInfo, scope);
      if (inplaceHandler.startInplaceIntroduceTemplate()) {
        return;
      }
    }
    performDialogRefactoringWithScope(contextInfo, scope, explicitSettings);
  }

  private void performDialogRefactoringWithScope(@NotNull final ContextInfo contextInfo,
                                                 @NotNull final IntroductionScope scope,
                                                 @Nullable final DefaultJSExtractFunctionSettings explicitSettings) {
    // Explicit settings bypass the dialog entirely, but their scope is overwritten with the chosen
    // one.
    if (explicitSettings != null) explicitSettings.setIntroductionScope(scope);
    final JSExtractFunctionSettings settings = explicitSettings != null ?
                                               explicitSettings :
                                               showDialog(contextInfo, getSignatureGenerator(), scope);
    // A null result means the dialog was cancelled, so nothing is changed.
    if (settings == null) return;
    // doRefactoring asserts write access, which is why it runs inside a write command action.
    WriteCommandAction.runWriteCommandAction(scope.parent.getProject(), JSBundle.message("javascript.extract.method.title"),
                                             null, () -> doRefactoring(contextInfo, settings));
  }

  /**
   * Inplace extraction is off for ECMA4 and CoffeeScript dialects, when inplace rename is disabled
   * in the editor settings, when the registry key is set, or when the file is not physical.
   */
  private static boolean shouldPerformInplaceRefactoring(@NotNull ContextInfo contextInfo) {
    if (contextInfo.holder != null && (contextInfo.holder.isECMA4 || contextInfo.holder.isCoffeeScript)) return false;

    return contextInfo.editor.getSettings().isVariableInplaceRenameEnabled() &&
           !Registry.is("javascript.extract.function.disable.inplace") &&
           contextInfo.file.isPhysical();
  }

  @NotNull
  public final ContextInfo createContextInfo(Editor editor, PsiFile file) {
    return new ContextInfo(editor, file);
  }

  /**
   * On OK the dialog itself is returned as the settings object; any other exit code yields null.
   */
  @Nullable
  protected JSExtractFunctionSettings showDialog(@NotNull final ContextInfo ci, @NotNull final ExtractedFunctionSignatureGenerator signatureGenerator, @NotNull
                                                 final IntroductionScope scope) {
    JSExtractFunctionDialog dialog = new JSExtractFunctionDialog(signatureGenerator, ci, scope);
    dialog.show();
    if (dialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
      return null;
    }
    return dialog;
  }


  public final void chooseIntroductionScope(final JSSignatureContext ci,
                                            final Consumer<IntroductionScope> callback,
                                            final Editor editor,
                                            final String name) {
    chooseIntroductionScope(ci, callback, myScopeSelectionUICreator.fun(editor), name);
  }

  /**
   * ActionScript contexts get the default scope without a choice; a single scope is used directly;
   * with several scopes a presentation with a signature preview is built for each and shown by the
   * chooser. An empty scope list makes no callback at all.
   */
  public final void chooseIntroductionScope(@NotNull final JSSignatureContext signatureContext,
                                            @NotNull final Consumer<IntroductionScope> callback,
                                            @NotNull JSScopeSelectionUI scopeSelectionUi,
                                            @NotNull String functionName) {
    List<IntroductionScope> introductionScopes = signatureContext.getIntroductionScopes();
    PsiElement anchorElement = signatureContext.getAnchor();
    if (signatureContext.isActionScript()) {
      callback.consume(getDefaultSuggestedScope(introductionScopes, false));
    }
    else if (introductionScopes.size() == 1) {
      callback.consume(introductionScopes.get(0));
    } else if (introductionScopes.size() > 1){
      final List<IntroductionScope> scopesInList = new ArrayList<>(introductionScopes);
      // introductionScopes runs from innermost to outermost, so after reversing, the chooser lists
      // the outermost scope first.
      Collections.reverse(scopesInList);

      final IntroductionScope defaultSuggestedScope = getDefaultSuggestedScope(introductionScopes, true);

      final List<JSScopeSelectionUI.ScopePresentation> presentations = ContainerUtil.mapNotNull(scopesInList, scope -> {
        // The preview signature is generated from default settings carrying the requested function
        // name, before the user has set any parameters.
        final JSExtractFunctionSettings defaultSettings = new DefaultJSExtractFunctionSettings(functionName, scope);
        // Scopes for which no insertion anchor exists are dropped from the chooser by mapNotNull;
        // the hint position is the anchor's start offset.
        PsiElement anchor = findFunctionAnchor(scope.parent, anchorElement);
        if (anchor == null) {
          return null;
        }
        int hintPosition = anchor.getTextRange().getStartOffset();
        return new JSScopeSelectionUI.ScopePresentation(scope,
                                                        getSignatureGenerator().fun(defaultSettings,
                                                                                    signatureContext),
                                                        hintPosition);
      });
      // Adapts the Consumer callback to the Pass type the chooser expects.
      Pass<IntroductionScope> pass = new Pass<IntroductionScope>() {
        @Override
        public void pass(IntroductionScope o) {
          callback.consume(o);
        }
      };
      scopeSelectionUi.show(defaultSuggestedScope, presentations, pass);
    }
  }

  /**
   * Walks the scopes from innermost outward and returns the first class scope, or the first global
   * scope if it is not inside a package statement and either checkLastSelectedScope is false or
   * the global scope was selected before; otherwise the innermost scope. Example: [function f,
   * class C, file] gives class C; [function f, file] with the check on and the flag false gives
   * function f.
   */
  private static IntroductionScope getDefaultSuggestedScope(List<IntroductionScope> introductionScopes, boolean checkLastSelectedScope) {
    IntroductionScope nearestScope = introductionScopes.get(0);
    // getParentOfType stops at the nearest package statement or class, so this is true only when
    // that nearest ancestor is a package statement rather than a class.
    boolean insidePackageStatement = PsiTreeUtil.getParentOfType(nearestScope.getParent(), JSPackageStatement.class, JSClass.class) instanceof JSPackageStatement;
    for (IntroductionScope scope : introductionScopes) {
      if (scope.isClassContext()) {
        return scope;
      }
      if (scope.isGlobal() && !insidePackageStatement &&
          (!checkLastSelectedScope || GLOBAL_SCOPE_WAS_SELECTED)) {
        return scope;
      }
    }
    return nearestScope;
  }

  /**
   * When the context recorded a problem, it is shown as an error hint in the editor and extraction
   * is aborted.
   */
  protected boolean possibleToExtract(final ContextInfo ci) {
    if (ci.getProblem() != null) {
      CommonRefactoringUtil.showErrorHint(ci.project, ci.editor, ci.getProblem(), JSBundle.message("javascript.refactoring.extract.function.title"), "refactoring.extractFunction");
      return false;
    }
    return true;
  }

  /**
   * Package and import statements, a function's own body block and functions themselves are
   * rejected, both as the start or end statement and while walking the selected siblings.
   */
  private boolean notAllowedStatement(PsiElement n) {
    return n instanceof JSPackageStatement ||
           n instanceof JSImportStatement ||
           (n instanceof JSBlockStatement && n.getParent() instanceof JSFunction) ||
           n instanceof JSFunction;
  }

  /**
   * Whitespace or a comment lying directly in a block or file is returned as is, so a selection
   * that starts on a blank line still yields a start element; otherwise the nearest enclosing
   * statement is used, and null is returned when there is none or it is rejected.
   */
  protected PsiElement findStatement(final PsiElement elementAt, final int start, final int end) {
    if ((elementAt instanceof PsiComment || elementAt instanceof PsiWhiteSpace) &&
        (elementAt.getParent() instanceof JSBlockStatement || elementAt.getParent() instanceof JSFile)) return elementAt;

    JSStatement statement = (JSStatement)PsiTreeUtil.getParentOfType(elementAt, JSStatement.class);

    if (notAllowedStatement(statement)) return null;
    return statement;
  }

  /**
   * Default parameters are every variable the scope needs passed in, in first-seen order, with no
   * per-parameter options.
   */
  @NotNull
  static JSExtractFunctionSettings.ParametersInfo createDefaultParametersInfo(@NotNull IntroductionScope scope) {
    JSExtractFunctionSettings.ParametersInfo parametersInfo;
    parametersInfo = new JSExtractFunctionSettings.ParametersInfo();
    parametersInfo.variables.addAll(scope.usedVars);
    return parametersInfo;
  }

  /**
   * Overridable start of the fragment; by default the selection start.
   */
  protected int getExtractFragmentStartOffset(final Editor editor) {
    final SelectionModel selectionModel = editor.getSelectionModel();
    return selectionModel.getSelectionStart();
  }

  /**
   * Overridable end of the fragment; by default the selection end.
   */
  protected int getExtractFragmentEndOffset(final Editor editor) {
    final SelectionModel selectionModel = editor.getSelectionModel();
    return selectionModel.getSelectionEnd();
  }

  /**
   * A function placed in an object literal becomes one of its properties, which changes both how
   * it is parsed and how it is called.
   */
  public static boolean isPropertyContext(final PsiElement parent) {
    return parent instanceof JSObjectLiteralExpression;
  }

  @Nullable
  public Result doRefactoring(final ContextInfo contextInfo, @NotNull final JSExtractFunctionSettings settings) {
    // Must run inside a write action, as performDialogRefactoringWithScope arranges.
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    IntroductionScope introductionScope = settings.getIntroductionScope();

    contextInfo.editor.getSelectionModel().removeSelection();

    // The fragment text is trimmed and startOffset moved past the leading whitespace, so document
    // offsets map onto the builder: raw text "  a+b " at offset 10 becomes "a+b" with startOffset
    // 12.
    int startOffset = contextInfo.possibleRange.getStartOffset();
    String origText = contextInfo.editor.getDocument().getText(contextInfo.possibleRange);
    String text = origText.trim();
    int leftTrim = origText.indexOf(text);
    startOffset += leftTrim;
    StringBuilder b = new StringBuilder(text);
    JSExtractFunctionSettings.ParametersInfo parametersInfo = getNotNullParametersInfo(settings);

    String semicolon = getStatementTerminator(contextInfo);
    // Each recorded reference is rewritten to its parameter name, in the order recorded;
    // startOffset absorbs the length change so later ranges still map. Example: `count` at [20,25)
    // renamed to `n` with startOffset 12 replaces builder [8,13), then startOffset becomes 16, so
    // a reference at 30 maps to 14.
    for (Map.Entry<RangeMarker, JSVariable> e: contextInfo.parameterReferences.entrySet()) {
      JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(e.getValue());
      // References to variables without a ParameterInfo keep their original name.
      if (parameterInfo == null) continue;
      RangeMarker range = e.getKey();
      b.replace(range.getStartOffset() - startOffset, range.getEndOffset() - startOffset, parameterInfo.name);
      startOffset += e.getValue().getName().length() - parameterInfo.name.length();
    }

    // Continues that end an iteration of a loop whose whole body is extracted become `return` plus
    // the terminator, using the same offset bookkeeping as the renaming above.
    for (RangeMarker range : contextInfo.continueStatementsToReplaceWithReturn) {
      final int rangeStart = range.getStartOffset();
      final int rangeEnd = range.getEndOffset();
      final String toInsert = "return" + semicolon;
      b.replace(rangeStart - startOffset, rangeEnd - startOffset, toInsert);
      startOffset += rangeEnd - rangeStart - toInsert.length();
    }
    text = b.toString();
    String callPrefix = "";
    String callSuffix = "";

    // Expression fragments become `return expr;` unless the scope's return type is void, which
    // happens when the expression forms a whole expression statement; a terminator is appended if
    // missing.
    if (contextInfo.isExpression) {
      final boolean exprIsVoid = VOID_TYPE_NAME.equals(introductionScope.returnType);

      text = (exprIsVoid ? "" : getReturnStatementPrefix())  + text;

      if (!(text.endsWith(semicolon))) text = text + semicolon;
    }
    else {
      // Output variables whose parameter option is marked unused are not returned to the caller.
      List<JSVariable> outputVars = new ArrayList<>(introductionScope.outputVars);
      for (Iterator<JSVariable> i = outputVars.iterator(); i.hasNext();) {
        JSVariable var = i.next();
        JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(var);
        if (parameterInfo != null && !parameterInfo.used) i.remove();
      }

      final int outputSize = outputVars.size();
      // A single output variable is returned directly and assigned at the call site, declared
      // there if its declaration was inside the fragment. Example: fragment `let s = a + b;` gets
      // body ending `return s;` and call prefix `let s = `, plus `:Type` in ActionScript.
      if (outputSize == 1) {
        final JSVariable var = outputVars.get(0);
        final JSType type = var.getType();
        text = text + getReturnText(semicolon, var);

        boolean createVar = hasVariableDeclarationInExtractedText(contextInfo, var);
        callPrefix = createVar ? getVariableDeclarationPrefix(var, contextInfo.holder) : "";
        callPrefix += var.getName();
        if (contextInfo.isActionScript() && createVar && type != null) {
          callPrefix += ":" + type.getTypeText();
        }
        callPrefix += " = ";
      }
      else if (outputSize > 1) {
        text = text + getReturnLiteralObjectText(contextInfo, outputVars, semicolon);
        if (canUseDestructuring(contextInfo, outputVars)) {
          callPrefix = getOutputDestructuringDeclarationPrefix(contextInfo, outputVars);
        } else {
          callPrefix = getVariableDeclarationPrefix(null, contextInfo.holder) + RET_PREFIX + (contextInfo.isActionScript() ? ":Object" : "") + " = ";
          callSuffix = getOutputVariablesInitialization(contextInfo, outputVars, semicolon);
        }
      }
    }

    // A top-level return in the fragment means the call's result must itself be returned, e.g.
    // `return extracted(a);`.
    if (contextInfo.hasReturnInside) {
      callPrefix += getReturnStatementPrefix();
    }
    // The fragment awaited something, so the extracted function is async and its call is awaited.
    if (contextInfo.isAsync()) {
      callPrefix += "await ";
    }

    // A function expression stored in an object literal, or in a scope for which a class reference
    // is found, is reached through `this.`.
    if (settings.makeFunctionExpression() &&
        (isPropertyContext(introductionScope.parent) ||
          ExtractedFunctionSignatureGenerator.findClassRefForScope(contextInfo.anchor, introductionScope.parent) != null)) {
      callPrefix += "this.";
    }

    String introducedFunctionText = getSignatureGenerator().fun(settings, contextInfo);
    // The body is wrapped in braces after the generated signature, giving e.g. `function
    // extracted(a, b){\nbody\n}`.
    introducedFunctionText = addBodyToSignature(introducedFunctionText, text);

    // Function expressions outside object literals and classes are inserted as statements, so they
    // get a terminator.
    if (settings.makeFunctionExpression() && !isPropertyContext(introductionScope.parent) && !introductionScope.isClassContext()) {
      introducedFunctionText += semicolon;
    }

    // Parsing happens before any tree change, so returning null here leaves the code untouched;
    // only the selection has been removed.
    PsiElement fromText = createFunctionFromText(introductionScope, introducedFunctionText);

    if (fromText == null || findExtractedNamedElement(fromText) == null) return null;

    // The replacer is captured from the still-unmodified tree, before the new function is
    // inserted.
    final JSIntroducedExpressionReplacer replacer = contextInfo.isExpression ? buildExpressionReplacer(contextInfo.extractedElements, contextInfo.possibleRange) : null;

    // The function goes before the anchor chosen for the scope; findFunctionAnchor already moved
    // it past the anchor for classes and package statements.
    PsiElement functionAnchor = findFunctionAnchor(introductionScope.parent, contextInfo.anchor);
    PsiElement created = introductionScope.parent.addBefore(fromText, functionAnchor);

    // In ActionScript a qualified return type whose short name differs, e.g. `a.b.Point` against
    // `Point`, gets an import added for the return type element.
    if (contextInfo.ecmaL4 && created instanceof JSFunction) {
      PsiElement typeElement = ((JSFunction)created).getReturnTypeElement();
      String typeName = JSResolveUtil.getShortTypeName(introductionScope.returnType, true);
      if (typeElement != null && introductionScope.returnType.indexOf('.') != -1 && !introductionScope.returnType.equals(typeName)) {
        ImportUtils.doImport(typeElement, introductionScope.returnType, false);
      }
    }

    ArrayList<FormatFixer> formatFixers = new ArrayList<>();
    // Functions inserted into XML-backed classes are left unformatted.
    if (!(introductionScope.parent instanceof XmlBackedJSClass)) {
      formatFixers.add(FormatFixer.create(created, FormatFixer.Mode.Reformat));
    }

    String callArgs = buildCallArguments(parametersInfo);

    String callString = createMethodCallStringAfterExtractMethod(contextInfo, settings, callArgs, callPrefix, introductionScope);
    // The call is parsed as a statement in the anchor's context; for expression fragments only the
    // expression inside it is used.
    JSStatement callStatement = JSChangeUtil.createStatementPsiFromTextWithContext(callString + semicolon,
                                                                                   contextInfo.anchor, JSStatement.class);
    JSElement callElement;

    if (contextInfo.isExpression) {
      JSExpression callExpression = (JSExpression)ObjectUtils.assertNotNull(PsiTreeUtil.findChildOfType(callStatement, JSExpression.class));
      assert replacer != null;
      callElement = replacer.replaceExpression(callExpression);
    } else {
      callElement = (JSElement)replaceStatements(ObjectUtils.assertNotNull(callStatement), contextInfo.extractedElements, contextInfo.anchor);
    }

    // The __ret assignments are parsed in the context of the first extracted element, and the
    // parsed node together with all its following siblings is inserted after the call.
    if (callSuffix.length() > 0) {
      PsiElement callEpilogue = JSChangeUtil.createJSTreeFromTextWithContext(callSuffix, contextInfo.extractedElements.get(0)).getPsi();
      PsiElement last = callEpilogue.getNextSibling();
      while (last.getNextSibling() != null) last = last.getNextSibling();
      callElement.getParent().addRangeAfter(callEpilogue, last, callElement);
    }

    // Precedence groups as (statement fragment with more than one element) or (an epilogue was
    // added); a single replaced statement or expression is not reformatted.
    boolean needReformat = !contextInfo.isExpression && (contextInfo.extractedElements.size() > 1) || callSuffix.length() > 0;
    if (needReformat) {
      formatFixers.add(FormatFixer.create(callElement, FormatFixer.Mode.Reformat));
    }

    // The new declaration and the first reference to the new name inside the call are located; if
    // either is missing, null is returned although the edits remain.
    final JSNamedElement extractedNamedElement = findExtractedNamedElement(created);
    final JSReferenceExpression reference = findReferenceByName(settings.getMethodName(), callElement);
    if (extractedNamedElement == null || reference == null) return null;

    // Smart pointers are taken before reformatting so that the Result still resolves after
    // FormatFixer changes the tree.
    final SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(extractedNamedElement.getProject());
    final SmartPsiElementPointer<JSNamedElement> declarationPointer = smartPointerManager.createSmartPsiElementPointer(extractedNamedElement);
    final SmartPsiElementPointer<JSReferenceExpression> referencePointer = smartPointerManager.createSmartPsiElementPointer(reference);
    FormatFixer.fixAll(formatFixers);

    return new Result(declarationPointer, referencePointer);
  }

  @NotNull
  private static String buildCallArguments(@NotNull JSExtractFunctionSettings.ParametersInfo parametersInfo) {
    String callArgs = "";
    boolean referencesArguments = false;
    for (JSVariable var: getOrderedParameters(parametersInfo)) {
      if (isArgumentsReference(var)) {
        referencesArguments = true;
        continue;
      }
      JSExtractFunctionSettings.ParameterInfo parameterInfo = parametersInfo.variableOptions.get(var);
      if (parameterInfo != null && !parameterInfo.used) continue;
      if (callArgs.length() > 0) callArgs += ",";
      callArgs += var.getName();
    }
    if (referencesArguments) {
      if (callArgs.length() > 0) callArgs+=",";
      callArgs += "arguments";
    }

    return callArgs;
  }

  @NotNull
  private static JSIntroducedExpressionReplacer buildExpressionReplacer(@NotNull final List<PsiElement> expressions,
                                                                        @NotNull TextRange possibleRange) {
    PsiElement expressionParent = ObjectUtils.assertNotNull(PsiTreeUtil.findCommonParent(expressions.get(0), expressions.get(expressions.size() - 1)));

    final TextRange expressionRange = expressionParent.getTextRange();

    final TextRange range = !possibleRange.equals(expressionRange) ? expressionRange.intersection(possibleRange) : null;
    Pair<JSExpression, TextRange> expressionDescriptor = Pair.create((JSExpression)expressionParent, range);
    JSIntroducedExpressionReplacer replacer = new JSIntroducedExpressionReplacer(expressionDescriptor);
    return replacer;
  }

  /**
   * A single element is replaced by the call in place; otherwise the call is inserted before the
   * anchor and each extracted element is deleted together with the whitespace just before it. The
   * inserted or replacing call is returned.
   */
  private static PsiElement replaceStatements(@NotNull final JSStatement callStatement,
                                              @NotNull final List<PsiElement> extractedElements,
                                              PsiElement anchor) {
    if (extractedElements.size() == 1) {
      return extractedElements.iterator().next().replace(callStatement);
    }
    anchor = anchor.getParent().addBefore(callStatement, anchor);
    for (PsiElement s : extractedElements) {
      // The validity check skips elements already removed as a side effect of an earlier deletion.
      if (s.isValid()) {
        PsiElement prev = s.getPrevSibling();
        if (prev instanceof PsiWhiteSpace) prev.delete();
        s.delete();
      }
    }
    return anchor;
  }

  /**
   * Destructuring is used only when the dialect supports it and every output variable is declared
   * inside the fragment with the same keyword as the first, e.g. `let a` and `let b`, but not `let
   * a` with `const b`.
   */
  private boolean canUseDestructuring(ContextInfo contextInfo, List<JSVariable> outputVars) {
    final DialectOptionHolder holder = contextInfo.holder;
    if (holder == null || !holder.hasFeature(JSLanguageFeature.DESTRUCTURING_ASSIGNMENT)) {
      return false;
    }
    String prefix = getVariableDeclarationPrefix(outputVars.get(0), contextInfo.holder);
    for (JSVariable var : outputVars) {
      String currentPrefix = getVariableDeclarationPrefix(var, contextInfo.holder);
      if (!hasVariableDeclarationInExtractedText(contextInfo, var) || !StringUtil.equals(prefix, currentPrefix)) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  private static JSVarStatement.VarKeyword getKeywordForVariable(@Nullable JSVariable variable, @Nullable DialectOptionHolder dialect) {
    final JSVarStatement.VarKeyword resolvedKeyword;
    if (variable == null) {
      resolvedKeyword = dialect != null && dialect.hasFeature(JSLanguageFeature.LET_DEFINITIONS)
                        ? JSVarStatement.VarKeyword.CONST : JSVarStatement.VarKeyword.VAR;
    }
    else {
      JSVarStatement currentStatementParent = PsiTreeUtil.getParentOfType(variable, JSVarStatement.class);
      JSVarStatement.VarKeyword keyword = currentStatementParent != null ? currentStatementParent.getVarKeyword() : null;
      resolvedKeyword = (JSVarStatement.VarKeyword)ObjectUtils.coalesce(keyword, JSVarStatement.VarKeyword.VAR);
    }
    return resolvedKeyword;
  }

  /**
   * A variable counts as declared in the fragment when its whole declaration lies inside the
   * selection, so the call site must declare it again.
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
   * Builds a prefix such as `const { a, b } = ` with the keyword taken from the first output
   * variable.
   */
  private String getOutputDestructuringDeclarationPrefix(@NotNull ContextInfo contextInfo, @NotNull List<JSVariable> outputVars) {
    String variables = StringUtil.join(outputVars, el -> el.getName(), ", ");
    return getVariableDeclarationPrefix(outputVars.get(0), contextInfo.holder) + "{ " + variables + " } = ";
  }

  @NotNull
  private String getOutputVariablesInitialization(@NotNull final ContextInfo contextInfo,
                                                  @NotNull final List<JSVariable> outputVars,
                                                  @NotNull final String semicolon) {
    final String join = "\n" + StringUtil.join(outputVars, el -> {
        String varName = el.getName();
        boolean hasVariableDeclarationInExtractedText = hasVariableDeclarationInExtractedText(contextInfo, el);
        String varPrefix = hasVariableDeclarationInExtractedText ? getVariableDeclarationPrefix(el, contextInfo.holder) : "";
        return varPrefix + varName + " = " + RET_PREFIX + "." + varName + semicolon;
      }, "\n");
    return join;
  }

  @NotNull
  private static String getReturnLiteralObjectText(@NotNull final ContextInfo contextInfo,
                                                   @NotNull final List<JSVariable> outputVars,
                                                   @NotNull final String semicolon) {
    final DialectOptionHolder holder = contextInfo.holder;
    final boolean isShorthandPropertyAllow = holder != null && holder.hasFeature(JSLanguageFeature.SHORTHAND_PROPERTY_NAMES);
    return "\nreturn {" + StringUtil.join(outputVars,
                                                          el -> {
    String varName = el.getName();
                                                                return isShorthandPropertyAllow ? varName : varName + ":" + varName;
                                                              }, ", ")
                                     + "}" + semicolon;
  }

  /**
   * Class scopes outside ActionScript get `ClassName.f(args)` for static methods and
   * `this.f(args)` otherwise. Other scopes use `f.call(this, args)` when the fragment uses `this`
   * outside nested functions and the function is not already reached via `this`, so the receiver
   * is preserved; otherwise the call is plain.
   */
  protected String createMethodCallStringAfterExtractMethod(final ContextInfo contextInfo,
                                                            final JSExtractFunctionSettings settings,
                                                            final String callArgs,
                                                            final String callPrefix,
                                                            final IntroductionScope scope) {
    final String methodName = settings.getMethodName();
    if (scope.isClassContext() && !contextInfo.ecmaL4) {
      final String scopePrefix = settings.makeStatic() ? ((JSClass)scope.getParent()).getName() : "this";
      return callPrefix + scopePrefix + "." + methodName + "(" + callArgs + ")";
    }

    PsiElement parent = scope.parent;
    // The condition reduces to: a function declaration, or a function expression that is neither
    // in an object literal nor in a scope for which a class reference is found.
    final boolean shouldProvideDirectThis =
      (!settings.makeFunctionExpression() || settings.makeFunctionExpression() &&
                                             ExtractedFunctionSignatureGenerator.findClassRefForScope(contextInfo.anchor, parent) == null
                                             && !isPropertyContext(parent));
    if (shouldProvideDirectThis && !contextInfo.isActionScript() && contextInfo.hasThisUsage) {
      return callPrefix + methodName + ".call(this" + (callArgs.isEmpty() ? "" : ", ") + callArgs  + ")";
    }

    return callPrefix + methodName + "(" + callArgs + ")";
  }

  @Nullable
  protected PsiElement createFunctionFromText(IntroductionScope introductionScope, String introducedFunctionText) {
    PsiElement parent = introductionScope.getParent();
    if (introductionScope.isClassContext() && !DialectDetector.isActionScript(parent)) {
      return JSChangeUtil.createClassMemberPsiFromTextWithContext(introducedFunctionText, parent, JSElement.class);
    }
    else if (isPropertyContext(parent)) {
      JSObjectLiteralExpression objectLiteralExpression =
        JSChangeUtil.createExpressionPsiWithContext("{" + introducedFunctionText + "}", parent, JSObjectLiteralExpression.class);
      return objectLiteralExpression != null ? objectLiteralExpression.getFirstProperty() : null;
    }
    else {
      ASTNode node = JSChangeUtil.createJSTreeFromTextWithContext(introducedFunctionText, parent);
      return node != null ? node.getPsi() : null;
    }
  }

  /**
   * The terminator follows the file's code style settings.
   */
  protected String getStatementTerminator(final ContextInfo contextInfo) {
    return JSCodeStyleSettings.getSemicolon(contextInfo.file);
  }

  /**
   * Overridable so that dialects can change how a value is returned.
   */
  protected String getReturnStatementPrefix() {
    return "return ";
  }

  @NotNull
  protected ExtractedFunctionSignatureGenerator getSignatureGenerator() {
    return new ExtractedFunctionSignatureGenerator();
  }

  /**
   * Returns the keyword followed by a space, e.g. "let ".
   */
  protected String getVariableDeclarationPrefix(@Nullable JSVariable variable, @Nullable DialectOptionHolder dialect) {
    final JSVarStatement.VarKeyword keyword = getKeywordForVariable(variable, dialect);
    return keyword.getText() + " ";
  }

  protected String addBodyToSignature(final String signature, final String body) {
    return signature + "{\n" + body + "\n}";
  }

  @Nullable
  private PsiElement findFunctionAnchor(PsiElement scope, PsiElement startElement) {
    boolean placeAtScopeStart = JSDeclarationsAtScopeStartInspection.isEnabledForElement(startElement);
    PsiElement anchor = JSUtils.findFunctionAnchor(scope, startElement, placeAtScopeStart);
    return needInsertAfter(scope, anchor) ? JSPsiImplUtils.getNextSiblingIgnoreWhitespace(anchor) : JSPsiImplUtils.findLeadingCommentOrSelf(anchor);
  }

  protected boolean needInsertAfter(@NotNull final PsiElement parent, @Nullable final PsiElement functionAnchor) {
    return parent instanceof JSClass ||
           (functionAnchor instanceof JSPackageStatement);
  }

  /**
   * True for the implicit arguments object, not for a declared parameter that happens to be named
   * `arguments`.
   */
  static boolean isArgumentsReference(JSVariable var) {
    return "arguments".equals(var.getName()) && !(var instanceof JSParameter);
  }

  private static String getExpressionElementPresentation(PsiElement element) {
    // The regex collapses runs of newlines, carriage returns, spaces and '|' characters into one
    // space, and the text is cut to 30 characters, e.g. "{\n  a: 1 }" becomes "starting with { a:
    // 1 }".
    if (element instanceof JSFunctionExpression) element = ((JSFunctionExpression)element).getBody()[0]; // do not show whole fun expr text
    String compactedText = element.getText().replaceAll("[\\n|\\r| ]+", " ");
    return "starting with " + compactedText.substring(0, Math.min(compactedText.length(), 30));
  }

  @Nullable
  protected IntroductionScope createPairWithPresentation(PsiElement parent) {
    if (parent == null) return null;
    String presentation = null;
    boolean forceMakeFunExpr = false;
    PsiElement element = parent;
    Class[] classes = ArrayUtil.append(getScopeTypes(), JSFunction.class);
    // Climbs out of nested blocks so a function body is labelled after its function and a block
    // after its enclosing scope.
    while(element instanceof JSBlockStatement) {
      element = PsiTreeUtil.getParentOfType(element, classes);
    }

    if (element instanceof JSObjectLiteralExpression) {
      PsiElement objectParent = element.getParent();
      PsiElement assignedTo = null;

      if (objectParent instanceof JSAssignmentExpression) {
        assignedTo = ((JSAssignmentExpression) objectParent).getLOperand();
      } else if (objectParent instanceof JSVariable) {
        assignedTo = ((JSVariable) objectParent).getNameIdentifier();
      }

      presentation = "object " + (assignedTo == null ?
                                  getExpressionElementPresentation(element) :
                                  "assigned to " + assignedTo.getText());
      forceMakeFunExpr = true;
    }
    else if (element instanceof JSClass) {
      final String className = ((JSClass)element).getName();
      presentation = "class " + (className == null? JSFormatUtil.getAnonymousName(element) : className);
    }
    else if (element instanceof JSFile) {
      presentation = "global";
    } else if (element instanceof XmlTagChild) {
      presentation = element instanceof JSEmbeddedContent ? "global" : "xml tag";
      if (element instanceof XmlTag) {
        presentation += " " + ((XmlTag)element).getName();
      }
    } else if (element instanceof JSFunction) {
      final String functionName = ((JSFunction)element).getQualifiedName();
      presentation = "function " + (functionName == null ? JSFormatUtil.getAnonymousName(element) : functionName);
    } else if (element instanceof TypeScriptModule) {
      presentation = "module " + ((TypeScriptModule)element).getName();
    }
    final IntroductionScope scope = new IntroductionScope();
    scope.parent = parent;
    scope.presentation = presentation;
    scope.forceMakeFunExpr = forceMakeFunExpr;
    return scope;
  }

  /**
   * Overridable list of scope kinds, used by findBase and createPairWithPresentation.
   */
  protected Class[] getScopeTypes() {
    return classTypes;
  }

  /**
   * Hook that lets a dialect accept a plain block as a scope; by default none is accepted.
   */
  protected boolean acceptBlockStatementAsScope(JSBlockStatement blockStatement) {
    return false;
  }

  @Nullable
  protected IntroductionScope findBase(PsiElement at, boolean findAll) {
    PsiElement decorator = PsiTreeUtil.getParentOfType(at, ES6Decorator.class);
    if (decorator != null) {
      IntroductionScope base = findBase(decorator, findAll);
      // For code inside a decorator, class scopes are skipped and the search continues outward.
      while (base != null && base.getParent() instanceof JSClass) {
        base = findBase(base.getParent(), findAll);
      }
      return base;
    }

    if (at.getContainingFile() instanceof XmlFile) {
      PsiElement xmlAttribute = PsiTreeUtil.getParentOfType(at, XmlAttributeValue.class);
      if (xmlAttribute != null) {
        PsiElement scriptTagAnchor = JSUtils.findScriptTagContent((XmlFile)at.getContainingFile());
        if (scriptTagAnchor != null) return createPairWithPresentation(scriptTagAnchor);
      }
    }

    PsiElement parent = PsiTreeUtil.getParentOfType(at, getScopeTypes());
    // Embedded expressions are not scopes themselves; the search restarts from their parent
    // element.
    if (parent instanceof JSEmbeddedContent && parent.getNode().getElementType() == JSElementTypes.EMBEDDED_EXPRESSION) {
      return findBase(parent.getParent(), findAll);
    }

    boolean stopOnNextParent = false;
    while (parent instanceof JSBlockStatement) {
      if (acceptBlockStatementAsScope((JSBlockStatement)parent)) {
        return createPairWithPresentation(parent);
      }

      if (stopOnNextParent) {
        return createPairWithPresentation(parent);
      }

      PsiElement grandParent = parent.getParent();
      if (grandParent instanceof JSFunction) {
        if (findAll) return createPairWithPresentation(parent);

        // With a class reference, the search moves to the function and stops at the next enclosing
        // block, if that is a block.
        PsiElement ref = ExtractedFunctionSignatureGenerator.findClassRef(parent);
        if (ref != null) {
          stopOnNextParent = true;
          parent = grandParent;
        }
        else if (grandParent instanceof JSFunctionExpression && !ActionScriptResolveUtil.isAnonymousEventHandler((JSFunctionExpression)grandParent)) {
          PsiElement grandParent2 = grandParent.getParent();
          // A body is accepted when its function expression is immediately called, as in
          // `(function(){...})()`, parentheses included; anonymous event handlers are excluded.
          if (grandParent2 instanceof JSParenthesizedExpression) grandParent2 = grandParent2.getParent();
          if (grandParent2 instanceof JSCallExpression) {
            return createPairWithPresentation(parent);
          }
        }
      }
      parent = PsiTreeUtil.getParentOfType(parent, getScopeTypes());
    }

    if (parent instanceof JSFile && parent.getContext() != null) {
      PsiElement classFromContext = JSResolveUtil.getClassReferenceForXmlFromContext(parent);
      if (classFromContext != null) parent = classFromContext;
    }
    // Returns null when the element itself is an XML-backed class.
    if (at instanceof XmlBackedJSClass) return null;
    return createPairWithPresentation(parent);
  }

  /**
   * Collects scopes from innermost outward by searching again from each scope's parent until a
   * file or XML tag child scope is found, which is added last. Example: selection in function g
   * inside function f gives [body of g, body of f, file].
   */
  public List<IntroductionScope> findBases(PsiElement at) {
    final List<IntroductionScope> scopes = new ArrayList<>();

    IntroductionScope currentScope = findBase(at, true);
    while (currentScope != null && !(currentScope.parent instanceof JSFile) &&
           !(currentScope.parent instanceof XmlTagChild)) {
      scopes.add(currentScope);
      currentScope = findBase(currentScope.parent, true);
    }

    if (currentScope != null) scopes.add(currentScope);
    return scopes;
  }


  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    throw new UnsupportedOperationException();
  }

  @NotNull
  public static JSExtractFunctionSettings.ParametersInfo getNotNullParametersInfo(JSExtractFunctionSettings settings) {
    JSExtractFunctionSettings.ParametersInfo parametersInfo = settings.getParametersInfo();
    return parametersInfo != null ? parametersInfo : createDefaultParametersInfo(settings.getIntroductionScope());
  }

  @NotNull
  public static List<JSVariable> getOrderedParameters(@NotNull final JSExtractFunctionSettings.ParametersInfo parametersInfo) {
    List<JSVariable> parameters = new ArrayList<>(parametersInfo.variables);
    if (parametersInfo.variables.size() != parametersInfo.variableOptions.size()) return parameters;
    Collections.sort(parameters, Comparator.comparingInt(o -> parametersInfo.variableOptions.get(o).index));
    return parameters;
  }

  /**
   * Gives the type in code form, or null for a missing expression or an unknown type.
   */
  private static String getExpressionTypeText(@Nullable JSExpression expression) {
    if (expression == null) {
      return null;
    }
    final JSType type = JSResolveUtil.getExpressionJSType(expression);
    return type == null ? null : type.getTypeText(JSType.TypeTextFormat.CODE);
  }

  @NotNull
  private static List<JSExpression> getExtractedExpressions(@Nullable PsiElement nonEmptyAt, @NotNull TextRange extractionRange) {
    PsiElement parent = PsiTreeUtil.getParentOfType(nonEmptyAt, JSExpression.class, false);
    JSExpression expression = null;
    for (; parent != null && extractionRange.contains(parent.getTextRange()); parent = PsiTreeUtil.getParentOfType(parent, JSExpression.class)) {
      expression = (JSExpression)parent;
    }

    if (expression == null) {
      return ContainerUtil.emptyList();
    }

    ArrayList<JSExpression> extractedElements = ContainerUtil.newArrayList();
    extractedElements.add(expression);

    if (parent instanceof JSBinaryExpression) {
      PsiElement nextLeaf = PsiTreeUtil.nextLeaf(expression, true);
      while (nextLeaf != null && extractionRange.contains(nextLeaf.getTextRange())) {
        JSExpression nextExpr = PsiTreeUtil.getParentOfType(nextLeaf, JSExpression.class);
        expression = null;
        for (; nextExpr != null && extractionRange.contains(nextExpr.getTextRange());
             nextExpr = PsiTreeUtil.getParentOfType(nextExpr, JSExpression.class)) {
          expression = nextExpr;
        }
        if (expression != null) {
          extractedElements.add(expression);
        }
        // Jumps past the collected operand, or to the next leaf when an operator or whitespace
        // produced none.
        nextLeaf = PsiTreeUtil.nextLeaf(expression != null ? expression : nextLeaf, true);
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
    final PsiElement newLeft = takeLeavesOrSelf(left, psiElement -> {
      return psiElement instanceof PsiWhiteSpace || psiElement instanceof PsiComment;
    }, false);

    final PsiElement newRight = takeLeavesOrSelf(right, psiElement -> {
      return psiElement instanceof PsiWhiteSpace || psiElement instanceof PsiComment ||
             psiElement.getNode() != null && psiElement.getNode().getElementType() == JSTokenTypes.SEMICOLON;
    }, true);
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

  @Nullable
  private static JSReferenceExpression findReferenceByName(String name, JSElement element) {
    final Ref<JSReferenceExpression> result = new Ref<>();
    PsiTreeUtil.processElements(element, t -> {
      if (t instanceof JSReferenceExpression && StringUtil.equals(((JSReferenceExpression)t).getReferenceName(), name)) {
        result.set((JSReferenceExpression)t);
        return false;
      }
      return true;
    });

    return result.get();
  }


  @Nullable
  private static JSNamedElement findExtractedNamedElement(@Nullable PsiElement created) {
    if (created instanceof JSNamedElement) {
      return (JSNamedElement)created;
    }
    else if (created instanceof JSVarStatement) {
      return ((JSVarStatement)created).getVariables()[0];
    }
    else if (created instanceof JSExpressionStatement) {
      final JSExpression expression = ((JSExpressionStatement)created).getExpression();
      if (expression instanceof JSAssignmentExpression) {
        return ((JSAssignmentExpression)expression).getDefinitionExpression();
      }
      return ObjectUtils.tryCast(expression, JSNamedElement.class);
    }
    return null;
  }

  /**
   * Application-level persisted flag for declaring the function as an expression; false when it
   * was never stored.
   */
  public static boolean getDeclareAsFunctionExpression() {
    return PropertiesComponent.getInstance().getBoolean(DECLARE_AS_FUNCTION_EXPRESSION_PROPERTY_KEY);
  }

  public static void setDeclareAsFunctionExpression(boolean value) {
    PropertiesComponent.getInstance().setValue(DECLARE_AS_FUNCTION_EXPRESSION_PROPERTY_KEY, value);
  }

  /**
   * Candidate destination for the function: parent is where it is added, usedVars become
   * parameters, outputVars are values returned to the caller, and returnType is computed by
   * ContextInfo. Linked sets keep first-seen order for parameters and returned values.
   */
  public static class IntroductionScope {
    PsiElement parent;
    String presentation;
    /**
     * Set for object literals, whose members can only be function expressions.
     */
    boolean forceMakeFunExpr;
    Set<JSVariable> usedVars = new LinkedHashSet<>();
    Set<JSVariable> outputVars = new LinkedHashSet<>();
    /**
     * "void" when nothing is returned, "*" for a single output variable of unknown type, "Object"
     * for several, otherwise the type of the returned value.
     */
    String returnType;

    public IntroductionScope() {
    }

    public IntroductionScope(PsiElement parent, String presentation) {
      this.parent = parent;
      this.presentation = presentation;
    }

    @Override
    public String toString() {
      return presentation;
    }

    public boolean isClassContext() {
      return this.parent instanceof JSClass;
    }

    public boolean isGlobal() {
      // Both a file and embedded content count as global, which getDefaultSuggestedScope and
      // findBases rely on.
      return this.parent instanceof JSFile || this.parent instanceof JSEmbeddedContent;
    }

    public PsiElement getParent() {
      return parent;
    }
  }

  /**
   * All selection analysis happens in the constructor; it is an inner class because it calls the
   * handler's overridable offset, statement and scope methods. Later checks overwrite earlier
   * problem messages, so only the last one is reported.
   */
  public class ContextInfo implements JSSignatureContext {
    /**
     * Either whole statements, possibly starting with whitespace or a comment, or the extracted
     * expressions, in document order.
     */
    final List<PsiElement> extractedElements = new ArrayList<>();
    @NotNull public final TextRange possibleRange;
    /**
     * Range markers of continue statements that doRefactoring turns into `return`.
     */
    private final List<RangeMarker> continueStatementsToReplaceWithReturn = new ArrayList<>();
    /**
     * Every unqualified reference to a local variable in the fragment, in visit order, used for
     * renaming to parameter names.
     */
    private final Map<RangeMarker, JSVariable> parameterReferences = new LinkedHashMap<>();
    public final List<IntroductionScope> introductionScopes;
    @NotNull public final Project project;
    @NotNull final PsiFile file;
    public final boolean ecmaL4;
    @NotNull public final Editor editor;
    boolean isExpression;
    /**
     * First statement of the selection, or the element after leading whitespace; the new function
     * is placed relative to it and the call is parsed in its context.
     */
    public PsiElement anchor;
    boolean hasReturnInside;
    boolean hasThisUsage;
    public boolean hasAwaitExpressions;
    private String myProblem;
    /**
     * Dialect of the start statement, or of the end statement when there is no start statement;
     * null if neither exists.
     */
    @Nullable public final DialectOptionHolder holder;

    public ContextInfo(@NotNull Editor editor, @NotNull PsiFile file) {
      this.editor = editor;
      final Document document = editor.getDocument();
      int start = getExtractFragmentStartOffset(editor);
      int end = getExtractFragmentEndOffset(editor);
      possibleRange = new TextRange(start, end);
      this.file = file;
      project = file.getProject();
      // A selection starting in whitespace or a comment is analysed from the next code leaf.
      final PsiElement at = this.file.findElementAt(start);
      PsiElement nonEmptyAt = at instanceof PsiWhiteSpace || at instanceof PsiComment
                              ? JSPsiImplUtils.findNextCodeLeaf(at)
                              : at;

      PsiElement elementToSearchScope = nonEmptyAt;

      // When the start is whitespace, the statement stays on it so it is included in the extracted
      // elements, while the anchor moves to the following sibling.
      PsiElement statement = anchor = findStatement(at, start, end);
      if (anchor instanceof PsiWhiteSpace) {
        anchor = statement.getNextSibling();
      }

      // Uses end - 1 because the end offset belongs to the element after the selection.
      final PsiElement endStatement = findStatement(this.file.findElementAt(end - 1), start, end);
      holder = DialectDetector.dialectOfElement(ObjectUtils.coalesce(statement, endStatement));
      ecmaL4 = holder != null && holder.isECMA4;

      isExpression = false;
      // Expression mode is tried only when both ends fall in the same statement and the statement
      // is not wholly selected, e.g. `a + b` inside `x = a + b;`; it is accepted only if the
      // expressions, widened by whitespace, comments and semicolons, cover the whole selection.
      if (statement == endStatement && statement != null && !possibleRange.contains(statement.getTextRange())) {
        // Check for the expression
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

      // Scopes are computed before the visitor runs because variables are recorded per scope while
      // visiting.
      introductionScopes = findBases(elementToSearchScope);

      final Ref<String> returnType = new Ref<>();
      JSRecursiveElementVisitor elementVisitor = new JSRecursiveElementVisitor() {
        // Each variable is analysed once, however often it is referenced.
        final Set<JSVariable> processed = new THashSet<>();
        // Innermost function declared inside the fragment; null at the fragment's own level, where
        // return and this affect the call.
        JSFunction currentFunction;

        @Override
        public void visitJSReferenceExpression(JSReferenceExpression node) {
          // Only unqualified references are considered, excluding self references, that resolve to
          // a variable in the same original file.
          if (node.getQualifier() == null && !JSResolveUtil.isSelfReference(node)) {
            final PsiElement element = node.resolve();
            if (element instanceof JSVariable &&
                element.getContainingFile().getOriginalFile().equals(node.getContainingFile().getOriginalFile())) {
              final JSVariable var = (JSVariable)element;

              handleVariable(var, true);
              parameterReferences.put(document.createRangeMarker(node.getTextRange()), var);
            }
          }
          super.visitJSReferenceExpression(node);
        }

        @Override
        public void visitJSBreakStatement(JSBreakStatement node) {
          // A break whose target is unknown or lies outside the selection cannot move into a new
          // function.
          final JSStatement statementToBreak = node.getStatementToBreak();
          if (statementToBreak == null || !possibleRange.contains(statementToBreak.getTextRange())) {
            myProblem = JSBundle.message("javascript.refactoring.extract.function.code.contain.break.statement");
          }
          super.visitJSBreakStatement(node);
        }

        @Override
        public void visitJSContinueStatement(JSContinueStatement node) {
          final JSStatement statementToContinue = node.getStatementToContinue();
          boolean continueFromCompletelyExtractedLoopBody = false;
          // A continue targeting an outer loop is still allowed when the selection covers the
          // loop's whole body between the braces, e.g. `if (x) continue; y();` becomes `if (x)
          // return; y();`.
          if (statementToContinue instanceof JSLoopStatement && !possibleRange.contains(statementToContinue.getTextRange())) {
            JSStatement body = ((JSLoopStatement)statementToContinue).getBody();
            PsiElement firstChild = body;
            PsiElement lastChild = body;

            if (body instanceof JSBlockStatement) {
              firstChild = body.getFirstChild();
              lastChild = body.getLastChild();

              // Skips the brace and adjacent whitespace so that a selection of just the body
              // contents matches.
              if (firstChild.getNode().getElementType() == JSTokenTypes.LBRACE) {
                firstChild = firstChild.getNextSibling();
                if (firstChild instanceof PsiWhiteSpace) firstChild = firstChild.getNextSibling();
              }
              if (lastChild.getNode().getElementType() == JSTokenTypes.RBRACE) {
                lastChild = lastChild.getPrevSibling();
                if (lastChild instanceof PsiWhiteSpace) lastChild = lastChild.getPrevSibling();
              }
            }

            if (firstChild != null && lastChild != null &&
                possibleRange.contains(new TextRange(firstChild.getTextOffset(), lastChild.getTextRange().getEndOffset()))) {
              continueFromCompletelyExtractedLoopBody = true;
              continueStatementsToReplaceWithReturn.add(document.createRangeMarker(node.getTextRange()));
            }
          }
          // Precedence: the target is unknown, or it is not converted and its loop lies outside
          // the selection.
          if (statementToContinue == null || !continueFromCompletelyExtractedLoopBody && !possibleRange.contains(statementToContinue.getTextRange())) {
            myProblem = JSBundle.message("javascript.refactoring.extract.function.code.contain.continue.statement");
          }
          super.visitJSContinueStatement(node);
        }

        @Override
        public void visitJSVariable(JSVariable node) {
          // Declarations are analysed as possible outputs but not as parameters, because
          // referencedInFragment is false.
          super.visitJSVariable(node);
          handleVariable(node, false);
        }

        @Override
        public void visitJSReturnStatement(@NotNull JSReturnStatement node) {
          super.visitJSReturnStatement(node);
          // A top-level return must be the extracted statement itself; a return nested in an if is
          // a conditional return even if it is last. The returned expression's type becomes the
          // fallback return type.
          if (currentFunction == null) {
            if (!isExpression && !(extractedElements.get(extractedElements.size() - 1) == node)) {
              myProblem = JSBundle.message("javascript.refactoring.extract.function.code.contain.conditional.return");
            }
            returnType.set(getExpressionTypeText(node.getExpression()));
            hasReturnInside = true;
          }
        }

        @Override
        public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
          // The enclosing function is restored afterwards, so returns and this inside nested
          // functions are ignored.
          final JSFunction prevCurrentFunction = currentFunction;
          currentFunction = node;
          super.visitJSFunctionExpression(node);
          currentFunction = prevCurrentFunction;
        }

        @Override
        public void visitJSPrefixExpression(JSPrefixExpression node) {
          // There is no currentFunction check, so an await anywhere in the visited code makes the
          // call awaited.
          if (node.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) {
            hasAwaitExpressions = true;
          }
          super.visitJSPrefixExpression(node);
        }

        @Override
        public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
          final JSFunction prevCurrentFunction = currentFunction;
          currentFunction = node;
          super.visitJSFunctionDeclaration(node);
          currentFunction = prevCurrentFunction;
        }

        @Override
        public void visitJSThrowStatement(JSThrowStatement node) {
          super.visitJSThrowStatement(node);
        }

        @Override
        public void visitJSThisExpression(JSThisExpression node) {
          // Only `this` at the fragment's own level requires passing the receiver with call(this).
          if (currentFunction == null) {
            hasThisUsage = true;
          }
          super.visitJSThisExpression(node);
        }

        // Class members are ignored. A variable becomes an output in a scope when it is read
        // outside the selection and written inside it; a referenced variable becomes a parameter
        // in each scope from which its declaration scope is not reachable. Example: selecting `let
        // s = 0;` followed by `print(s)` outside makes s an output in every scope.
        private void handleVariable(final JSVariable var, boolean referencedInFragment) {
          if (!processed.contains(var)) {
            if (JSResolveUtil.findParent(var) instanceof JSClass) {
              processed.add(var);
              return;
            }
            boolean hasReadsOutOfBlock = false;
            Set<IntroductionScope> hasWritesInBlock = new THashSet<>();
            // A declaration with an initializer counts as a write in every scope.
            if (!referencedInFragment && var.getInitializer() != null) {
              hasWritesInBlock.addAll(introductionScopes);
            }

            PsiElement varBase = var.getDeclarationScope();
            Set<IntroductionScope> varIsReachableFrom = new THashSet<>();
            // A variable reachable from the new function's location needs neither passing in nor
            // returning for that scope.
            for (IntroductionScope scope : introductionScopes) {
              if (reachableFromExtractScope(varBase, scope) )
                varIsReachableFrom.add(scope);
            }

            for(PsiReference ref: ReferencesSearch.search(var, JSRefactoringUtil.getElementSearchScope(var)).findAll()) {
              final TextRange textRange = ref.getElement().getTextRange();

              final ReadWriteAccessDetector.Access access = JSReadWriteAccessDetector.ourInstance.getExpressionAccess(ref.getElement());
              // A read counts as outside when it is not within the selection, or when it is inside
              // a loop that is not fully selected, because a later iteration may read the value
              // again.
              if ((access != ReadWriteAccessDetector.Access.Write || JSResolveUtil.isSelfReference(ref.getElement())) && (!possibleRange.contains(textRange) || isInsideLoop(ref.getElement(), varBase))) {
                hasReadsOutOfBlock = true;
              }
              if (access != ReadWriteAccessDetector.Access.Read && possibleRange.contains(textRange)) {
                for (IntroductionScope scope : introductionScopes) {
                  if (!varIsReachableFrom.contains(scope)) {
                    hasWritesInBlock.add(scope);
                  }
                }
              }
            }
            if (hasReadsOutOfBlock) {
              for(IntroductionScope scope: hasWritesInBlock) scope.outputVars.add(var);
            }
            if (referencedInFragment) {
              for (IntroductionScope scope : introductionScopes) {
                if (!varIsReachableFrom.contains(scope)) scope.usedVars.add(var);
              }
            }
            processed.add(var);
          }
        }

        private boolean isInsideLoop(final PsiElement element, PsiElement varBase) {
          // Climbs loops up to the nearest ancestor of the same class as the declaration scope;
          // any loop not wholly inside the selection counts.
          PsiElement parent = PsiTreeUtil.getParentOfType(element, JSLoopStatement.class, varBase.getClass());

          while (parent instanceof JSLoopStatement) {
            if (!ContextInfo.this.possibleRange.contains(parent.getTextRange())) return true;
            parent = PsiTreeUtil.getParentOfType(parent, JSLoopStatement.class, varBase.getClass());
          }

          return false;
        }
      };
      // Expressions are visited here; statements are visited while they are collected below.
      if (isExpression) {
        for (PsiElement element: extractedElements) {
          element.accept(elementVisitor);
        }
      }
      // Collects sibling statements from the start to endStatement, skipping whitespace. A
      // statement outside the selection ends the walk: a partly overlapping non-whitespace
      // statement clears the list unless it contains the selection, as in expression mode, while
      // intersecting whitespace is kept.
      while(statement != null) {
        final TextRange textRange = statement.getTextRange();
        if (!possibleRange.contains(textRange)) {
          boolean intersects = textRange.intersectsStrict(possibleRange);
          boolean nonws = !(statement instanceof PsiWhiteSpace);
          if (nonws || !intersects) {
            if (nonws && intersects) {
              if (!textRange.contains(possibleRange)) {
                extractedElements.clear();
              }
            }
            break;
          }
        }
        extractedElements.add(statement);
        statement.accept(elementVisitor);

        if (statement == endStatement) {
          break;
        }
        PsiElement n = statement.getNextSibling();
        statement = null;
        while (n != null) {
          if (!(n instanceof PsiWhiteSpace)) {
            statement = n;
            break;
          } else if (n == endStatement) break;
          n = n.getNextSibling();
        }
        if (n == null) {
          break;
        }

        // Meeting a function, import, package or function body empties the list, which is later
        // reported as a bad selection.
        if (notAllowedStatement(n)) {
          extractedElements.clear();
          break;
        }
      }

      if (isExpression) {
        final JSExpression expression = (JSExpression)extractedElements.get(0);
        // A selected `foo()` forming the whole `foo();` statement returns void; other expressions
        // return their type.
        returnType.set(expression.getParent() instanceof JSExpressionStatement ? VOID_TYPE_NAME : getExpressionTypeText(expression));
      }
      else {
        for (IntroductionScope scope : introductionScopes) {
          final int outputVarsSize = scope.outputVars.size();
          String scopeReturnType = returnType.get();
          // One output variable returns its own type or "*", several return "Object"; with none,
          // the top-level return's type applies.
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

      for (IntroductionScope scope : introductionScopes) {
        // Any scope still without a type returns void.
        if (scope.returnType == null) scope.returnType = returnType.get() == null ? VOID_TYPE_NAME : returnType.get();
      }

      // Nothing extracted, no anchor, or only whitespace.
      if (extractedElements.size() == 0 || anchor == null || ContainerUtil.and(extractedElements, element -> element instanceof PsiWhiteSpace)) {
        myProblem = JSBundle.message("javascript.refactoring.extract.function.bad.selection");
      }

      // Continues rewritten as `return;` are only valid if no scope has to return a value.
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

    private boolean reachableFromExtractScope(PsiElement varScope, IntroductionScope scope) {
      final PsiElement parent = scope.getParent();
      // True when the scope's parent or its parent is the variable's declaration scope, or the
      // declaration scope is an ancestor of the scope's parent.
      return (parent == varScope || parent.getParent() == varScope) || PsiTreeUtil.findCommonParent(parent, varScope) == varScope;
    }

    public String getProblem() {
      return this.myProblem;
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
   * Lists the scopes with the default preselected; each selection change scrolls to the insertion
   * point and shows the signature preview as a hint. Choosing an entry calls back, and closing
   * scrolls back to the caret and hides the last hint.
   */
  public static class ScopeSelectionPopup implements JSScopeSelectionUI {
    private final Editor editor;
    private LightweightHint myLastHint;

    public ScopeSelectionPopup(Editor editor) {
      this.editor = editor;
    }

    @Override
    public void show(@NotNull IntroductionScope defaultSuggestedScope,
                     @NotNull final List<ScopePresentation> scopeList,
                     @NotNull final Pass<IntroductionScope> callback) {
      final LogicalPosition initialPos = editor.offsetToLogicalPosition(editor.getCaretModel().getOffset());

      // List indexes match scopeList because the list is built from it in the same order.
      final JBList<IntroductionScope> list = new JBList<>(ContainerUtil.map(scopeList, presentation -> presentation.getScope()));

      list.setSelectedValue(defaultSuggestedScope, true);
      list.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          int index = list.getSelectedIndex();
          // An index of -1 means nothing is selected.
          if (index < 0) return;
          final ScopePresentation presentation = scopeList.get(index);
          int hintPosition = presentation.getHintPosition();
          LogicalPosition position = editor.offsetToLogicalPosition(hintPosition);
          editor.getScrollingModel().scrollTo(position, ScrollType.MAKE_VISIBLE);
          // The hint waits until scrolling finishes so that its position is computed against the
          // final view.
          editor.getScrollingModel().runActionOnScrollingFinished(() -> {
            JComponent label = HintUtil.createInformationLabel(presentation.getSignature());
            final LightweightHint hint = myLastHint = new LightweightHint(label);
            HintManagerImpl hintManager = HintManagerImpl.getInstanceImpl();
            Point p = HintManagerImpl.getHintPosition(hint, editor, position, (short)3);
            hintManager
              .showEditorHint(hint, editor, p, 48, 0, false,
                              HintManagerImpl.createHintHint(editor, p, hint, (short)3).setContentActive(false).setAwtTooltip(true).setShowImmediately(true));
          });
        }
      });
      list.setCellRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
          Component rendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          final IntroductionScope scope = (IntroductionScope)value;
          PsiElement expr = scope.parent;
          // The label is set only while the scope element is still valid.
          if (expr.isValid()) {
            setText(scope.presentation);
          }

          return rendererComponent;
        }
      });
      JBPopupFactory
        .getInstance().createListPopupBuilder(list).setTitle("Choose Destination Scope").setMovable(false).setResizable(false)
        .setRequestFocus(true).setItemChoosenCallback(() -> {
          callback.pass(list.getSelectedValue());
        }).addListener(new JBPopupAdapter() {
          @Override
          public void onClosed(LightweightWindowEvent event) {
            // Restores the view around the original caret position.
            editor.getScrollingModel().scrollTo(initialPos, ScrollType.CENTER);
            if (myLastHint != null) myLastHint.hide();
          }
        }).createPopup().showInBestPositionFor(editor);
    }
  }

  /**
   * Gives access to the new declaration and the call's reference through smart pointers; the
   * getters return null when an element no longer exists.
   */
  public static class Result {
    @NotNull
    private final SmartPsiElementPointer<JSNamedElement> declaration;
    @NotNull
    private final SmartPsiElementPointer<JSReferenceExpression> reference;

    public Result(@NotNull SmartPsiElementPointer<JSNamedElement> declaration, @NotNull SmartPsiElementPointer<JSReferenceExpression> reference) {
      this.declaration = declaration;
      this.reference = reference;
    }

    @Nullable
    public JSNamedElement getDeclaration() {
      return declaration.getElement();
    }

    @Nullable
    public JSReferenceExpression getReference() {
      return reference.getElement();
    }
  }
}
