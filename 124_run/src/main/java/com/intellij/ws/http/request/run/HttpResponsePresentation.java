/*
 * Draws a response in a console in one of two forms chosen by the factory methods: error text in
 * error style, or a success with an optional header, a body and a status line. For a success with
 * a non-plain type and a non-empty body, the body becomes an in-memory file and is reformatted. It
 * is printed only once formatting ends and only if the active type in the shared holder still
 * equals the requested type, so a run that finishes late writes nothing after the user has
 * switched views. In every other case the body is printed as it is.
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

  public abstract void print(@NotNull Project project,
                             @NotNull ConsoleView console,
                             @NotNull FileType fileType,
                             @NotNull Ref<FileType> activeType);

  @NotNull
  public static HttpResponsePresentation createErrorResponse(@NotNull String text) {
    return new HttpErrorResponsePresentation(text);
  }

  @NotNull
  public static HttpResponsePresentation createResponse(@Nullable String header, @NotNull String response, @NotNull String status) {
    return new HttpSucceedResponsePresentation(header, response, status);
  }

  private static class HttpSucceedResponsePresentation extends HttpResponsePresentation {
    private String myHeader;
    private String myResponse;
    private String myStatus;

    public HttpSucceedResponsePresentation(String header, String response, String status) {
      myHeader = header;
      myResponse = response;
      myStatus = status;
    }

    @Override
    public void print(@NotNull Project project,
                      @NotNull ConsoleView console,
                      @NotNull FileType fileType,
                      @NotNull Ref<FileType> activeType) {
      // A null or empty header is skipped; a printed header is followed by a newline.
      if (StringUtil.isNotEmpty(myHeader)) {
        console.print(myHeader, ConsoleViewContentType.SYSTEM_OUTPUT);
        console.print("\n", ConsoleViewContentType.SYSTEM_OUTPUT);
      }

      if (fileType != PlainTextFileType.INSTANCE && StringUtil.isNotEmpty(myResponse)) {
        // The name carries the type's default extension: an extension of "json" gives
        // "DUMMY__.json".
        String fileName = "DUMMY__." + fileType.getDefaultExtension();
        PsiFile file = PsiFileFactory.getInstance(project).createFileFromText(fileName, fileType, myResponse,
                                                                              System.currentTimeMillis(), true);
        ReformatCodeProcessor processor = new ReformatCodeProcessor(file, false);
        // Output is deferred to this callback, so nothing from the body appears until reformatting
        // has finished.
        processor.setPostRunnable(() -> {
          // print only if the selected type has not changed while formatting
          if (activeType.get() == fileType) {
            ConsoleViewUtil.printAsFileType(console, file.getText(), fileType);
            console.print("\n\n", ConsoleViewContentType.SYSTEM_OUTPUT);
            console.print(myStatus, ConsoleViewContentType.SYSTEM_OUTPUT);
          } else {
            // The stale result is only logged; the print call for the newly chosen type writes the
            // output.
            LOG.info("File formatted as " + fileType.getName() + " but active is " + activeType.get().getName());
          }
        });
        processor.run();
      } else {
        // Plain text or an empty body is printed unformatted, followed by a blank line and the
        // status; an empty body leaves just the blank line and status.
        console.print(myResponse, ConsoleViewContentType.NORMAL_OUTPUT);
        console.print("\n\n", ConsoleViewContentType.SYSTEM_OUTPUT);
        console.print(myStatus, ConsoleViewContentType.SYSTEM_OUTPUT);
      }
    }
  }

  private static class HttpErrorResponsePresentation extends HttpResponsePresentation {
    private String myText;

    public HttpErrorResponsePresentation(@NotNull String text) {
      myText = text;
    }

    @Override
    public void print(@NotNull Project project,
                      @NotNull ConsoleView console,
                      @NotNull FileType fileType,
                      @NotNull Ref<FileType> activeType) {
      // Ignores the file type and the holder, so every view toggle prints the same error text
      // again.
      console.print(myText, ConsoleViewContentType.ERROR_OUTPUT);
    }
  }
}
