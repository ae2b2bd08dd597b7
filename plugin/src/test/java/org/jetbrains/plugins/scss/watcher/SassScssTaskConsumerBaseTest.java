package org.jetbrains.plugins.scss.watcher;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The "Sass/SCSS to CSS" file watcher: its command line and which files it compiles. */
class SassScssTaskConsumerBaseTest {
  private static final LanguageFileType SCSS = new LanguageFileType(new Language("ScssWatcherTest") { }) {
    @Override
    public @NotNull String getName() {
      return "SCSS";
    }

    @Override
    public @NotNull String getDefaultExtension() {
      return "scss";
    }
  };

  private static VirtualFile file(String name, FileType type) {
    return new LightVirtualFile(name) {
      @Override
      public FileType getFileType() {
        return type;
      }
    };
  }

  @Test
  void templateCompilesTheFileToCssAndAMap() {
    TaskOptions options = new SassScssTaskConsumerBase(SCSS, "scss", "Compiles .scss files into .css files").getOptionsTemplate();
    // named after the file type's language
    assertEquals("ScssWatcherTest", options.getName());
    assertEquals("scss", options.getFileExtension());
    assertEquals("--no-cache --update $FileName$:$FileNameWithoutExtension$.css", options.getArguments());
    assertEquals("$FileNameWithoutExtension$.css:$FileNameWithoutExtension$.css.map", options.getOutput());
    assertEquals("$FileDir$", options.getWorkingDir());
  }

  @Test
  void partialsCompileOnlyWhenCompilePartialIsTrue() {
    SassScssTaskConsumerBase consumer = new SassScssTaskConsumerBase(SCSS, "scss", "");
    EnvironmentVariablesData none = EnvironmentVariablesData.DEFAULT;
    EnvironmentVariablesData partial = EnvironmentVariablesData.create(Map.of("COMPILE_PARTIAL", "true"), true);
    EnvironmentVariablesData noPartial = EnvironmentVariablesData.create(Map.of("COMPILE_PARTIAL", "no"), true);

    assertTrue(consumer.isAvailable(file("main.scss", SCSS), none));
    assertFalse(consumer.isAvailable(file("_vars.scss", SCSS), none));
    assertFalse(consumer.isAvailable(file("_vars.scss", SCSS), noPartial));
    assertTrue(consumer.isAvailable(file("_vars.scss", SCSS), partial));
    // another file type is never compiled, partial or not
    assertFalse(consumer.isAvailable(file("_vars.css", null), partial));
  }
}
