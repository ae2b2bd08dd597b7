/*
 * Receives every message ajc emits and turns the ones it recognizes into JPS build messages, then
 * passes each message on to the MessageHandler base. INFO lines matching "compiling ..." become
 * progress updates, and "woven class X (from Y)" lines register a class file as an output of
 * source Y. WEAVEINFO becomes an INFO message, warnings and errors become compiler messages with a
 * position when one is known, and FAIL or ABORT become internal-error messages. Any message of
 * ERROR or higher severity sets a flag that the caller reads after the run.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.util.PathUtilRt;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aspectj.bridge.IMessage;
import org.aspectj.bridge.ISourceLocation;
import org.aspectj.bridge.MessageHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.builders.storage.BuildDataCorruptedException;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;
import org.jetbrains.jps.incremental.messages.ProgressMessage;

public class AjCompilerMessageHandler extends MessageHandler {
  /**
   * matches() is used with both patterns, so each must cover the whole text. PROGRESS group 1 is
   * the path being compiled; WOVEN_CLASS group 1 is the class name and group 2 the source path.
   */
  private static final Pattern PROGRESS = Pattern.compile("compiling (.+)");
  private static final Pattern WOVEN_CLASS = Pattern.compile("woven class (.+) \\(from (.+)\\)");

  private final CompileContext myContext;
  @Nullable private final ModuleLevelBuilder.OutputConsumer myOutputConsumer;
  @NotNull private final ModuleBuildTarget myTarget;

  /**
   * Only ever set to true, so one handler instance reflects one whole compiler run.
   */
  private boolean myHasErrors = false;

  public AjCompilerMessageHandler(@NotNull CompileContext context,
                                  @Nullable ModuleLevelBuilder.OutputConsumer outputConsumer,
                                  @NotNull ModuleBuildTarget target) {
    myContext = context;
    myOutputConsumer = outputConsumer;
    myTarget = target;
  }

  public boolean hasErrors() {
    return myHasErrors;
  }

  @Override
  public boolean handleMessage(IMessage msg) {
    IMessage.Kind kind = msg.getKind();
    String text = msg.getMessage();
    ISourceLocation location = msg.getSourceLocation();

    if (AjJpsCompiler.LOG.isDebugEnabled()) {
      AjJpsCompiler.LOG.debug(kind + ": '" + text + "' @" + location);
    }

    //noinspection ConstantConditions
    if (IMessage.Kind.COMPARATOR.compare(kind, IMessage.ERROR) >= 0) {
      myHasErrors = true;
    }

    BuildMessage message = null;
    if (kind == IMessage.INFO) {
      Matcher compiling = PROGRESS.matcher(text);
      if (compiling.matches()) {
        String path = compiling.group(1);
        // Only the file name is shown: "compiling /src/a/Foo.java" shows Foo.java in the progress
        // text.
        message = new ProgressMessage(AjJpsBundle.message("aj.progress.compiling", PathUtilRt.getFileName(path)));
      }
      else if (myOutputConsumer != null) {
        Matcher woven = WOVEN_CLASS.matcher(text);
        if (woven.matches()) {
          String fqn = woven.group(1);
          String source = woven.group(2);
          // Example: "woven class com.x.Foo (from /src/com/x/Foo.java)" maps <output
          // dir>/com/x/Foo.class to that source file.
          File output = new File(myTarget.getOutputDir(), fqn.replace('.', File.separatorChar) + ".class");
          try {
            myOutputConsumer.registerOutputFile(myTarget, output, Collections.singletonList(source));
          }
          catch (IOException e) {
            // handleMessage cannot throw IOException, so the failure is rethrown as an unchecked
            // BuildDataCorruptedException.
            throw new BuildDataCorruptedException(e);
          }
        }
      }
    }
    else if (kind == IMessage.WEAVEINFO) {
      message = new WeaveMessage(text);
    }
    else if (kind == IMessage.WARNING || kind == IMessage.ERROR) {
      BuildMessage.Kind buildKind = (kind == IMessage.ERROR) ? BuildMessage.Kind.ERROR : BuildMessage.Kind.WARNING;
      // Without a usable location, the message carries no file. Otherwise file path, line and
      // column are passed, and the three -1 values mark the offsets as unknown.
      if (location == null || location == ISourceLocation.EMPTY) {
        message = new CompilerMessage(AjBuilderBase.ID, buildKind, text);
      }
      else {
        int line = location.getLine();
        int col = location.getColumn();
        message = new CompilerMessage(AjBuilderBase.ID, buildKind, text, location.getSourceFile().getPath(), -1L, -1L, -1L, line, col);
      }
    }
    else if (kind == IMessage.FAIL || kind == IMessage.ABORT) {
      message = new CompilerMessage(AjBuilderBase.ID, BuildMessage.Kind.ERROR, AjJpsBundle.message("aj.internal", text));
    }

    if (message != null) {
      myContext.processMessage(message);
    }

    // The base handler still receives and keeps every message, and its result is what ajc sees.
    return super.handleMessage(msg);
  }

  public static class WeaveMessage extends CompilerMessage {
    public WeaveMessage(String message) {
      super(AjBuilderBase.ID, BuildMessage.Kind.INFO, message);
    }
  }
}
