/*
 * Exposes JavaScript-related icons as constants grouped into nested holder classes by area, such
 * as build tools, file types, test frameworks and TypeScript. Every constant comes from the single
 * private load helper, which asks the platform IconManager for the SVG at an absolute resource
 * path resolved against this class. Each nested class is a separate Java class, so its static
 * fields are initialized when that nested class is first used. Touching Nodejs.Yarn therefore
 * loads the three Nodejs icons but none of the Typescript ones.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class JavaScriptLanguageIcons {
  /**
   * Passing JavaScriptLanguageIcons.class ties the lookup to this class's class loader, so the
   * leading-slash paths below must exist as resources visible to that loader rather than to the
   * caller's.
   */
  @NotNull
  private static Icon load(@NotNull String path) {
    Icon icon = IconManager.getInstance().getIcon(path, JavaScriptLanguageIcons.class);
    return icon;
  }

  /**
   * Grunt and Npm are initialized independently of BuildTools itself, so referencing
   * BuildTools.Gulp16 loads the three BuildTools icons without loading the Grunt or Npm ones.
   */
  public static final class BuildTools {
    @NotNull
    public static final Icon Gulp16 = load("/icons/buildTools/gulp16.svg");
    @NotNull
    public static final Icon BuildToolTask = load("/icons/buildTools/buildToolTask.svg");
    @NotNull
    public static final Icon Gulp_toolwindow = load("/icons/buildTools/gulp_toolwindow.svg");

    public static final class Grunt {
      @NotNull
      public static final Icon Grunt = load("/icons/buildTools/grunt/grunt.svg");
      @NotNull
      public static final Icon Grunt_toolwindow = load("/icons/buildTools/grunt/grunt_toolwindow.svg");
    }

    public static final class Npm {
      @NotNull
      public static final Icon Npm_13 = load("/icons/buildTools/npm/npm_13.svg");
      @NotNull
      public static final Icon Npm_16 = load("/icons/buildTools/npm/npm_16.svg");
    }
  }

  public static final class FileTypes {
    @NotNull
    public static final Icon Eslint = load("/icons/fileTypes/eslint.svg");
    @NotNull
    public static final Icon JestSnapshot = load("/icons/fileTypes/jestSnapshot.svg");
    @NotNull
    public static final Icon JsHint = load("/icons/fileTypes/jsHint.svg");
    @NotNull
    public static final Icon JsTestFile = load("/icons/fileTypes/jsTestFile.svg");
    @NotNull
    public static final Icon Jsx_test_file = load("/icons/fileTypes/jsx_test_file.svg");
    @NotNull
    public static final Icon Stylelint = load("/icons/fileTypes/stylelint.svg");
    @NotNull
    public static final Icon TypeScriptTest = load("/icons/fileTypes/TypeScriptTest.svg");
  }

  public static final class Flowjs {
    @NotNull
    public static final Icon Flow13 = load("/icons/flowjs/Flow13.svg");
  }

  public static final class Jest {
    @NotNull
    public static final Icon Jest = load("/icons/jest/jest.svg");
    @NotNull
    public static final Icon SnapshotGutter = load("/icons/jest/snapshotGutter.svg");
  }

  public static final class Library {
    @NotNull
    public static final Icon JsCompact = load("/icons/library/jsCompact.svg");
    @NotNull
    public static final Icon JsLibrary = load("/icons/library/jsLibrary.svg");
    @NotNull
    public static final Icon JsSource = load("/icons/library/jsSource.svg");
  }

  public static final class Logos {
    @NotNull
    public static final Icon Foundation = load("/icons/logos/Foundation.svg");
    @NotNull
    public static final Icon Jsx_16 = load("/icons/logos/jsx_16.svg");
    @NotNull
    public static final Icon Twitter_bootstrap_logo = load("/icons/logos/twitter-bootstrap-logo.svg");
  }

  public static final class Nodejs {
    @NotNull
    public static final Icon Nodejs = load("/icons/nodejs/nodejs.svg");
    @NotNull
    public static final Icon Express = load("/icons/nodejs/express.svg");
    @NotNull
    public static final Icon Yarn = load("/icons/nodejs/yarn.svg");
  }

  public static final class Protractor {
    @NotNull
    public static final Icon Protractor = load("/icons/protractor/protractor.svg");
  }

  /**
   * Testing declares no icons of its own; its only content is the Vitest holder, whose single
   * field is initialized when Vitest is first accessed.
   */
  public static final class Testing {
    public static final class Vitest {
      @NotNull
      public static final Icon Vitest = load("/icons/testing/vitest/vitest.svg");
    }
  }

  /**
   * These fields share one class, so the first access to any of them runs the static initializer
   * and loads all four TypeScript icons together.
   */
  public static final class Typescript {
    @NotNull
    public static final Icon CompileTypeScript = load("/icons/typescript/CompileTypeScript.svg");
    @NotNull
    public static final Icon CompileCurrentFile1 = load("/icons/typescript/CompileCurrentFile1.svg");
    @NotNull
    public static final Icon CompileCurrentFile2 = load("/icons/typescript/CompileCurrentFile2.svg");
    @NotNull
    public static final Icon TypeScript_Compiler = load("/icons/typescript/TypeScript_Compiler.svg");
  }
}
