/*
 * Runs the shared reference-resolution walk with Flow as the resolver. Before the walk, the
 * command switches the project to Flow. It first requires the Flow executable path in an
 * environment variable, then in one write action ensures a .flowconfig exists at the project root,
 * sets the JavaScript language level to Flow and stores the executable path in the Flow settings.
 * It then waits for the IDE to leave dumb mode before handing over to the base class walk. Each
 * reference is resolved by asking Flow for its go-to-declaration target, after waiting for the
 * Flow service to start.
 */
package com.intellij.lang.javascript.performanceTesting;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.flow.FlowJSGoToDeclaration;
import com.intellij.lang.javascript.flow.FlowJSServerManager;
import com.intellij.lang.javascript.flow.FlowJSServerService;
import com.intellij.lang.javascript.flow.FlowJSSettings;
import com.intellij.lang.javascript.flow.FlowJSSettingsManager;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class JSResolveReferencesUsingFlowCommand extends JSResolveReferencesCommandBase {
  public static final String PREFIX = "%jsResolveReferencesUsingFlow";
  /**
   * Name of the environment variable that must hold the Flow executable path; the command is
   * rejected when it is unset.
   */
  private static final String FLOW_EXECUTABLE_ENV = "FLOW_JS_EXECUTABLE";

  public JSResolveReferencesUsingFlowCommand(@NotNull Project project, @NotNull String text, int line) {
    super(project, text, line);
  }

  @Override
  protected Promise<Object> _execute(@NotNull PlaybackContext context) {
    final var pathToFlow = System.getenv(FLOW_EXECUTABLE_ENV);
    if (pathToFlow == null) {
      return Promises.rejectedPromise("$" + FLOW_EXECUTABLE_ENV + " is not specified");
    }

    // Returns an error message, or null on success; computeAndWait blocks the caller until the
    // write action has finished.
    final var error = WriteAction.computeAndWait(() -> {
      final var root = ProjectUtil.guessProjectDir(myProject);
      if (root == null) {
        return "Can't find project root";
      }

      // Only an absent config is created, as an empty file; an existing one is left untouched.
      var flowConfig = root.findChild(".flowconfig");
      if (flowConfig == null) {
        try {
          root.createChildData(myProject, ".flowconfig");
        }
        catch (IOException e) {
          return e.toString();
        }
      }

      // Switching the language level and storing the executable path must happen before the walk,
      // since getResolveResults checks the file's dialect and talks to the Flow service.
      JSRootConfiguration.getInstance(myProject).storeLanguageLevelWithProgress(JSLanguageLevel.FLOW);
      FlowJSSettingsManager.getInstance(myProject).setRawSettings(
        new FlowJSSettings.Builder().setFlowExecutablePath(pathToFlow).build());
      return null;
    });
    if (error != null) {
      return Promises.rejectedPromise(error);
    }

    final var result = new AsyncPromise<Object>();
    // wait for scanning files
    DumbService.getInstance(myProject).smartInvokeLater(() -> {
      // The promise is completed from a pooled thread once the IDE is in smart mode, so the walk
      // starts only after file scanning is done.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        result.setResult(null);
      });
    });
    // The base walk runs only after the promise above resolves; the promise returned from here
    // settles with the walk's result.
    return result.thenAsync((it) -> super._execute(context));
  }

  @Override
  protected ResolveResult @NotNull [] getResolveResults(@NotNull JSReferenceExpression node) {
    final Document document = PsiDocumentManager.getInstance(myProject).getDocument(node.getContainingFile());
    if (document == null) {
      return ResolveResult.EMPTY_ARRAY;
    }
    // A plain JavaScript file not seen as Flow means the language level switch did not take
    // effect; this is logged as an error, but resolution still goes ahead.
    if (DialectDetector.isJavaScript(node) && !DialectDetector.isFlow(node)) {
      Logger.getInstance(JSResolveReferencesUsingFlowCommand.class).error(
        "Failed to switch language version to Flow for file " + node.getContainingFile().getName()
      );
    }

    // Blocks this worker thread until the file's Flow service is usable and started, or until no
    // usable service exists.
    waitForService(node.getContainingFile());

    // Asks Flow for the declaration of the reference's name element; a null target is reported by
    // the base class as "unresolved".
    final PsiElement result = FlowJSGoToDeclaration.getGotoDeclarationTarget(node.getReferenceNameElement(), document);
    if (result == null) {
      return ResolveResult.EMPTY_ARRAY;
    }
    // Flow yields at most one target, so the base class never reports "several results" or "too
    // many candidates" for this command.
    ResolveResult firstResult = new JSResolveResult(result);

    return new ResolveResult[]{firstResult};
  }

  /**
   * Polls every 100 ms while a service exists, can be used and has not started; an interrupt
   * during the sleep is rethrown unchecked and ends the wait.
   */
  private static void waitForService(@NotNull PsiFile file) {
    var service = FlowJSServerManager.getService(file, false);
    while (service != null && service.checkCanUseService() && !service.isServiceStarted()) {
      try {
        //noinspection BusyWait
        Thread.sleep(100);
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }
}
