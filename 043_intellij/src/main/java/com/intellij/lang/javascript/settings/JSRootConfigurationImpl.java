/*
 * Keeps the JavaScript settings as strings in the project's PropertiesComponent, one key per
 * setting, and returns defaults when a key is absent. Storing a language level also updates
 * JavaScript library mappings according to the level's features. storeLanguageLevelWithProgress
 * reparses the project's JavaScript files in a background task when the old and new levels fall in
 * different groups. Booleans are written with Boolean.toString and read back with Boolean.valueOf.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.FileContentUtil;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRootConfigurationImpl extends JSRootConfiguration {
  public static final String JS_LANGUAGE_LEVEL_PROPERTY_NAME = "JavaScriptLanguageLevel";
  public static final String JS_PREFER_STRICT_PROPERTY_NAME = "JavaScriptPreferStrict";
  public static final String JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME = "JavaScriptWeakerCompletionTypeGuess";
  /**
   * Returned when the properties component is null or no value is stored; the next constant plays
   * the same role for the completion flag.
   */
  private static final boolean JS_PREFER_STRICT_DEFAULT = false;
  private static final boolean JS_WEAKER_COMPLETION_TYPE_GUESS_DEFAULT = true;

  private final Project myProject;
  private final PropertiesComponent myPropertiesComponent;

  public JSRootConfigurationImpl(Project project) {
    myProject = project;
    myPropertiesComponent = PropertiesComponent.getInstance(project);
  }

  @Override
  public void storeLanguageLevel(JSLanguageLevel languageLevel) {
    // A null level removes the stored key, so later reads of the level return the default.
    if (languageLevel == null){
      unsetLanguageLevel();
      return;
    }
    myPropertiesComponent.setValue(JS_LANGUAGE_LEVEL_PROPERTY_NAME, languageLevel.getId());
    JSLibraryMappings mappings = ServiceManager.getService(myProject, JSLibraryMappings.class);
    // The ES5 library mapping follows the level both ways: it is added for ES5-compatible levels
    // and removed for all others.
    if (languageLevel.isES5Compatible()) {
      mappings.associate(null, "HTML5 / EcmaScript 5", true);
    } else {
      mappings.disassociate(null, "HTML5 / EcmaScript 5");
    }
    if (languageLevel.isXmlEnabled()) {
      mappings.associate(null, "HTML", true);
    }
  }

  @Override
  public void unsetLanguageLevel() {
    myPropertiesComponent.unsetValue(JS_LANGUAGE_LEVEL_PROPERTY_NAME);
  }

  @Override
  public void storeLanguageLevelWithProgress(JSLanguageLevel languageLevel) {
    // Read before storing, because storeLanguageLevel overwrites the key that getLanguageLevel
    // reads.
    final JSLanguageLevel oldLanguageLevel = getLanguageLevel();
    storeLanguageLevel(languageLevel);
    // Levels inside one set skip the reparse. Going from JS_1_6 to JS_1_8 stays within the second
    // set and skips it, while ES5 to JS_1_8_5 crosses sets and triggers a reparse.
    final EnumSet<JSLanguageLevel> JS15Set = EnumSet.of(JSLanguageLevel.ofId("JS_1_5"), JSLanguageLevel.ES5);
    final EnumSet<JSLanguageLevel> JS16Set = EnumSet.of(JSLanguageLevel.ofId("JS_1_6"), JSLanguageLevel.ofId("JS_1_7"), JSLanguageLevel.ofId("JS_1_8"), JSLanguageLevel.JS_1_8_5);
    final boolean skipReparse =
      (oldLanguageLevel == languageLevel ||
      (JS15Set.contains(oldLanguageLevel) && JS15Set.contains(languageLevel)) ||
      (JS16Set.contains(oldLanguageLevel) && JS16Set.contains(languageLevel)));
    if (!skipReparse) {
      // The false argument makes the background task non-cancellable.
      final Task.Backgroundable task = new Task.Backgroundable(myProject, "Applying new JavaScript language version", false) {
        @Override
        public void run(@NotNull final ProgressIndicator indicator) {
          final Collection<VirtualFile> jsFiles = new ArrayList<VirtualFile>();
          // Without a base directory no files are collected, and the reparse runs on an empty
          // list.
          VirtualFile baseDir = myProject.getBaseDir();
          if (baseDir != null) {
            FileBasedIndex.getInstance().iterateIndexableFiles(new ContentIterator() {
              public boolean processFile(final VirtualFile indexedFile) {
                if (JavaScriptFileType.INSTANCE == indexedFile.getFileType()) {
                  jsFiles.add(indexedFile);
                }
                // Returning true keeps the index walk going, so every indexable file is visited.
                return true;
              }
            }, myProject, indicator);
          }
          // The file list is collected in the background first; the reparse itself then runs on
          // the event dispatch thread with NON_MODAL modality, and the task waits for it.
          ApplicationManager.getApplication().invokeAndWait(new Runnable() {
            public void run() {
              FileContentUtil.reparseFiles(myProject, jsFiles, !myProject.isDefault());
            }
          }, ModalityState.NON_MODAL);
        }
      };
      ProgressManager.getInstance().run(task);
    }
    else {
      // Even when no file needs a new parse, reparseFiles is still called, with an empty list.
      FileContentUtil.reparseFiles(myProject, Collections.<VirtualFile>emptyList(), !myProject.isDefault());
    }
  }

  @Override
  @NotNull
  public JSLanguageLevel getLanguageLevel() {
    final String storedLanguageLevelId = loadLanguageLevelId();
    return storedLanguageLevelId == null ? JSLanguageLevel.DEFAULT : JSLanguageLevel.ofId(storedLanguageLevelId);
  }

  @Override
  @Nullable
  public String loadLanguageLevelId() {
    // A missing component yields null, the same as an absent key.
    return myPropertiesComponent == null ? null : myPropertiesComponent.getValue(JS_LANGUAGE_LEVEL_PROPERTY_NAME);
  }

  @Override
  public void storePreferStrict(final boolean preferStrict) {
    myPropertiesComponent.setValue(JS_PREFER_STRICT_PROPERTY_NAME, Boolean.toString(preferStrict));
  }

  @Override
  public boolean getPreferStrict() {
    if (myPropertiesComponent == null) return JS_PREFER_STRICT_DEFAULT;
    final String storedValue = myPropertiesComponent.getValue(JS_PREFER_STRICT_PROPERTY_NAME);
    // Boolean.valueOf returns true only for "true", ignoring case, so any other stored text reads
    // as false.
    return storedValue == null ? JS_PREFER_STRICT_DEFAULT : Boolean.valueOf(storedValue);
  }

  @Override
  public void storeWeakerCompletionTypeGuess(boolean weakerCompletionTypeGuess) {
    myPropertiesComponent.setValue(JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME, Boolean.toString(weakerCompletionTypeGuess));
  }

  @Override
  public boolean isWeakerCompletionTypeGuess() {
    if (myPropertiesComponent == null) return JS_WEAKER_COMPLETION_TYPE_GUESS_DEFAULT;
    final String storedValue = myPropertiesComponent.getValue(JS_WEAKER_COMPLETION_TYPE_GUESS_PROPERTY_NAME);
    return storedValue == null ? JS_WEAKER_COMPLETION_TYPE_GUESS_DEFAULT : Boolean.valueOf(storedValue);
  }
}
