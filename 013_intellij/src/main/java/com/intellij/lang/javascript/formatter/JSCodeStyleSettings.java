/*
 * Holds JavaScript formatting and import preferences as public fields, with static helpers that
 * find the right settings object for a PSI element and read one value from it. Lookups go through
 * getSettings, which picks a settings class for the element's dialect through JSHandlersFactory
 * and fetches that instance from the project's current code style settings. Tri-state import
 * options in BooleanWithGlobalOption fall back to application-wide JSApplicationSettings or a
 * Registry key when set to GLOBAL. After the base class reads stored values, readExternal converts
 * a few legacy option names into their current fields.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCodeStyleSettings extends CustomCodeStyleSettings {
  /**
   * Starting value of JSX_ATTRIBUTE_VALUE.
   */
  public static final JSXAttributeValuePresentation DEFAULT_JSX_VALUE = JSXAttributeValuePresentation.BRACES;
  public int INDENT_PACKAGE_CHILDREN = 0;

  public boolean USE_SEMICOLON_AFTER_STATEMENT = true;
  public boolean FORCE_SEMICOLON_STYLE = false;
  /**
   * Fallback passed to Registry.is when reading the explicit-extension key, in both
   * isUseExplicitJSExtension and setUseExplicitJSExtension.
   */
  protected static final boolean DEFAULT_USE_EXPLICIT_JS_EXTENSION = false;

  public boolean SPACE_BEFORE_TYPE_COLON = false;
  public boolean SPACE_AFTER_TYPE_COLON = true;

  public boolean SPACE_BEFORE_GENERATOR_MULT = false;
  public boolean SPACE_AFTER_GENERATOR_MULT = true;


  /**
   * Names of legacy options that readExternal looks for in stored settings and converts into the
   * current fields.
   */
  public static final String OLD_SPACES_NEAR_TYPE_FIELD = "SPACES_NEAR_TYPE";
  public static final String OLD_ALIGN_MULTIPLE_VARS_FIELD = "ALIGN_MULTILINE_VAR_DECLARATION";
  public static final String OLD_ALIGN_MULTIPLE_ASSIGNMENTS_FIELD = "ALIGN_MULTIPLE_ASSIGNMENTS";

  /**
   * Legacy integer values of SPACES_NEAR_TYPE as readExternal maps them: 1 sets both type-colon
   * spaces, 2 sets only SPACE_AFTER_TYPE_COLON, 3 sets only SPACE_BEFORE_TYPE_COLON.
   */
  public static final int OLD_BOTH_SPACES = 1;
  public static final int OLD_SPACE_BEFORE_TYPE = 2;
  public static final int OLD_SPACE_BEFORE_TYPE_COLON = 3;

  public String FIELD_PREFIX = "_";
  public String PROPERTY_PREFIX = "";
  public JSFileNameStyle FILE_NAME_STYLE = JSFileNameStyle.RELAXED;

  public static final int DO_NOT_INDENT = 0;
  public static final int INDENT = 1;

  public boolean SPACE_BEFORE_PROPERTY_COLON = false;
  public boolean SPACE_AFTER_PROPERTY_COLON = true;

  /**
   * Holds one of DO_NOT_ALIGN, ALIGN_ON_VALUE or ALIGN_ON_COLON, declared just below; using them
   * before their declaration compiles because they are static constants.
   */
  public int ALIGN_OBJECT_PROPERTIES = DO_NOT_ALIGN;

  public static final int DO_NOT_ALIGN = 0;
  public static final int ALIGN_ON_VALUE = 1;
  public static final int ALIGN_ON_COLON = 2;

  /**
   * Holds DO_NOT_ALIGN, ALIGN_MULTIPLE_VARS or ALIGN_MULTIPLE_ASSIGNMENTS; readExternal may set it
   * from legacy boolean options.
   */
  public int ALIGN_VAR_STATEMENTS = DO_NOT_ALIGN;

  public static final int  ALIGN_MULTIPLE_VARS = 1;
  public static final int ALIGN_MULTIPLE_ASSIGNMENTS = 2;

  public boolean SPACE_AFTER_DOTS_IN_REST_PARAMETER = false;
  public boolean SPACE_BEFORE_FUNCTION_LEFT_PARENTH = true;
  public boolean SPACE_BEFORE_CLASS_LBRACE = true;

  public boolean REFORMAT_C_STYLE_COMMENTS = false;

  public boolean USE_PUBLIC_MODIFIER = false;

  public boolean USE_DOUBLE_QUOTES = true;
  public boolean FORCE_QUOTE_STYlE = false;

  public boolean COMMA_ON_NEW_LINE = false;

  @NotNull
  public TrailingCommaOption ENFORCE_TRAILING_COMMA = TrailingCommaOption.Keep;

  /**
   * getJSXAttributeValue reads this field from the base JSCodeStyleSettings instance only,
   * whatever the element's dialect.
   */
  public JSXAttributeValuePresentation JSX_ATTRIBUTE_VALUE = DEFAULT_JSX_VALUE;

  /**
   * GLOBAL means isUseExplicitJSExtension reads the registry key instead of this field.
   */
  @NotNull
  public BooleanWithGlobalOption USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;
  public int VAR_DECLARATION_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED;
  public int OBJECT_LITERAL_WRAP = CommonCodeStyleSettings.CHOP_DOWN_IF_LONG;
  public int IMPORTS_WRAP = CommonCodeStyleSettings.CHOP_DOWN_IF_LONG;
  public int UNION_TYPES_WRAP = CommonCodeStyleSettings.CHOP_DOWN_IF_LONG;

  //spacing
  public boolean SPACES_WITHIN_OBJECT_LITERAL_BRACES = false;
  public boolean SPACES_WITHIN_IMPORTS = false;
  public boolean ALIGN_IMPORTS = false;
  public boolean SPACES_WITHIN_UNION_TYPES = true;

  public boolean INDENT_CHAINED_CALLS = true;
  public boolean USE_CHAINED_CALLS_GROUP_INDENTS = false;
  public boolean CHAINED_CALL_DOT_ON_NEW_LINE = true;

  public boolean SPACE_AROUND_ARROW_FUNCTION_OPERATOR = true;
  public boolean SPACE_BEFORE_ASYNC_ARROW_LPAREN = true;
  public boolean SPACES_WITHIN_OBJECT_TYPE_BRACES = true;
  public int BLANK_LINES_AROUND_FUNCTION = 1;
  public boolean SPACES_WITHIN_INTERPOLATION_EXPRESSIONS = false;

  public boolean IMPORT_SORT_MEMBERS = true;
  public boolean IMPORT_SORT_MODULE_NAME = false;


  @CommonCodeStyleSettings.BraceStyleConstant
  public int FUNCTION_EXPRESSION_BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;

  /**
   * Comma-separated list that getBlacklistImports splits into an array.
   */
  public String BLACKLIST_IMPORTS = "";

  /**
   * Tri-state option where GLOBAL defers to a wider setting. GLOBAL.toBoolean returns null, so
   * callers must test for GLOBAL before unboxing the result into a boolean, as the is… methods
   * here do.
   */
  public enum BooleanWithGlobalOption {
    GLOBAL {
      @Override
      public Boolean toBoolean() {
        return null;
      }
    },
    TRUE {
      @Override
      public Boolean toBoolean() {
        return Boolean.TRUE;
      }
    },
    FALSE {
      @Override
      public Boolean toBoolean() {
        return Boolean.FALSE;
      }
    };

    public abstract Boolean toBoolean();
  }

  /**
   * Maps a plain boolean to TRUE or FALSE; it never yields GLOBAL.
   */
  @SuppressWarnings("deprecation")
  @NotNull
  protected static BooleanWithGlobalOption convertToBooleanWithGlobalOption(boolean value) {
    //noinspection ConstantConditions
    return value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  /**
   * Each constant carries a bundle key, and getPresentableText resolves it through JSBundle, so
   * the shown text depends on the loaded messages.
   */
  public enum JSFileNameStyle implements PresentableEnumCellRenderer.PresentableEnum {
    RELAXED("js.code.style.file.name.relaxed.style"),
    CAMEL_CASE("js.code.style.file.name.camel.style"),
    PASCAL_CASE("js.code.style.file.name.pascal.style"),
    SNAKE_CASE("js.code.style.file.name.snake.style"),
    LISP_CASE("js.code.style.file.name.lisp.style"),
    MIXED("js.code.style.file.name.mixed.style");

    private final String myKey;

    JSFileNameStyle(String key) {
      myKey = key;
    }

    @Override
    public String getPresentableText() {
      return JSBundle.message(myKey);
    }
  }

  /**
   * toString returns the localized bundle message instead of the constant name, so code needing a
   * stable identifier should use name() or the key field.
   */
  public enum JSXAttributeValuePresentation {
    QUOTES("jsx.code.style.attribute.default.value.quotes"),
    BRACES("jsx.code.style.attribute.default.value.braces"),
    TYPE_BASED("jsx.code.style.attribute.default.value.typebased"),
    NONE("jsx.code.style.attribute.default.value.none");

    public final String key;

    JSXAttributeValuePresentation(String key) {this.key = key;}

    @Override
    public String toString() {
      return JSBundle.message(this.key);
    }
  }

  public enum TrailingCommaOption {
    Keep,
    Remove,
    WhenMultiline
  }


  /**
   * Merge and absolute-path options start at GLOBAL and defer to application settings, while node
   * resolution starts at TRUE.
   */
  @SuppressWarnings("deprecation")
  public BooleanWithGlobalOption IMPORT_MERGE_MEMBERS = BooleanWithGlobalOption.GLOBAL;
  @SuppressWarnings("deprecation")
  public BooleanWithGlobalOption IMPORT_PREFER_ABSOLUTE_PATH = BooleanWithGlobalOption.GLOBAL;
  public BooleanWithGlobalOption IMPORT_USE_NODE_RESOLUTION = BooleanWithGlobalOption.TRUE;

  /**
   * Uses "JSCodeStyleSettings" as the tag name; readExternal looks up the stored child element
   * under this name.
   */
  protected JSCodeStyleSettings(final CodeStyleSettings container) {
    super("JSCodeStyleSettings", container);
  }

  /**
   * Lets subclasses store their settings under their own tag name.
   */
  protected JSCodeStyleSettings(@NonNls String tagName, CodeStyleSettings container) {
    super(tagName, container);
  }

  /**
   * Returns ";" or an empty string, so callers can append the result directly after a statement.
   */
  public static String getSemicolon(@NotNull PsiElement context) {
    return getSettings(context).USE_SEMICOLON_AFTER_STATEMENT ? ";" : "";
  }

  /**
   * For a JSElement the settings class comes from the element's dialect handlers. Any other
   * element is resolved through its containing file, which falls back to the base class when the
   * file is null or not a JSFile.
   */
  public static JSCodeStyleSettings getSettings(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (element instanceof JSElement) {
      final Class<? extends JSCodeStyleSettings> codeStyleSettingsClass = JSHandlersFactory.forElement(element).getCodeStyleSettingsClass();
      return getCustomSettings(element.getProject(), codeStyleSettingsClass);
    }
    return getSettings(file, element.getProject());
  }

  /**
   * Starts from the base class and switches only for JSFile instances, so a null file gives plain
   * JSCodeStyleSettings.
   */
  public static JSCodeStyleSettings getSettings(@Nullable PsiFile file, Project project) {
    Class<? extends JSCodeStyleSettings> codeStyleSettingsClass = JSCodeStyleSettings.class;
    if (file instanceof JSFile) {
      codeStyleSettingsClass = JSHandlersFactory.forElement(file).getCodeStyleSettingsClass();
    }
    return getCustomSettings(project, codeStyleSettingsClass);
  }

  /**
   * Reads the project's current code style settings on every call, so callers see changes without
   * caching.
   */
  public static JSCodeStyleSettings getCustomSettings(@NotNull Project project,
                                                @NotNull final Class<? extends JSCodeStyleSettings> codeStyleSettingsClass) {
    return CodeStyleSettingsManager.getInstance(project).getCurrentSettings().getCustomSettings(codeStyleSettingsClass);
  }

  /**
   * The language comes from DialectDetector, so each JavaScript dialect can have its own common
   * settings.
   */
  @NotNull
  public static CommonCodeStyleSettings getCommonSettings(@NotNull PsiElement element) {
    final Project project = element.getProject();
    final Language language = DialectDetector.languageOfElement(element);
    return CodeStyleSettingsManager.getInstance(project).getCurrentSettings().getCommonSettings(language);
  }

  /**
   * Both checks run in turn, so if a dialect matched both, the TypeScript class would win. A null
   * dialect or any other language gives the base class.
   */
  public static Class<? extends JSCodeStyleSettings> getSettingsClass(@Nullable Language dialect) {
    Class<? extends JSCodeStyleSettings> codeStyleSettingsClass = JSCodeStyleSettings.class;
    if (dialect != null) {
      if (JavaScriptSupportLoader.ECMA_SCRIPT_L4.is(dialect)) {
        codeStyleSettingsClass = ECMA4CodeStyleSettings.class;
      }
      if (dialect.isKindOf(JavaScriptSupportLoader.TYPESCRIPT)) {
        codeStyleSettingsClass = TypeScriptCodeStyleSettings.class;
      }
    }
    return codeStyleSettingsClass;
  }

  /**
   * The base class fills the fields first. Migration then applies only when the matching new
   * option is absent, so explicitly stored new values always win over legacy ones.
   */
  @Override
  public void readExternal(Element parentElement) throws InvalidDataException {
    super.readExternal(parentElement);
    // No child under this tag means nothing was stored, and the fields keep their defaults.
    parentElement = parentElement.getChild(getTagName());
    if (parentElement == null) {
      return;
    }

    final List<Element> options = parentElement.getChildren("option");

    // Converts only when neither new type-colon option was stored. A value outside 1–3 sets both
    // spaces to false, and a missing or non-numeric value makes parseInt throw
    // NumberFormatException.
    final Element oldSpacesElement = findOptionElementByName(options, OLD_SPACES_NEAR_TYPE_FIELD);
    if (oldSpacesElement != null &&
        findOptionElementByName(options, "SPACE_BEFORE_TYPE_COLON") == null && findOptionElementByName(options, "SPACE_AFTER_TYPE_COLON") == null) {
      final String value = oldSpacesElement.getAttributeValue("value");
      final int spacesNearTypeValue = Integer.parseInt(value);

      SPACE_BEFORE_TYPE_COLON = spacesNearTypeValue == OLD_BOTH_SPACES || spacesNearTypeValue == OLD_SPACE_BEFORE_TYPE_COLON;
      SPACE_AFTER_TYPE_COLON = spacesNearTypeValue == OLD_BOTH_SPACES || spacesNearTypeValue == OLD_SPACE_BEFORE_TYPE;
    }

    // Assignment alignment takes priority over variable alignment. For example, both legacy values
    // true gives ALIGN_MULTIPLE_ASSIGNMENTS, and both false leaves ALIGN_VAR_STATEMENTS unchanged.
    final Element oldAlignVarsElement = findOptionElementByName(options, OLD_ALIGN_MULTIPLE_VARS_FIELD);
    final Element oldAlignAssignmentsElement = findOptionElementByName(options, OLD_ALIGN_MULTIPLE_ASSIGNMENTS_FIELD);
    if ((oldAlignVarsElement != null || oldAlignAssignmentsElement != null)
        && findOptionElementByName(options, "ALIGN_VAR_STATEMENTS") == null) {
      final boolean alignVars = oldAlignVarsElement != null && Boolean.parseBoolean(oldAlignVarsElement.getAttributeValue("value"));
      final boolean alignAssignments =
        oldAlignAssignmentsElement != null && Boolean.parseBoolean(oldAlignAssignmentsElement.getAttributeValue("value"));

      if (alignAssignments) {
        ALIGN_VAR_STATEMENTS = ALIGN_MULTIPLE_ASSIGNMENTS;
      } else if (alignVars) {
        ALIGN_VAR_STATEMENTS = ALIGN_MULTIPLE_VARS;
      }
    }
  }

  /**
   * Returns the first option whose "name" attribute equals name, or null if there is none.
   */
  @Nullable
  private static Element findOptionElementByName(List<Element> options, @NotNull final String name) {
    return ContainerUtil.find(options, element -> name.equals(element.getAttributeValue("name")));
  }

  /**
   * Returns the quote as a String for building text; getQuoteChar returns the same choice as a
   * char.
   */
  @NotNull
  public static String getQuote(@NotNull PsiElement context) {
    final JSCodeStyleSettings settings = getSettings(context);
    return settings.USE_DOUBLE_QUOTES ? "\"" : "'";
  }

  public static char getQuoteChar(@NotNull PsiElement context) {
    final JSCodeStyleSettings settings = getSettings(context);
    return settings.USE_DOUBLE_QUOTES ? '"' : '\'';
  }

  /**
   * Returns a single space when line comments should get a space after the prefix, otherwise an
   * empty string.
   */
  @NotNull
  public static String getLineCommentPrefix(@NotNull PsiElement context) {
    final CommonCodeStyleSettings settings = getCommonSettings(context);
    return settings.LINE_COMMENT_ADD_SPACE ? " " : "";
  }

  /**
   * Stores TRUE or FALSE only, so a value set here no longer follows the application setting.
   */
  @SuppressWarnings("deprecation")
  public void setMergeImports(boolean newValue) {
    //noinspection ConstantConditions
    IMPORT_MERGE_MEMBERS = newValue ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  /**
   * GLOBAL defers to JSApplicationSettings; otherwise toBoolean is non-null and unboxes safely on
   * return.
   */
  @SuppressWarnings("deprecation")
  public static boolean isMergeImports(@NotNull PsiElement context) {
    final JSCodeStyleSettings settings = getSettings(context);
    BooleanWithGlobalOption setting = settings.IMPORT_MERGE_MEMBERS;
    if (setting == BooleanWithGlobalOption.GLOBAL) return JSApplicationSettings.getInstance().isMergeImports();
    Boolean result = setting.toBoolean();
    return result;
  }

  @SuppressWarnings("deprecation")
  public void setUseAbsolutePath(boolean newValue) {
    IMPORT_PREFER_ABSOLUTE_PATH = convertToBooleanWithGlobalOption(newValue);
  }

  /**
   * Same pattern as isMergeImports: GLOBAL falls back to the application's absolute-path setting.
   */
  public static boolean isUseAbsolutePath(@NotNull PsiElement context) {
    final JSCodeStyleSettings settings = getSettings(context);
    BooleanWithGlobalOption setting = settings.IMPORT_PREFER_ABSOLUTE_PATH;
    return setting == BooleanWithGlobalOption.GLOBAL ? JSApplicationSettings.getInstance().isUseAbsoluteConfigPath()
                                                     : setting.toBoolean();
  }

  /**
   * Replaces the TRUE default, or any earlier value, with a fixed TRUE or FALSE; GLOBAL cannot be
   * set through this method.
   */
  public void setNodeResolution(boolean newValue) {
    IMPORT_USE_NODE_RESOLUTION = convertToBooleanWithGlobalOption(newValue);
  }

  /**
   * GLOBAL falls back to the application's node-modules resolution setting.
   */
  public static boolean isUseNodeResolution(@NotNull PsiElement context) {
    final JSCodeStyleSettings settings = getSettings(context);
    BooleanWithGlobalOption setting = settings.IMPORT_USE_NODE_RESOLUTION;
    return setting == BooleanWithGlobalOption.GLOBAL ? JSApplicationSettings.getInstance().isUseNodeModulesResolutionImports()
                                                     : setting.toBoolean();
  }

  @NotNull
  public static JSCodeStyleSettings.JSXAttributeValuePresentation getJSXAttributeValue(@NotNull PsiElement context) {
    JSCodeStyleSettings settings = getCustomSettings(context.getProject(), JSCodeStyleSettings.class);
    return settings.JSX_ATTRIBUTE_VALUE;
  }

  /**
   * With GLOBAL the answer comes from the Registry key, using DEFAULT_USE_EXPLICIT_JS_EXTENSION
   * when the key yields no value.
   */
  @SuppressWarnings("deprecation")
  public boolean isUseExplicitJSExtension() {
    if (USE_EXPLICIT_JS_EXTENSION == BooleanWithGlobalOption.GLOBAL) {
      final String extension = "commonjs.complete.required.filename.with.extension";
      return Registry.is(extension, DEFAULT_USE_EXPLICIT_JS_EXTENSION);
    }
    return USE_EXPLICIT_JS_EXTENSION.toBoolean();
  }

  /**
   * Stores GLOBAL when newValue equals the current registry value, so the field records only
   * overrides. For example, with the registry at false, passing false stores GLOBAL and passing
   * true stores TRUE.
   */
  @SuppressWarnings("deprecation")
  public void setUseExplicitJSExtension(boolean newValue) {
    String extension = "commonjs.complete.required.filename.with.extension";
    if (Registry.is(extension, DEFAULT_USE_EXPLICIT_JS_EXTENSION) == newValue) {
      USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;
      return;
    }

    USE_EXPLICIT_JS_EXTENSION = convertToBooleanWithGlobalOption(newValue);
  }

  /**
   * Splits on commas without trimming, so "a, b" gives "a" and " b". String.split drops trailing
   * empty entries, so "a," gives just "a".
   */
  public String[] getBlacklistImports() {
    return StringUtil.isEmpty(BLACKLIST_IMPORTS) ? ArrayUtil.EMPTY_STRING_ARRAY : BLACKLIST_IMPORTS.split(",");
  }
}
