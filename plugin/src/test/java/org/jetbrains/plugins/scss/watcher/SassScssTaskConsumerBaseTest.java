package org.jetbrains.plugins.scss.watcher;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.TaskOptions;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The "Sass/SCSS to CSS" watcher template and which files it is offered on. */
class SassScssTaskConsumerBaseTest {
  private static final Language SCSS = new Language("SCSS") { };
  private static final LanguageFileType SCSS_FILE_TYPE = new LanguageFileType(SCSS) {
    @Override
    public String getName() {
      return "SCSS";
    }

    @Override
    public String getDefaultExtension() {
      return "scss";
    }
  };
  private final SassScssTaskConsumerBase consumer = new SassScssTaskConsumerBase(SCSS_FILE_TYPE, "sass", "Compiles .scss files into .css files");

  private static VirtualFile file(String name) {
    return new VirtualFile() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getPath() {
        return "/styles/" + name;
      }
    };
  }

  @Test
  void templateRunsSassUpdateIntoACssFileBesideTheSource() {
    TaskOptions options = consumer.getOptionsTemplate();
    assertEquals("SCSS", options.getName());
    assertEquals("scss", options.getFileExtension());
    assertEquals("--no-cache --update $FileName$:$FileNameWithoutExtension$.css", options.getArguments());
    assertEquals("$FileNameWithoutExtension$.css:$FileNameWithoutExtension$.css.map", options.getOutput());
    assertEquals("$FileDir$", options.getWorkingDir());
  }

  @Test
  void partialsAreCompiledOnlyWhenAskedFor() {
    EnvironmentVariablesData none = EnvironmentVariablesData.create(Map.of(), true);
    assertTrue(consumer.isAvailable(file("main.scss"), none));
    assertFalse(consumer.isAvailable(file("_base.scss"), none));
    assertTrue(consumer.isAvailable(file("_base.scss"), EnvironmentVariablesData.create(Map.of("COMPILE_PARTIAL", "true"), true)));
    assertFalse(consumer.isAvailable(file("_base.scss"), EnvironmentVariablesData.create(Map.of("COMPILE_PARTIAL", "yes"), true)));
    assertFalse(consumer.isAvailable(file("main.css"), none));
  }
}
