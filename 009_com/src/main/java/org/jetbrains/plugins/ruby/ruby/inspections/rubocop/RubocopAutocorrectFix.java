/*
 * Runs RuboCop (or the gem the execution context names) as an autocorrecting quick fix or
 * intention on a whole file: the host document's text is piped to the process's stdin, the
 * corrected source is cut out of stdout after a delimiter line, and the host document's text is
 * replaced in one write command. While the process runs, the document is marked locked through a
 * user-data key. Typing and Backspace handlers, wrapped lazily on the first lock, then show a
 * read-only hint instead of editing. Each instance does its work at most once, synchronously in
 * unit-test mode and otherwise as a background task.
 */
package org.jetbrains.plugins.ruby.ruby.inspections.rubocop;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.template.impl.editorActions.TypedActionHandlerBase;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionMode;
import com.intellij.execution.ExecutionModes;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.ActionPlan;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.actionSystem.TypedAction;
import com.intellij.openapi.editor.actionSystem.TypedActionHandler;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.RubyGemExecutionContext;
import org.jetbrains.plugins.ruby.gem.util.GemSearchUtil;

public class RubocopAutocorrectFix implements IntentionAction, LocalQuickFix {

  /**
   * Used when stdout starts directly with the corrected source's heading line.
   */
  private final static String RUBOCOP_SOURCE_HEADING_DELIMITER = "====================\n";
  /**
   * Used when other output comes first, so the heading line follows a newline.
   */
  private final static String RUBOCOP_SOURCE_DELIMITER = "\n" + RUBOCOP_SOURCE_HEADING_DELIMITER;

  @NotNull
  private final RubyGemExecutionContext myGemExecutionContext;

  @Nullable
  private final String myCopFilter;

  /**
   * Shared by invoke and applyFix, so only the first call through either path runs RuboCop.
   */
  private final AtomicBoolean myIsDone = new AtomicBoolean(false);

  private static final Logger LOG = Logger.getInstance(RubocopAutocorrectFix.class);

  /**
   * The document counts as locked while any non-null value is stored under this key; LOCK is only
   * the marker value.
   */
  private static final Key<Object> LOCK_KEY = Key.create("rubocop.working");
  private static final Object LOCK = new Object();

  public RubocopAutocorrectFix(@NotNull final RubyGemExecutionContext gemExecutionContext, @Nullable final String copFilter) {
    myGemExecutionContext = new RubyGemExecutionContext(gemExecutionContext);
    myCopFilter = copFilter;
  }

  @NotNull
  @Nls
  @Override
  public String getText() {
    final String autocorrect;
    // A null or empty filter selects the generic text; otherwise the cop name is put into the
    // message.
    if (StringUtil.isEmpty(myCopFilter)) {
      autocorrect = RBundle.message("intention.rubocop.autocorrect");
    }
    else {
      autocorrect = RBundle.message("intention.rubocop.autocorrect.filtered", myCopFilter);
    }
    return autocorrect;
  }

  @Override
  public String toString() {
    return getText();
  }

  @NotNull
  @Nls
  @Override
  public String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    invokeOnce(file);
  }

  private void invokeOnce(@NotNull final PsiFile psiFile) throws IncorrectOperationException {
    // getAndSet makes the check and the marking one atomic step, so later or concurrent calls
    // return without running anything.
    if (myIsDone.getAndSet(true)) {
      return;
    }

    // Tests run the fix on the calling thread, so its result is visible as soon as invoke returns.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      applyQuickFix(psiFile);
    }
    else {
      // For an injected fragment the host file's path is shown in the progress title, not the
      // fragment's path.
      final String path = getTopmostVirtualFile(psiFile.getVirtualFile()).getPath();

      // The false argument makes the task not cancellable from the progress UI.
      final Task.Backgroundable rubocopAutocorrectTask =
        new Task.Backgroundable(psiFile.getProject(),
                                RBundle.message("intention.rubocop.autocorrecting.progress", path),
                                false) {
          @Override
          public void run(@NotNull ProgressIndicator indicator) {
            applyQuickFix(psiFile);
          }
        };

      ProgressManager.getInstance().run(rubocopAutocorrectTask);
    }
  }

  private void applyQuickFix(@NotNull final PsiFile psiFile) {
    // The file may have become invalid between the request and the start of the background task.
    if (!psiFile.isValid()) {
      return;
    }

    final Project project = psiFile.getProject();

    // Read under a read action because this may run on the background task's thread.
    final Document document = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getDocument(psiFile));
    if (document == null) {
      return;
    }

    try {
      final VirtualFile originalFile = psiFile.getVirtualFile();
      // With the lock flag set, the stdin listener locks the document when the process starts; the
      // finally block below always unlocks it.
      final ExecutionMode mode = createExecutionMode(document, originalFile, true);

      // SameThreadMode makes executeScript run the process on this thread, so its output is
      // complete when the call returns.
      final ProcessOutput rubocopOutput =
        myGemExecutionContext
          .withExecutionMode(mode)
          .withArguments(ReadAction.compute(() -> getRunArguments(project, originalFile)))
          .executeScript();

      if (rubocopOutput == null) {
        RubocopLinterModel.showRubocopError(RBundle.message("intention.rubocop.error.no.output"));
        return;
      }

      // Null here means neither delimiter form appeared in stdout.
      final String correctedText = extractCorrectedText(rubocopOutput);
      if (correctedText == null) {
        LOG.warn("Unable to parse rubocop output, no warning delimiter: " + rubocopOutput);
        RubocopLinterModel.showRubocopError(RBundle.message("intention.rubocop.error.output", RBundle.link(
          "https://github.com/bbatsov/rubocop/issues/2502#issuecomment-166012933",
          "intention.rubocop.error.output.see.link.text")));
        return;
      }

      // The whole host document is replaced, not just the fragment. The document that was passed
      // in is then committed so its PSI matches the new text.
      WriteCommandAction.runWriteCommandAction(project, RBundle.message("intention.rubocop.autocorrecting"), "RUBOCOP", () -> {
        final Document topmostDocument = getTopmostDocument(document);
        topmostDocument.setText(correctedText);
        PsiDocumentManager.getInstance(project).commitDocument(document);
      }, psiFile);
    }
    catch (ExecutionException e) {
      RubocopLinterModel.showRubocopError(RBundle.message("inspection.rubocop.error.starting", e.getMessage()));
      LOG.warn(e);
    }
    finally {
      // Also runs on errors and early returns; clearing a key that was never set does no harm.
      unlockDocument(document);
    }
  }

  @NotNull
  private List<String> getRunArguments(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    final RubocopInitialInformation initialInfo =
      new RubocopInitialInformation(project, virtualFile, myGemExecutionContext.getRubySdk());

    // With rubocop 0.87 or later and no filter this gives [-A, --stdin, name]; with filter
    // Style/Foo it becomes [-A, --only, Style/Foo, --stdin, name]. The options are built again for
    // the filtered list.
    List<String> runArguments =
      ContainerUtil.append(getRubocopAutocorrectOptions(), "--stdin", initialInfo.getFileName());

    if (StringUtil.isNotEmpty(myCopFilter)) {
      runArguments = ContainerUtil.append(getRubocopAutocorrectOptions(),
                                          "--only",
                                          myCopFilter,
                                          "--stdin",
                                          initialInfo.getFileName());
    }
    return runArguments;
  }

  @Nullable
  public static String extractCorrectedText(@Nullable final ProcessOutput rubocopOutput) {
    LOG.debug("Extracting output from ", rubocopOutput);
    if (rubocopOutput == null) {
      return null;
    }

    String stdout = rubocopOutput.getStdout();

    int responseStartOffset = -1;
    if (stdout.startsWith(RUBOCOP_SOURCE_HEADING_DELIMITER)) {
      responseStartOffset = RUBOCOP_SOURCE_HEADING_DELIMITER.length();
    }
    else {
      // Otherwise the corrected source follows a delimiter placed after other output
      int sourceIndex = stdout.indexOf(RUBOCOP_SOURCE_DELIMITER);
      // indexOf finds the first match, so a delimiter line inside the corrected source itself is
      // kept as part of the result.
      if (sourceIndex > -1) {
        responseStartOffset = sourceIndex + RUBOCOP_SOURCE_DELIMITER.length();
      }
    }

    if (responseStartOffset < 0) {
      return null;
    }
    return stdout.substring(responseStartOffset);
  }

  @NotNull
  public static ExecutionMode createExecutionMode(@NotNull final Document document,
                                                  @NotNull final VirtualFile virtualFile,
                                                  final boolean withDocumentLock) {
    return createExecutionMode(document, virtualFile, withDocumentLock, false);
  }

  @NotNull
  public static ExecutionMode createExecutionMode(@NotNull final Document document,
                                                  @NotNull final VirtualFile virtualFile,
                                                  final boolean withDocumentLock,
                                                  final boolean cancelable) {
    // The process runs on the calling thread; cancelable is passed straight to the mode.
    ExecutionMode mode = new ExecutionModes.SameThreadMode(cancelable);
    mode.addProcessListener(writeToStdinListener(document, virtualFile, withDocumentLock));
    return mode;
  }

  /**
   * On process start, writes the host document's full text, encoded in the file's charset, to
   * stdin. Try-with-resources then closes the stream so the process sees end of input. With no
   * stdin stream it returns before locking anything.
   */
  public static ProcessListener writeToStdinListener(@NotNull final Document document,
                                                     @NotNull final VirtualFile virtualFile,
                                                     final boolean withDocumentLock) {
    return new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull final ProcessEvent event) {
        try (OutputStream out = event.getProcessHandler().getProcessInput()) {
          if (out == null) return;

          if (withDocumentLock) {
            // Locking before the text is read keeps typed edits from changing the document after
            // the snapshot is sent.
            lockDocument(document);
          }
          final Document topmostDocument = getTopmostDocument(document);
          String text = topmostDocument.getText();
          out.write(text.getBytes(virtualFile.getCharset()));
        }
        catch (IOException e) {
          LOG.error(e);
        }
      }
    };
  }

  @Override
  public boolean startInWriteAction() {
    // False because the external process runs outside any write action; applyQuickFix opens its
    // own write command for the text change.
    return false;
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    final PsiElement psiElement = descriptor.getStartElement();
    if (psiElement == null) {
      return;
    }
    // The quick fix works on the whole containing file, whatever element the problem pointed at.
    invokeOnce(psiElement.getContainingFile());
  }

  /**
   * Evaluated on the first lockDocument call and cached, so the handlers are wrapped only once.
   * The null result matters only as a marker that the wrapping has been done.
   */
  private static final NullableLazyValue<Boolean> TYPE_HANDLER_PATCHER = NullableLazyValue.atomicLazyNullable(() -> {
    final EditorActionManager actionManager = EditorActionManager.getInstance();
    final TypedAction typedAction = TypedAction.getInstance();
    typedAction.setupRawHandler(new MyRawHandler(typedAction.getRawHandler()));
    actionManager.setActionHandler("EditorBackSpace", new MyBackSpaceHandler(actionManager.getActionHandler("EditorBackSpace")));
    return null;
  });

  /**
   * Wraps the raw typed-character handler so both the planning step and the insertion are skipped
   * while the document is locked.
   */
  private static class MyRawHandler extends TypedActionHandlerBase {
    MyRawHandler(@Nullable final TypedActionHandler originalHandler) {
      super(originalHandler);
    }

    @Override
    public void beforeExecute(@NotNull final Editor editor,
                              final char charTyped,
                              @NotNull final DataContext context,
                              @NotNull final ActionPlan plan) {
      runIfNotLocked(editor, () -> super.beforeExecute(editor, charTyped, context, plan));
    }

    @Override
    public void execute(@NotNull final Editor editor, final char charTyped, @NotNull final DataContext dataContext) {
      runIfNotLocked(editor, () -> {
        // The original handler may be null; typing then does nothing even when the document is
        // unlocked.
        if (myOriginalHandler != null) {
          myOriginalHandler.execute(editor, charTyped, dataContext);
        }
      });
    }
  }

  private static class MyBackSpaceHandler extends EditorActionHandler {
    private final EditorActionHandler myOriginalHandler;

    MyBackSpaceHandler(final EditorActionHandler originalHandler) {
      myOriginalHandler = originalHandler;
    }

    /**
     * Passes the caret through unchanged, so multi-caret backspace keeps its original behaviour
     * when unlocked.
     */
    protected void doExecute(@NotNull final Editor editor, @Nullable final Caret caret, final DataContext dataContext) {
      runIfNotLocked(editor, () -> {
        if (myOriginalHandler != null) {
          myOriginalHandler.execute(editor, caret, dataContext);
        }
      });
    }
  }

  private static void lockDocument(@NotNull final Document document) {
    // Installs the handler wrappers before the key is set, so they already exist by the time the
    // lock applies.
    TYPE_HANDLER_PATCHER.getValue();
    LOCK_KEY.set(document, LOCK);
  }

  private static void runIfNotLocked(@NotNull Editor editor, @NotNull Runnable runnable) {
    final Document document = editor.getDocument();
    // Reads the editor's own document. For an injected editor this is the fragment document, which
    // is checked as it is.
    if (LOCK_KEY.get(document) != null) {
      HintManager.getInstance().showErrorHint(editor, RBundle.message("intention.rubocop.error.readonly"));
    }
    else {
      runnable.run();
    }
  }

  private static void unlockDocument(@NotNull final Document document) {
    LOCK_KEY.set(document, null);
  }

  /**
   * Unwraps injected-language document windows, looping in case they are nested, until the host
   * document is reached.
   */
  @NotNull
  private static Document getTopmostDocument(@NotNull Document document) {
    while (document instanceof DocumentWindow) {
      document = ((DocumentWindow)document).getDelegate();
    }
    return document;
  }

  /**
   * Same unwrapping for virtual files, used to show the host file's path.
   */
  @NotNull
  private static VirtualFile getTopmostVirtualFile(@NotNull VirtualFile file) {
    while (file instanceof VirtualFileWindow) {
      file = ((VirtualFileWindow)file).getDelegate();
    }
    return file;
  }

  @TestOnly
  @Nullable
  public String getCopFilter() {
    return myCopFilter;
  }

  @NotNull
  private List<String> getRubocopAutocorrectOptions() {
    List<String> options = new ArrayList<>();

    // Looks up the rubocop gem in the context's SDK with no module; a missing gem falls back to
    // the older -a flag.
    final GemInfo gem = GemSearchUtil.findGem(null, myGemExecutionContext.getRubySdk(), "rubocop");
    // rubocop 0.87 and later gets '-A' instead of '-a'
    if (gem != null && VersionComparatorUtil.compare(gem.getVersion(), "0.87") >= 0) {
      options.add("-A");
    }
    else {
      options.add("-a");
    }

    // standard 1.26 and later additionally gets --fix-unsafely
    if (myGemExecutionContext.getGemName().equals("standard")) {
      GemInfo standardGem = GemSearchUtil.findGem(null, myGemExecutionContext.getRubySdk(), "standard");
      if (standardGem != null && VersionComparatorUtil.compare(standardGem.getVersion(), "1.26") >= 0) {
        options.add("--fix-unsafely");
      }
    }

    // Read-only list; the callers build new lists from it with ContainerUtil.append.
    return Collections.unmodifiableList(options);
  }
}
