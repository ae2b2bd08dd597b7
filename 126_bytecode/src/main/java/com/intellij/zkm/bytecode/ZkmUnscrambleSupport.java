/*
 * Plugs the change-log format into the platform's stack-trace analysis. unscramble reads the log
 * file named by logName and builds a Bytecode view over the project's compiler output folder, with
 * the signature and invocation readers sharing one TypeFactory. It hands both to TranslatorImpl
 * and returns the translated text. Any IO or translation failure is logged as a warning and gives
 * null.
 */
package com.intellij.zkm.bytecode;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.CompilerProjectExtension;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.unscramble.UnscrambleSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stack-trace analysis of obfuscated code: the log file is the obfuscator's change log, and
 * the project's compiled classes tell apart the methods that share an obfuscated name.
 */
public class ZkmUnscrambleSupport implements UnscrambleSupport {
  private static final Logger LOG = Logger.getInstance(ZkmUnscrambleSupport.class);

  @Override
  public @NotNull String getPresentableName() {
    return "ZKM change log";
  }

  @Override
  public @Nullable String unscramble(@NotNull Project project, @NotNull String text, @NotNull String logName, @Nullable JComponent settings) {
    VirtualFile output = CompilerProjectExtension.getInstance(project).getCompilerOutput();
    TypeFactory types = new TypeFactory();
    // The log reader is closed after translation, also when it throws; ChangelogReader.read
    // consumes the whole log before translate starts.
    try (BufferedReader log = Files.newBufferedReader(Path.of(logName))) {
      // A project without compiler output gets a provider with no root, whose contains answers
      // false for every class.
      Bytecode bytecode = new BytecodeImpl(new OutputClassProvider(output == null ? null : Path.of(output.getPath())),
                                           new SignatureReaderImpl(types), new InvocationReaderImpl(types));
      return new TranslatorImpl(ChangelogReader.read(log), bytecode).translate(text);
    }
    catch (IOException | TranslationException e) {
      LOG.warn(e);
      return null;
    }
  }

  /**
   * The class files under the compiler output folder (none when the project has no output).
   */
  private static final class OutputClassProvider implements ClassProvider {
    private final @Nullable Path myRoot;

    OutputClassProvider(@Nullable Path root) {
      myRoot = root;
    }

    @Override
    public boolean contains(@NotNull String className) {
      // The null check must come first, since file() resolves against myRoot.
      return myRoot != null && Files.isRegularFile(file(className));
    }

    @Override
    public @NotNull InputStream getInputStream(@NotNull String className) throws IOException {
      return Files.newInputStream(file(className));
    }

    private Path file(String className) {
      // Only dots become slashes, so com.x.Service maps to root/com/x/Service.class, and a '$' in
      // a nested class name stays in the file name.
      return myRoot.resolve(className.replace('.', '/') + ".class");
    }
  }
}
