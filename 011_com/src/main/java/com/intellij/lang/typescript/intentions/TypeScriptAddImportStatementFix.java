/*
 * Offers to add an import statement for a single unresolved name, and optionally for every such
 * name around it. The constructor asks a JSImportAction for raw candidates once, and stores
 * whether there are several and what text the hint should show. Availability, the editor question
 * hint and the hint message all read that stored state. Each invocation builds a fresh
 * JSImportAction from the current start element. The inner ImportAllQuickFix walks the export
 * scope and imports every unresolved name that has exactly one candidate, then falls back to the
 * single-name fix for the outer name.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.daemon.impl.DaemonTooltipWithActionRendererKt;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.frameworks.jsx.references.JSXResolveUtil;
import com.intellij.lang.javascript.inspections.TypeScriptFixesReferenceErrorUpdater;
import com.intellij.lang.javascript.modules.imports.ES6ImportExecutorFactory;
import com.intellij.lang.javascript.modules.imports.JSAddImportExecutor;
import com.intellij.lang.javascript.modules.imports.JSImportAction;
import com.intellij.lang.javascript.modules.imports.JSImportCandidate;
import com.intellij.lang.javascript.modules.imports.JSImportCandidateWithExecutor;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.ui.LightweightHint;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAddImportStatementFix extends LocalQuickFixOnPsiElement implements HintAction, HighPriorityAction {
  /**
   * The name to import, passed to every JSImportAction this fix creates; the import-all pass
   * compares it with the names it imported itself.
   */
  @NotNull private final String myName;
  /**
   * Whether the import hint may still be shown; cleared once the fix is invoked.
   */
  protected volatile boolean myNeedHint;
  /**
   * Set once in the constructor from the raw candidate count, so it does not follow later changes
   * in the file. It picks the multiple-variant hint wording and keeps buildElementText from
   * replacing the name with a full import statement.
   */
  private final boolean mySeveralVariants;

  /**
   * Null when no candidate existed at construction; isAvailable, showHint and getHintMessage all
   * give up in that case.
   */
  @Nullable private final String myElementText;

  public TypeScriptAddImportStatementFix(@NotNull final String name, @NotNull final PsiElement element, boolean needHint) {
    super(element);
    myName = name;
    myNeedHint = needHint;
    // The lookup runs with no editor and after super(element), because createAction needs
    // getStartElement to return the element passed in.
    List<? extends JSImportCandidate> candidates = getCandidates(null);
    mySeveralVariants = candidates.size() > 1;
    myElementText = buildElementText(element, candidates, mySeveralVariants);
  }

  public TypeScriptAddImportStatementFix(@NotNull String name, @NotNull PsiElement element) {
    this(name, element, true);
  }


  @Override
  @Nls
  @NotNull
  public String getText() {
    return getFamilyName();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getActionName();
  }

  private void disableHint() {
    myNeedHint = false;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, final PsiFile file) {
    final PsiElement element = getStartElement();
    // Because myElementText comes from the construction-time lookup, a fix built when nothing was
    // importable stays unavailable even if candidates appear later.
    return myElementText != null && element != null && JSImportAction.isValidImportPlace(element);
  }

  @NotNull
  private String getImportedName() {
    return myName;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    // The hint is switched off before the import runs, so showHint will not offer the same import
    // again after the user has chosen it.
    disableHint();
    final JSImportAction action = createAction(editor);
    if (action == null) return;
    action.execute();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // This path has no editor, so it imports only when there is exactly one raw candidate; with
    // zero or several candidates it does nothing beyond turning the hint off.
    disableHint();
    JSImportAction action = createAction(null);
    if (action == null) return;
    Collection<? extends JSImportCandidate> list = action.getRawCandidates();
    if (list.size() == 1) {
      action.execute();
    }
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false means the platform does not open a write action before calling invoke.
    return false;
  }

  public ImportAllQuickFix createImportAllFix() {
    return new ImportAllQuickFix();
  }

  /**
   * A non-static inner class, so it shares the outer fix's start element, myName and single-name
   * invoke.
   */
  public class ImportAllQuickFix implements LocalQuickFix, IntentionAction {
    private ImportAllQuickFix() {}

    @Override
    @IntentionName
    @NotNull
    public String getText() {
      return getFamilyName();
    }

    @Override
    @IntentionFamilyName
    @NotNull
    public String getFamilyName() {
      return getImportAllActionName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Candidates are looked up again here with the editor, rather than reusing the count stored
      // at construction.
      return getCandidates(editor).size() >= 1;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement startElement = getStartElement();
      if (startElement == null || !startElement.isValid()) {
        return;
      }
      // The scan covers the export scope that contains the start element; without one, nothing is
      // imported, not even myName.
      JSElement exportScope = ES6PsiUtil.getExportScope(startElement);
      if (exportScope == null) {
        return;
      }

      // putIfAbsent keeps the first element found for each name, so a name used many times is
      // imported once. HashMap iteration fixes no order for the imports.
      Map<String, PsiElement> nameToElement = new HashMap<>();
      exportScope.accept(new JSRecursiveWalkingElementVisitor() {
        @Override
        public void visitJSReferenceExpression(JSReferenceExpression node) {
          if (isAcceptableUnresolvedReference(node)) {
            nameToElement.putIfAbsent(node.getReferenceName(), node);
          }
          super.visitJSReferenceExpression(node);
        }

        @Override
        public void visitJSLiteralExpression(JSLiteralExpression node) {
          if (isAcceptableUnresolvedJSXLiteral(node)) {
            // For JSX tags, the tag-name token is the element handed to JSImportAction; tags
            // without that token are skipped.
            ASTNode nameNode = node.getNode().findChildByType(JSTokenTypes.XML_TAG_NAME);
            PsiElement psiName = nameNode == null ? null : nameNode.getPsi();
            if (psiName != null) {
              nameToElement.putIfAbsent(node.getName(), psiName);
            }
          }
          super.visitJSLiteralExpression(node);
        }
      });
      Set<String> imported = new HashSet<>();
      nameToElement.forEach((name, el) -> {
        JSImportAction action = new JSImportAction(editor, el, name);
        List<JSImportCandidateWithExecutor> candidates = action.getFilteredCandidates();
        // Only names with exactly one filtered candidate are imported automatically. For example,
        // if Bar has one candidate and Foo has two, only Bar is imported here and Foo is left
        // alone.
        if (candidates.size() == 1) {
          imported.add(name);
          action.executeFor(Objects.requireNonNull(ContainerUtil.getFirstItem(candidates)), null);
        }
      });
      // When myName was not found in the scan, or had zero or several candidates, the outer invoke
      // handles it on its own.
      if (!imported.contains(myName)) {
        //the fixed name wasn't imported by the scan above, so import it on its own
        TypeScriptAddImportStatementFix.this.invoke(project, editor, file);
      }
    }

    private boolean isAcceptableUnresolvedJSXLiteral(@NotNull JSLiteralExpression node) {
      // Only capitalized tags whose references are not all resolved or empty qualify; for example
      // <Button/> can qualify, while <div/> never does.
      return node instanceof JSXXmlLiteralExpressionImpl &&
             StringUtil.isCapitalized(node.getName()) &&
             !JSXResolveUtil.areReferencesResolvedOrEmpty((JSXmlLiteralExpression)node);
    }

    /**
     * Qualified references such as a.Foo never qualify. A reference qualifies when it has no
     * resolve results, or exactly one result that is not valid and whose problem key
     * TypeScriptFixesReferenceErrorUpdater accepts. Two or more results always give false.
     */
    private boolean isAcceptableUnresolvedReference(@NotNull JSReferenceExpression node) {
      if (node.getQualifier() != null) {
        return false;
      }
      ResolveResult[] resolveResults = node.multiResolve(false);
      if (resolveResults.length == 0) {
        return true;
      }
      if (resolveResults.length == 1 && !ContainerUtil.exists(resolveResults, rs -> rs.isValidResult())) {
        // A single result that is not a JSResolveResult carries no problem key to check, so the
        // reference is rejected.
        JSResolveResult result = ObjectUtils.tryCast(ArrayUtil.getFirstElement(resolveResults), JSResolveResult.class);
        if (result == null) {
          return false;
        }
        return TypeScriptFixesReferenceErrorUpdater.isAcceptableResolveKey(node,
                                                                          result.getResolveProblemKey(),
                                                                          result.getElement());
      }
      return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getStartElement();
      if (element != null) {
        // Runs with no editor, on the file that holds the problem's start element.
        invoke(project, null, element.getContainingFile());
      }
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }
  }

  @Override
  public boolean showHint(@NotNull Editor editor) {
    // The hint appears only if the setting allows it, the fix has not been invoked yet, and the
    // name is longer than one character, so single-letter names never get a popup.
    if (!JSApplicationSettings.getInstance().showTSImportPopupEffective(editor.getProject()) || !myNeedHint || myName.length() <= 1) return false;

    Project project = editor.getProject();
    if (project == null) return false;

    final PsiElement element = getStartElement();
    // Setting JSImportAction.NO_HINT_KEY to TRUE on the element turns off the hint for that
    // element alone.
    if (element == null || myElementText == null || Boolean.TRUE.equals(element.getUserData(JSImportAction.NO_HINT_KEY))) return false;

    // The element's range is mapped to host-file offsets, so the hint is placed correctly when the
    // element sits inside an injected fragment.
    TextRange textRange = InjectedLanguageManager.getInstance(element.getProject()).injectedToHost(element, element.getTextRange());
    JSImportAction action = createAction(editor);
    if (action == null) return false;

    showHint(project, editor, textRange, action);
    return true;
  }

  private void showHint(@NotNull Project project, @NotNull Editor editor, @NotNull TextRange textRange, @NotNull JSImportAction action) {
    // When the import-all shortcut has no keyboard text, a plain hint is shown with no import-all
    // part and no shortcut registration.
    CustomShortcutSet importAll = DaemonTooltipWithActionRendererKt.getRunActionCustomShortcutSet();
    String allShortcutText = KeymapUtil.getFirstKeyboardShortcutText(importAll);
    if (StringUtil.isEmptyOrSpaces(allShortcutText)) {
      showSimpleHint(editor, textRange, action);
      return;
    }

    String message = getHintMessage(allShortcutText);
    if (message == null) return;
    JComponent label = HintUtil.createQuestionLabel(message, AllIcons.General.ContextHelp);
    // Creating this action registers the import-all shortcut on the editor component at once.
    AnAction anAction = createImportAllAction(editor, project, importAll);
    LightweightHint hint = new LightweightHint(label) {
      // Unregistering on hide keeps the import-all shortcut active only while this hint is on
      // screen.
      @Override
      public void hide() {
        anAction.unregisterCustomShortcutSet(editor.getContentComponent());
        super.hide();
      }
    };
    HintManagerImpl.getInstanceImpl().showQuestionHint(editor,
                                                       textRange.getStartOffset(),
                                                       textRange.getEndOffset(),
                                                       hint,
                                                       action,
                                                       HintManager.ABOVE);
  }

  private void showSimpleHint(@NotNull Editor editor, @NotNull TextRange textRange, @NotNull JSImportAction action) {
    String message = getHintMessage(null);
    if (message == null) return;
    HintManager.getInstance().showQuestionHint(editor, message, textRange.getStartOffset(), textRange.getEndOffset(), action);
  }

  @NotNull
  private AnAction createImportAllAction(@NotNull Editor editor, @NotNull Project project, @NotNull CustomShortcutSet importAll) {
    // The instance initializer registers the shortcut; the overridden hide in showHint removes it.
    return new AnAction() {
      {
        registerCustomShortcutSet(importAll, editor.getContentComponent());
      }

      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The shortcut can fire after the project is closed or the element is gone, so both are
        // checked before import-all runs.
        if (project.isDisposed()) return;

        ImportAllQuickFix fix = createImportAllFix();
        PsiElement element = getStartElement();
        if (element == null || !element.isValid()) return;
        PsiFile file = element.getContainingFile();

        if (fix.isAvailable(project, editor, file)) {
          fix.invoke(project, editor, file);
        }
      }
    };
  }

  @Nullable
  @NlsContexts.HintText
  private String getHintMessage(@Nullable String allShortcut) {
    if (myElementText == null) return null;
    // The message names the current keyboard shortcut for showing intention actions, so the user
    // sees which key opens the import choices.
    String importShortcut =
      KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction(IdeActions.ACTION_SHOW_INTENTION_ACTIONS));
    String importAll =
      StringUtil.isEmptyOrSpaces(allShortcut) ? "" : " " + JavaScriptBundle.message("ts.add.import.hint.all.part", allShortcut);

    if (mySeveralVariants) {
      return JavaScriptBundle.message("ts.add.import.hint.multiple.text", myElementText, importShortcut) + importAll;
    }
    else {
      return JavaScriptBundle.message("ts.add.import.hint.text", myElementText, importShortcut) + importAll;
    }
  }

  @NotNull
  private List<? extends JSImportCandidate> getCandidates(@Nullable Editor editor) {
    JSImportAction action = createAction(editor);
    if (action == null) return Collections.emptyList();
    return action.getRawCandidates();
  }

  @Nullable
  private JSImportAction createAction(@Nullable Editor editor) {
    final PsiElement element = getStartElement();
    if (element == null) return null;
    // A new action is built on every call and nothing is cached, so each use sees the file as it
    // is now.
    return new JSImportAction(editor, element, getImportedName());
  }

  @Nls
  public static String getActionName() {
    return JavaScriptBundle.message("ts.add.import.statement.family.name");
  }

  @NlsContexts.DialogTitle
  public static String getDialogTitle() {
    return JavaScriptBundle.message("ts.add.import.statement.dialog.title");
  }

  @NotNull
  @IntentionFamilyName
  public static String getImportAllActionName() {
    return JavaScriptBundle.message("ts.add.import.all.family.name");
  }

  @Nullable
  private static String buildElementText(@NotNull PsiElement element,
                                         List<? extends JSImportCandidate> candidates,
                                         boolean severalVariants) {
    // Only the first candidate is shown. It is rendered through ES6QualifiedNamedElementRenderer
    // when it is a JSElement, and by its name otherwise. With one candidate that has a descriptor,
    // the text becomes the full import statement produced by an executor made for the fixing
    // element. With several candidates, the first one's rendered name is kept.
    JSImportCandidate candidate = ContainerUtil.getFirstItem(candidates);
    if (candidate == null) return null;

    PsiElement candidateElement = candidate.getElement();
    String result = candidateElement instanceof JSElement ? new ES6QualifiedNamedElementRenderer<>()
      .getElementText((JSElement)candidateElement) : candidate.getName();

    if (!severalVariants) {
      JSImportDescriptor descriptor = candidate.getDescriptor();
      if (descriptor != null) {
        JSAddImportExecutor addImportExecutor = ES6ImportExecutorFactory.FACTORY.createExecutor(element);
        result = addImportExecutor.getImportStatementText(descriptor);
      }
    }
    return result;
  }
}
