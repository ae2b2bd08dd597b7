/*
 * Opens a temporary directory as a project and checks two compiler UI pieces there: the editor
 * banner for a .ts file, and the compiler-directory field of the version panel. The banner
 * provider is taken from the registered editor-notification extensions rather than constructed, so
 * its registration is tested as well. The panel test types a path padded with spaces, applies it,
 * and reads the value back from the project's compiler settings.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.vfs.LocalFileSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComponent;
import javax.swing.JLabel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The banner above a TypeScript file of the opened project while the compiler is off. */
class TypeScriptCompilerEditorNotificationProviderTest {
  @BeforeAll
  static void registerFileTypes() {
    JSFileTypesForTests.register();
  }

  @Test
  void theBannerShowsItsTextsInTheGutterColourWhileTheCompilerIsOff(@TempDir Path dir) throws Exception {
    Path ts = Files.writeString(dir.resolve("a.ts"), "let a = 1;\n");
    // The project is opened on the directory that holds a.ts, so the file belongs to the opened
    // project.
    Project project = ProjectManager.getInstance().openProject(dir);
    TypeScriptCompilerEditorNotificationProvider provider =
      Arrays.stream(ExtensionPointName.create("com.intellij.editorNotificationProvider").getExtensions(project))
        .filter(TypeScriptCompilerEditorNotificationProvider.class::isInstance)
        .map(TypeScriptCompilerEditorNotificationProvider.class::cast).findFirst().orElseThrow();
    // The file editor carries no answers at all, so the banner's content can depend only on the
    // file and the project's current compiler settings.
    JComponent banner = provider.createNotificationPanel(LocalFileSystem.getInstance().findFileByIoFile(ts.toFile()),
                                                         TestElements.of(FileEditor.class, Map.of()));
    assertNotNull(banner);
    assertEquals(EditorColorsManager.getInstance().getGlobalScheme().getColor(EditorColors.GUTTER_BACKGROUND), banner.getBackground());
    // Each child is cast to JLabel, so a child of any other kind fails the test with a
    // ClassCastException before the list is compared.
    assertEquals(List.of("The TypeScript compiler is disabled. Enable it to compile TypeScript files to JavaScript?",
                         "Enable", "No", "Configure"),
                 Arrays.stream(banner.getComponents()).map(label -> ((JLabel)label).getText()).toList());
  }

  @Test
  void aCompilerDirectoryWithSpacesAroundIsStoredTrimmedAndThePageIsThenUnmodified(@TempDir Path dir) throws Exception {
    Project project = ProjectManager.getInstance().openProject(dir);
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    // The directory field is taken as child 1 of the panel, so a layout change that moves it
    // breaks the cast on the next line.
    TypeScriptCompilerVersionPanel panel = new TypeScriptCompilerVersionPanel(project, settings);
    ((TextFieldWithBrowseButton)panel.getComponent(1)).setText(" /ts/lib ");
    panel.apply();

    // apply stores the text trimmed, e.g. " /ts/lib " becomes "/ts/lib". isModified is then
    // expected to be false even though the field still holds the padded text, so its comparison
    // must ignore the spaces too.
    assertEquals("/ts/lib", settings.getTypeScriptServiceDirectory());
    assertFalse(panel.isModified());
  }
}
