/*
 * Renders the result of an HTTP request into an IDE console view. Callers get an instance from one
 * of two factory methods. The error variant prints its text in error style. The success variant
 * prints an optional header, the response body and a status line. When the required file type is
 * not plain text, the success variant builds an in-memory PSI file from the body and reformats it.
 * It prints the highlighted result only if the caller's shared active-type reference still holds
 * the required type once formatting ends.
 */
package com.intellij.ws.http.request.run;

import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.execution.impl.ConsoleViewUtil;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HttpResponsePresentation {
  private final static Logger LOG = Logger.getInstance("#com.intellij.ws.http.request.run.HttpResponsePresentation");

  /**
   * The success variant reads activeType after formatting to tell whether the display type changed
   * meanwhile; the error variant ignores every type argument.
   */
  public abstract void print(@NotNull final Project project,
                             @NotNull final ConsoleView consoleView,
                             @NotNull final FileType initialType,
                             @NotNull final Ref<FileType> activeType);

  private static class HttpSucceedResponsePresentation extends HttpResponsePresentation {
    private final String myHeader;
    private final String myResponse;
    private final String myStatus;

    public HttpSucceedResponsePresentation(String header, String response, String status) {
      myHeader = header;
      myResponse = response;
      myStatus = status;
    }

    @Override
    public void print(@NotNull Project project, @NotNull ConsoleView consoleView, @NotNull FileType requiredType, @NotNull Ref<FileType> activeType) {
      // The header is printed only when it is non-null and non-empty, and is followed by a single
      // newline.
      if (StringUtil.isNotEmpty(myHeader)) {
        consoleView.print(myHeader, ConsoleViewContentType.SYSTEM_OUTPUT);
        consoleView.print("\n", ConsoleViewContentType.SYSTEM_OUTPUT);
      }

      // Plain text or an empty body skips formatting entirely and prints the raw body in normal
      // style, then a blank line and the status.
      if (requiredType != PlainTextFileType.INSTANCE && StringUtil.isNotEmpty(myResponse)) {
        // The name only carries the type's default extension; for example, an extension "xml"
        // gives "DUMMY__.xml".
        final String syntheticName = "DUMMY__." + requiredType.getDefaultExtension();
        final PsiFile formattedFile = PsiFileFactory.getInstance(project).createFileFromText(syntheticName, requiredType, myResponse, System.currentTimeMillis(), true);
        final ReformatCodeProcessor processor = new ReformatCodeProcessor(formattedFile, false);
        // print the formatted text only if the active type has not changed meanwhile
        processor.setPostRunnable(() -> {
          // Types are compared by identity. On a mismatch the already printed header stays, but
          // neither body nor status is printed.
          if (activeType.get() == requiredType) {
            ConsoleViewUtil.printAsFileType(consoleView, formattedFile.getText(), requiredType);
            consoleView.print("\n\n", ConsoleViewContentType.SYSTEM_OUTPUT);
            consoleView.print(myStatus, ConsoleViewContentType.SYSTEM_OUTPUT);
          } else {
            LOG.info("File formatted as " + requiredType.getName() + " but active is " + activeType.get().getName());
          }
        });
        // The post-runnable set above runs after formatting, so body and status appear only then
        // and only if the type check passes.
        processor.run();
      } else {
        consoleView.print(myResponse, ConsoleViewContentType.NORMAL_OUTPUT);
        consoleView.print("\n\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        consoleView.print(myStatus, ConsoleViewContentType.SYSTEM_OUTPUT);
      }
    }
  }

  private static class HttpErrorResponsePresentation extends HttpResponsePresentation {
    private final String myText;

    public HttpErrorResponsePresentation(@NotNull final String text) {
      myText = text;
    }

    @Override
    public void print(@NotNull Project project, @NotNull ConsoleView consoleView, @NotNull FileType requiredType, @NotNull Ref<FileType> activeType) {
      // No trailing newline or status is added after the error text.
      consoleView.print(myText, ConsoleViewContentType.ERROR_OUTPUT);
    }
  }

  @NotNull
  public static HttpResponsePresentation createErrorResponse(@NotNull final String text) {
    return new HttpErrorResponsePresentation(text);
  }

  @NotNull
  public static HttpResponsePresentation createResponse(@Nullable final String header, @NotNull final String response,
                                                        @NotNull final String status) {
    return new HttpSucceedResponsePresentation(header, response, status);
  }

}
