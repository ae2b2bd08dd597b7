/*
 * Static helpers for a JavaScript language service process: timeout settings, waiting on futures
 * in short slices with cancellation checks, mapping line/column error positions to PSI elements
 * and ranges, interpreter and path normalization, locating plugin resource directories, and
 * building Gson instances that translate file paths. The explicit timeout is one static value that
 * getTimeout consults, and the awaitFuture overloads use getTimeout by default.
 * awaitLanguageService wraps awaitFuture and turns cancellation or service creation errors into
 * ExecutionException.
 */
package com.intellij.lang.javascript.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.integration.JSAnnotationRangeError;
import com.intellij.lang.javascript.linter.LinterLanguageServiceClient;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceUtil {
  private JSLanguageServiceUtil() { }
  /**
   * 20 seconds, i.e. 20000 ms, used when no explicit timeout is set.
   */
  private static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(20);
  /**
   * Length of each timed get slice in awaitFuture; also the largest timeout a forced wait on the
   * dispatch thread may use.
   */
  public static final long QUOTA_MILLS = 5;

  /**
   * Any non-empty value of this system property makes getTimeout return -1, which awaitFuture
   * treats as waiting with no limit.
   */
  public static final boolean TIMEOUT_DISABLED = StringUtil.isNotEmpty(System.getProperty("idea.javascript.language.service.disable.timeout"));

  /**
   * -1 means unset; any value >= 0 replaces the default. Shared by every caller of getTimeout.
   */
  private static long EXPLICIT_TIMEOUT = -1;

  /**
   * The previous value is captured and restored when the disposable is disposed, so an override
   * lasts only for that disposable's lifetime.
   */
  public static void setTimeout(final long time, @NotNull Disposable disposable) {
    final long oldTimeout = EXPLICIT_TIMEOUT;
    EXPLICIT_TIMEOUT = time;
    Disposer.register(disposable, () -> EXPLICIT_TIMEOUT = oldTimeout);
  }

  public static long getTimeout() {
    return getTimeout(DEFAULT_TIMEOUT);
  }

  /**
   * Precedence: disabled (-1) over explicit over the given default; an explicit 0 yields 0, not
   * the default.
   */
  public static long getTimeout(long defaultTimeout) {
    if (TIMEOUT_DISABLED) return -1;
    return EXPLICIT_TIMEOUT >= 0 ? EXPLICIT_TIMEOUT : defaultTimeout;
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable final Future<T> future) {
    return awaitFuture(future, getTimeout());
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable final Future<T> future, long timeout) {
    return awaitFuture(future, timeout, QUOTA_MILLS, null);
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable final Future<T> future, long timeout, long quotaMills, @Nullable ProgressIndicator indicator) {
    return awaitFuture(future, timeout, quotaMills, indicator, true, null);
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable final Future<T> future, long timeout, long quotaMills, @Nullable ProgressIndicator indicator,
                                  boolean cancelOnFail, @Nullable final Computable<Boolean> willBeCancelled) {
    return awaitFuture(future, timeout, quotaMills, indicator, cancelOnFail, willBeCancelled, false);
  }

  @Nullable
  public static <T> T awaitFuture(@Nullable final Future<T> future, long timeout, long quotaMills, @Nullable ProgressIndicator indicator,
                                  boolean cancelOnFail, @Nullable final Computable<Boolean> willBeCancelled, boolean inEDTForced) {

    // A missing future yields null immediately, with no waiting or logging.
    if (future == null) {
      //let it be loaded
      return null;
    }

    // On the dispatch thread outside unit tests, only a forced call whose timeout is at most
    // QUOTA_MILLS continues; every other case logs an error and returns null.
    if (ApplicationManager.getApplication().isDispatchThread()
        && !ApplicationManager.getApplication().isUnitTestMode()) {
      if (inEDTForced) {
        if (timeout > QUOTA_MILLS) {
          JSLanguageServiceQueue.LOGGER.error("Timeout is too long for EDT");
          return null;
        }
      }
      else {
        JSLanguageServiceQueue.LOGGER.error("Await future on EDT may cause a deadlock");
        return null;
      }
    }

    try {
      // A completed future is read directly, skipping the timed loop.
      if (future.isDone()) {
        return future.get();
      }
      // waitTime drops by one slice per timeout, and a negative timeout never ends the loop.
      // Example: timeout 20000, quota 5 gives at most 4000 slices. willBeCancelled is re-evaluated
      // before every slice and stops the wait once it reports true.
      long waitTime = timeout;
      while ((timeout < 0 || waitTime > 0) &&
             (willBeCancelled == null || !Boolean.TRUE.equals(willBeCancelled.compute()))) {
        try {
          return future.get(quotaMills, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
          waitTime -= quotaMills;
          if (indicator == null) {
            // checkCanceled throws ProcessCanceledException on user cancellation, which the outer
            // catch rethrows, ending the wait.
            ProgressManager.checkCanceled();
          } else indicator.checkCanceled();
        }
        catch (CancellationException | InterruptedException ignored) {
          // A cancelled future or an interrupted wait both yield null rather than an exception.
          return null;
        }
      }

      // Checked again because the future may complete after the last slice timed out or after
      // willBeCancelled turned true.
      if (future.isDone()) {
        return future.get();
      }
      // Only bounded waits cancel the future; cancel(false) does not interrupt a task already
      // running.
      if (cancelOnFail && timeout >= 0) future.cancel(false);
    }
    catch (ProcessCanceledException e) {
      // Rethrown so progress cancellation propagates; the following catch would otherwise swallow
      // it along with execution failures from get.
      throw e;
    }
    catch (Exception e) {
      return null;
    }

    return null;
  }

  @Nullable
  public static <Result> Result awaitLanguageService(@Nullable final Future<? extends Result> future,
                                                     @NotNull LinterLanguageServiceClient languageService) throws ExecutionException {
    if (future == null) {
      //let it be loaded
      if (languageServiceHasError(languageService)) {
        throw new ExecutionException(getLanguageServiceCreationError(languageService));
      }
      return null;
    }
    // The wait ends early as soon as the service reports a creation error, instead of running out
    // the full timeout.
    Result result = awaitFuture(
      future,
      getTimeout(),
      QUOTA_MILLS,
      null,
      true,
      () -> languageService.getServiceCreationError() != null);

    // A cancelled future usually means the bounded wait expired and awaitFuture cancelled it; a
    // creation error, if present, is reported instead of the timeout message.
    if (future.isCancelled()) {
      if (languageServiceHasError(languageService)) {
        throw new ExecutionException(getLanguageServiceCreationError(languageService));
      }
      throw new ExecutionException("Language service execution timeout");
    }
    else if (result == null) {
      if (languageServiceHasError(languageService)) {
        throw new ExecutionException(getLanguageServiceCreationError(languageService));
      }
      return null;
    }

    return result;
  }

  private static boolean languageServiceHasError(@NotNull LinterLanguageServiceClient languageService) {
    // A service that was never created counts as an error even when no creation error message is
    // recorded.
    return !languageService.isServiceCreated() ||
           languageService.getServiceCreationError() != null;
  }

  @NotNull
  @SuppressWarnings("ConstantConditions")
  public static String getLanguageServiceCreationError(@NotNull LinterLanguageServiceClient languageService) {
    // Falls back to a generic message when the service has no creation error text.
    return ObjectUtils.<String>notNull(languageService.getServiceCreationError(), "Cannot start language service process");
  }

  /**
   * Holds the element found for a diagnostic and, for range diagnostics only, the text range;
   * either may be null.
   */
  public static class PsiElementInfo {
    @Nullable private final PsiElement myElement;
    @Nullable private final TextRange myRange;

    public PsiElementInfo(@Nullable PsiElement element, @Nullable TextRange range) {
      myElement = element;
      myRange = range;
    }

    @Nullable
    public PsiElement getElement() {
      return myElement;
    }

    @Nullable
    public TextRange getRange() {
      return myRange;
    }
  }

  @Nullable
  public static PsiElementInfo getElementInfo(@Nullable PsiFile file,
                                              @NotNull Document document,
                                              @NotNull JSAnnotationError result) {
    // Errors that are not range errors get -1 end coordinates, which selects the single-position
    // lookup below.
    int endLine = result instanceof JSAnnotationRangeError ? ((JSAnnotationRangeError)result).getEndLine() : -1;
    int endColumn = result instanceof JSAnnotationRangeError ? ((JSAnnotationRangeError)result).getEndColumn() : -1;
    return getElementInfo(file, document, result.getLine(), result.getColumn(), endLine, endColumn);
  }

  @Nullable
  public static PsiElementInfo getElementInfo(@Nullable PsiFile file,
                                              @NotNull Document document,
                                              int line,
                                              int column,
                                              int endLine,
                                              int endColumn) {
    try {
      // Lines are zero-based document lines; an out-of-range line yields null rather than an
      // exception.
      if (line < 0 || line >= document.getLineCount()) return null;
      int lineStart = document.getLineStartOffset(line);
      int start = lineStart;
      int end = document.getLineEndOffset(line);
      // The column is added to the line start offset. Example: line start 100, column 7 gives
      // offset 107; a column reaching exactly the line end is allowed, anything beyond returns
      // null.
      int startOffset = start += column;

      if (startOffset > end) {
        return null;
      }

      TextRange range = null;
      PsiElement element;

      // Point lookup; when file is null and endLine is -1 control falls into the else branch and
      // returns null there.
      if (endLine < 0 && file != null) {
        element = file.findElementAt(startOffset);

        // At end of file or line findElementAt can return null, so one character back is tried,
        // but never from the line start, which would step onto the previous line.
        if (element == null && lineStart < startOffset) {
          element = file.findElementAt(startOffset - 1);
        }
      }
      else {
        if (endLine < 0 || endLine >= document.getLineCount()) return null;
        int lineStart1 = document.getLineStartOffset(endLine);
        int end1 = document.getLineEndOffset(endLine);
        // Same arithmetic as the start: end line start plus end column, rejected if past that
        // line's end offset.
        int endOffset = lineStart1 + endColumn;

        if (endOffset > end1) {
          return null;
        }

        range = TextRange.create(startOffset, endOffset);
        // The range is kept even when no element is found or there is no file, so callers can
        // still highlight it.
        element = file != null ? TypeScriptPsiUtil.getPsiElementByRange(file, range) : null;
      }

      return new PsiElementInfo(element, range);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      // Other failures, such as offsets rejected by the document, are logged and give null.
      JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      return null;
    }
  }

  @Deprecated
  @Nullable
  public static String getInterpreterPathIfValid(@Nullable NodeJsInterpreter interpreter) {
    // Only local interpreters produce a path; remote ones and invalid local ones return null.
    NodeJsLocalInterpreter local = NodeJsLocalInterpreter.tryCast(interpreter);
    return local == null || !local.isValid() ? null : local.getInterpreterSystemDependentPath();
  }

  @Nullable
  public static NodeJsInterpreter getInterpreterIfValid(@Nullable NodeJsInterpreter interpreter) {
    // A non-null result from validate is treated as a failure, so the interpreter is returned only
    // when validation reports nothing.
    return interpreter == null || interpreter.validate(null) != null ? null : interpreter;
  }

  @Nullable
  public static String normalizePathDoNotFollowSymlinks(@NotNull VirtualFile virtualFile) {
    // Files outside the local file system have no OS path here and give null; local paths only get
    // system-dependent separators, with symlinks left unresolved.
    if (!virtualFile.isInLocalFileSystem()) {
      return null;
    }
    return FileUtil.toSystemDependentName(virtualFile.getPath());
  }

  @Nullable
  public static String normalizeNameAndPath(@NotNull VirtualFile file) {
    return normalizePathDoNotFollowSymlinks(file);
  }

  /**
   * A non-null path always gives a non-null result; only separators are changed.
   */
  @Contract("!null -> !null")
  public static String normalizeNameAndPath(@Nullable String path) {
    return null == path ? null : FileUtil.toSystemDependentName(path);
  }

  @NotNull
  public static File getPluginStarterDirectory() {
    return getPluginDirectory(TypeScriptUtil.class, "jsLanguageServicesImpl");
  }

  public static File getPluginDirectory(@NotNull Class<?> pluginClass, @NotNull String resourceName) {
    try {
      String path = PathUtil.getJarPathForClass(pluginClass);
      // A class path not ending in .jar means classes run from a directory, so the resource is
      // found through the class loader and its URL path decoded, turning escapes such as %20 back
      // into spaces.
      if (!path.endsWith(".jar")) {
        // run from sources
        URL resource = pluginClass.getClassLoader().getResource(resourceName);
        if (resource == null) {
          throw new RuntimeException("Cannot find resource by name " + resourceName);
        }
        return new File(URLDecoder.decode(resource.getPath(), "UTF-8"));
      }

      File jar = new File(path);
      if (jar.isFile()) {
        // Inside a jar the resource sits two levels up from the jar file: for plugin/lib/x.jar it
        // resolves to plugin/resourceName.
        return new File(jar.getParentFile().getParentFile(), resourceName);
      }

      throw new RuntimeException("jar file cannot be null");
    }
    catch (Exception e) {
      // Every failure, including the ones thrown above, surfaces as RuntimeException with the
      // original message.
      throw new RuntimeException(e.getMessage(), e);
    }

  }

  @NotNull
  public static Gson createGson(@Nullable final NodeJsInterpreter interpreter) {
    // LocalFilePath values go out converted to the interpreter's path form and come back converted
    // to local paths, so paths round-trip when the interpreter is remote; null values pass through
    // as null.
    Gson gson = new GsonBuilder()
      .registerTypeAdapter(LocalFilePath.class, new JsonSerializer<LocalFilePath>() {
          @Override
          public JsonElement serialize(LocalFilePath src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) return context.serialize(null);
            String p = NodeInterpreterUtil.convertLocalPathToRemote(src.getPath(), interpreter);
            return context.serialize(p);
          }
        }
      )
      .registerTypeAdapter(LocalFilePath.class, new JsonDeserializer<LocalFilePath>() {
        @Override
        public LocalFilePath deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
          throws JsonParseException {
          String p = (String)context.deserialize(json, String.class);
          if (p == null) return null;
          return LocalFilePath.create(NodeInterpreterUtil.convertRemotePathToLocal(p, interpreter));
        }
      })
      .create();

    assert gson != null;
    return gson;
  }

  @NotNull
  public static Gson getGson(@NotNull JSLanguageServiceBase serviceBase) {
    // Prefers the Gson of a Node std protocol attached to the service's queue, which carries
    // interpreter-specific path adapters, and falls back to the shared JSLanguageServiceQueue.GSON
    // otherwise.
    JSLanguageServiceQueue queue = serviceBase.getProcess();

    if (queue != null && queue instanceof JSLanguageServiceQueueImpl) {
      JSLanguageServiceNodeStdProtocolBase protocol = (JSLanguageServiceNodeStdProtocolBase) ObjectUtils.tryCast(
        ((JSLanguageServiceQueueImpl)queue).getProtocol(),
        JSLanguageServiceNodeStdProtocolBase.class
      );

      if (protocol != null) {
        Gson gson = protocol.getGson();
        assert gson != null;
        return gson;
      }
    }

    assert JSLanguageServiceQueue.GSON != null;
    return JSLanguageServiceQueue.GSON;
  }

  public static String getDebugOptions(@NotNull String serviceName) {
    // Returns null when the per-service property is not set.
    return System.getProperty("idea.javascript.language.service.debug.options." + serviceName);
  }

  /** The text with its line breaks turned into the separator the file is saved with. */
  public static @NotNull CharSequence convertLineSeparatorsToFileOriginal(@NotNull com.intellij.openapi.project.Project project,
                                                                          @NotNull CharSequence sequence,
                                                                          @NotNull com.intellij.openapi.vfs.VirtualFile file) {
    // The separator recorded for this file is used, and every \r\n, \r or \n in the text is
    // replaced with it.
    String separator = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getLineSeparator(file, project);
    return StringUtil.convertLineSeparators(sequence.toString(), separator);
  }
}
