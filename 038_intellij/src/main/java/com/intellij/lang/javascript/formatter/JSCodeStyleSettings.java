/*
 * Holds the JavaScript code-style options as public fields, which the CustomCodeStyleSettings base
 * reads and writes, and adds a "version" attribute to the same XML element. Static helpers resolve
 * settings for a PSI element: they detect its language dialect, ask JSHandlersFactory which
 * settings subclass serves that dialect, and fetch that instance from the file's root
 * CodeStyleSettings. Tri-state BooleanWithGlobalOption fields defer to JSApplicationSettings or
 * the Registry while set to GLOBAL. A few preferences are not stored here but read from or written
 * to inspection tools in the project's current inspection profile.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.application.options.codeStyle.properties.CommaSeparatedValues;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.inspections.JSDeclarationsAtScopeStartInspection;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.inspection.TypescriptExplicitMemberTypeInspection;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;

import java.util.Optional;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCodeStyleSettings extends CustomCodeStyleSettings {
  /**
   * Written as the "version" attribute by writeExternal and replaced by readExternal only when a
   * positive version is read, so it stays 0 for data without one; clone copies it to the new
   * instance.
   */
  private int myVersion = 0;

  /**
   * Takes DO_NOT_INDENT or INDENT from the constants below.
   */
  public int INDENT_PACKAGE_CHILDREN = DO_NOT_INDENT;
  public boolean USE_SEMICOLON_AFTER_STATEMENT = true;
  public boolean FORCE_SEMICOLON_STYLE = false;
  /**
   * Fallback passed to the Registry lookup whenever USE_EXPLICIT_JS_EXTENSION is GLOBAL, both when
   * reading it and when deciding in the setter whether to store GLOBAL.
   */
  protected static final boolean DEFAULT_USE_EXPLICIT_JS_EXTENSION = false;

  public boolean SPACE_BEFORE_TYPE_COLON = false;
  public boolean SPACE_AFTER_TYPE_COLON = true;
  public boolean SPACE_BEFORE_GENERATOR_MULT = false;
  public boolean SPACE_AFTER_GENERATOR_MULT = true;

  public String FIELD_PREFIX = "_";
  public String PROPERTY_PREFIX = "";
  public JSFileNameStyle FILE_NAME_STYLE = JSFileNameStyle.RELAXED;

  public static final int DO_NOT_INDENT = 0;
  public static final int INDENT = 1;

  public boolean SPACE_BEFORE_PROPERTY_COLON = false;
  public boolean SPACE_AFTER_PROPERTY_COLON = true;

  /**
   * Values for ALIGN_OBJECT_PROPERTIES; ALIGN_VAR_STATEMENTS shares DO_NOT_ALIGN but takes its
   * nonzero values from VarStatementAlignment.
   */
  public static final int DO_NOT_ALIGN = 0;
  public static final int ALIGN_ON_VALUE = 1;
  public static final int ALIGN_ON_COLON = 2;
  @ObjectLiteralAlignment
  public int ALIGN_OBJECT_PROPERTIES = DO_NOT_ALIGN;

  @VarStatementAlignment
  public int ALIGN_VAR_STATEMENTS = DO_NOT_ALIGN;

  public boolean SPACE_WITHIN_ARRAY_INITIALIZER_BRACKETS = false;
  public boolean SPACE_AFTER_DOTS_IN_REST_PARAMETER = false;
  public boolean SPACE_BEFORE_FUNCTION_LEFT_PARENTH = true;
  public boolean SPACE_BEFORE_CLASS_LBRACE = true;
  public boolean REFORMAT_C_STYLE_COMMENTS = false;

  public boolean USE_PUBLIC_MODIFIER = false;

  public boolean PREFER_AS_TYPE_CAST = false;

  public boolean USE_DOUBLE_QUOTES = true;
  public boolean FORCE_QUOTE_STYlE = false;

  public boolean COMMA_ON_NEW_LINE = false;

  public enum TrailingCommaOption {
    Keep,
    Remove,
    WhenMultiline
  }
  public TrailingCommaOption ENFORCE_TRAILING_COMMA = TrailingCommaOption.Keep;

  public static final JSXAttributeValuePresentation DEFAULT_JSX_VALUE = JSXAttributeValuePresentation.BRACES;
  public JSXAttributeValuePresentation JSX_ATTRIBUTE_VALUE = DEFAULT_JSX_VALUE;

  /**
   * GLOBAL means the answer comes from application settings or the Registry at query time;
   * IMPORT_USE_NODE_RESOLUTION alone starts as an explicit TRUE, so it ignores the application
   * setting until set to GLOBAL.
   */
  public BooleanWithGlobalOption USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;
  public BooleanWithGlobalOption IMPORT_MERGE_MEMBERS = BooleanWithGlobalOption.GLOBAL;
  public BooleanWithGlobalOption IMPORT_PREFER_ABSOLUTE_PATH = BooleanWithGlobalOption.GLOBAL;
  public BooleanWithGlobalOption IMPORT_USE_NODE_RESOLUTION = BooleanWithGlobalOption.TRUE;
  public PathMappingOption USE_PATH_MAPPING = PathMappingOption.ALWAYS;

  /**
   * Wrap options are stored as plain ints restricted by the annotation to CommonCodeStyleSettings
   * wrap constants.
   */
  public @CommonCodeStyleSettings.WrapConstant int VAR_DECLARATION_WRAP = 1;
  public @CommonCodeStyleSettings.WrapConstant int OBJECT_LITERAL_WRAP = 5;
  public @CommonCodeStyleSettings.WrapConstant int IMPORTS_WRAP = 5;
  public @CommonCodeStyleSettings.WrapConstant int UNION_TYPES_WRAP = 5;

  public boolean SPACES_WITHIN_OBJECT_LITERAL_BRACES = false;
  public boolean SPACES_WITHIN_IMPORTS = false;
  public boolean ALIGN_IMPORTS = false;
  public boolean ALIGN_UNION_TYPES = false;
  public boolean SPACES_WITHIN_UNION_TYPES = true;
  public boolean INDENT_CHAINED_CALLS = true;
  public boolean USE_CHAINED_CALLS_GROUP_INDENTS = false;
  public boolean CHAINED_CALL_DOT_ON_NEW_LINE = true;
  public boolean SPACE_AROUND_ARROW_FUNCTION_OPERATOR = true;
  public boolean SPACE_BEFORE_ASYNC_ARROW_LPAREN = true;
  public boolean SPACES_WITHIN_OBJECT_TYPE_BRACES = true;
  public boolean SPACE_WITHIN_TYPE_ASSERTION = false;
  public int BLANK_LINES_AROUND_FUNCTION = 1;
  public boolean SPACES_WITHIN_INTERPOLATION_EXPRESSIONS = false;
  public boolean SPACE_BEFORE_UNARY_NOT = false;
  public boolean SPACE_AFTER_UNARY_NOT = false;

  public boolean IMPORT_SORT_MEMBERS = true;
  public boolean IMPORT_SORT_MODULE_NAME = false;


  public @CommonCodeStyleSettings.BraceStyleConstant int FUNCTION_EXPRESSION_BRACE_STYLE = 1;

  /**
   * Comma-separated patterns turned into an array by getBlacklistImports; the default holds six
   * entries.
   */
  public @CommaSeparatedValues String BLACKLIST_IMPORTS = "rxjs/Rx,node_modules/**/*,@angular/material,@angular/material/typings/**,~/node_modules/**/*,@/node_modules/**/*";

  /**
   * Each constant carries a JSBundle message key that is resolved only when getPresentableText is
   * called, so display text follows the current bundle.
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
   * Each constant pairs a stored string, returned by toString, with a bundle key used for display
   * text.
   */
  public enum JSXAttributeValuePresentation implements PresentableEnumCellRenderer.PresentableEnum {
    QUOTES("Quotes", "jsx.code.style.attribute.default.value.quotes"),
    BRACES("Braces", "jsx.code.style.attribute.default.value.braces"),
    TYPE_BASED("Based on type", "jsx.code.style.attribute.default.value.typebased"),
    NONE("None", "jsx.code.style.attribute.default.value.none");

    private final String myStored;
    private final String myPresentableTextKey;

    JSXAttributeValuePresentation(String stored, String presentableTextKey) {
      myStored = stored;
      myPresentableTextKey = presentableTextKey;
    }

    /**
     * Returns the stored form rather than the constant name, e.g. TYPE_BASED gives "Based on
     * type", so code relying on toString sees that text instead of "TYPE_BASED".
     */
    @Override
    public String toString() {
      return myStored;
    }

    @Override
    public String getPresentableText() {
      return JSBundle.message(myPresentableTextKey);
    }
  }

  /**
   * Uses the fixed tag "JSCodeStyleSettings"; the second constructor lets subclasses supply their
   * own tag so their settings sit under a separate element.
   */
  protected JSCodeStyleSettings(CodeStyleSettings container) {
    super("JSCodeStyleSettings", container);
  }

  protected JSCodeStyleSettings(final String tag, final CodeStyleSettings container) {
    super(tag, container);
  }

  @Override
  public void readExternal(Element parentElement) throws InvalidDataException {
    super.readExternal(parentElement);
    Element section = parentElement.getChild(getTagName());
    if (section != null) {
      int version = StringUtil.parseInt(section.getAttributeValue("version"), -1);
      if (version > 0) myVersion = version;
    }
  }

  @Override
  public void writeExternal(Element parentElement, @NotNull CustomCodeStyleSettings parentSettings) throws WriteExternalException {
    super.writeExternal(parentElement, parentSettings);
    Element e = parentElement.getChild(getTagName());
    if (e != null) e.setAttribute("version", Integer.toString(myVersion));
  }

  @Override
  public JSCodeStyleSettings clone() {
    var clone = (JSCodeStyleSettings)super.clone();
    clone.myVersion = myVersion;
    return clone;
  }

  protected @NotNull Language getLanguage() {
    return JavascriptLanguage.INSTANCE;
  }

  /**
   * Callers must test for GLOBAL before unboxing, because GLOBAL.toBoolean returns null and
   * unboxing it into a boolean would throw NullPointerException.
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
        return true;
      }
    },
    FALSE {
      @Override
      public Boolean toBoolean() {
        return false;
      }
    };

    public abstract Boolean toBoolean();
  }

  protected static @NotNull BooleanWithGlobalOption convertToBooleanWithGlobalOption(boolean value) {
    return value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  /**
   * Returns ";" or an empty string from the dialect-specific settings of the element's file.
   */
  public static String getSemicolon(@NotNull PsiElement context) {
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    return settings.USE_SEMICOLON_AFTER_STATEMENT ? ";" : "";
  }

  /**
   * The dialect picks the settings subclass, so elements of different dialects in the same project
   * can get different settings objects, all taken from the root settings of the element's
   * containing file.
   */
  public static @NotNull JSCodeStyleSettings getSettings(@NotNull PsiElement element) {
    var dialect = DialectDetector.languageDialectOfElement(element);
    Class<? extends JSCodeStyleSettings> codeStyleSettingsClass = getSettingsClass(dialect);
    return getCustomSettings(element.getContainingFile(), codeStyleSettingsClass);
  }

  private static @NotNull JSCodeStyleSettings getCustomSettings(@NotNull PsiFile file,
                                                               @NotNull Class<? extends JSCodeStyleSettings> codeStyleSettingsClass) {
    CodeStyleSettings rootSettings = CodeStyle.getSettings(file);
    return rootSettings.getCustomSettings(codeStyleSettingsClass);
  }

  /**
   * Unlike getSettings, this keys the lookup on the element's language from
   * DialectDetector.languageOfElement and returns the shared CommonCodeStyleSettings for it.
   */
  public static @NotNull CommonCodeStyleSettings getCommonSettings(@NotNull PsiElement element) {
    Language lang = DialectDetector.languageOfElement(element);
    PsiFile file = element.getContainingFile();
    CodeStyleSettings rootSettings = CodeStyle.getSettings(file);
    return rootSettings.getCommonSettings(lang);
  }

  public static @NotNull Class<? extends JSCodeStyleSettings> getSettingsClass(@Nullable Language dialect) {
    return JSHandlersFactory.forLanguage(dialect).getCodeStyleSettingsClass();
  }

  /**
   * Inside embedded content the host's quote character wins, e.g. content quoted with ' yields "'"
   * even when USE_DOUBLE_QUOTES is true; a null quote char empties the Optional and falls back to
   * the settings.
   */
  public static @NotNull String getQuote(@NotNull PsiElement context) {
    return Optional.ofNullable(PsiTreeUtil.getContextOfType(context, JSEmbeddedContent.class))
                                            .map(JSEmbeddedContent::getQuoteChar)
                                            .map(Object::toString)
                                            .orElseGet(() -> JSCodeStyleSettings.getSettings(context).USE_DOUBLE_QUOTES
                                                             ? "\""
                                                             : "'");
  }

  /**
   * Same choice as getQuote but returns the char itself.
   */
  public static char getQuoteChar(@NotNull PsiElement context) {
    return Optional.ofNullable(PsiTreeUtil.getContextOfType(context, JSEmbeddedContent.class))
      .map(JSEmbeddedContent::getQuoteChar)
      .orElseGet(() -> JSCodeStyleSettings.getSettings(context).USE_DOUBLE_QUOTES ? '\"' : '\'');
  }

  /**
   * Gives the text to put after the line comment marker, a single space when
   * LINE_COMMENT_ADD_SPACE is set, otherwise empty.
   */
  public static @NotNull String getLineCommentPrefix(@NotNull PsiElement context) {
    CommonCodeStyleSettings settings = JSCodeStyleSettings.getCommonSettings(context);
    return settings.LINE_COMMENT_ADD_SPACE ? " " : "";
  }

  /**
   * Always stores an explicit TRUE or FALSE, so after this call the application-wide merge setting
   * no longer applies.
   */
  public void setMergeImports(boolean merge) {
    IMPORT_MERGE_MEMBERS = merge ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  public static boolean isMergeImports(@NotNull PsiElement context) {
    return JSCodeStyleSettings.getSettings(context).isMergeImports();
  }

  /**
   * GLOBAL is resolved through JSApplicationSettings; any other value is unboxed directly, which
   * is safe because only GLOBAL returns null.
   */
  public boolean isMergeImports() {
    BooleanWithGlobalOption option = IMPORT_MERGE_MEMBERS;
    if (option == BooleanWithGlobalOption.GLOBAL) {
      return JSApplicationSettings.getInstance().isMergeImports();
    }
    else {
      return option.toBoolean();
    }
  }

  /**
   * Stores an explicit value, so isUseAbsolutePath stops consulting application settings.
   */
  public void setUseAbsolutePath(boolean useAbsolutePath) {
    IMPORT_PREFER_ABSOLUTE_PATH = convertToBooleanWithGlobalOption(useAbsolutePath);
  }

  /**
   * True if absolute import paths should be preferred over relative ones.
   */
  public static boolean isUseAbsolutePath(@NotNull PsiElement context) {
    // Checks GLOBAL first and falls back to the application-wide absolute config path setting.
    var contextSettings = JSCodeStyleSettings.getSettings(context);
    var absolutePathOption = contextSettings.IMPORT_PREFER_ABSOLUTE_PATH;

    if (absolutePathOption == BooleanWithGlobalOption.GLOBAL) {
      return JSApplicationSettings.getInstance().isUseAbsoluteConfigPath();
    }

    return absolutePathOption.toBoolean();
  }

  /**
   * Stores an explicit value, replacing any GLOBAL so the application setting is no longer
   * consulted.
   */
  public void setNodeResolution(boolean nodeResolution) {
    IMPORT_USE_NODE_RESOLUTION = convertToBooleanWithGlobalOption(nodeResolution);
  }

  /**
   * True if imports should use node modules resolution.
   */
  public static boolean isUseNodeResolution(@NotNull PsiElement context) {
    // GLOBAL is answered by the application-wide node modules resolution setting.
    JSCodeStyleSettings contextSettings = JSCodeStyleSettings.getSettings(context);
    BooleanWithGlobalOption nodeResolutionOption = contextSettings.IMPORT_USE_NODE_RESOLUTION;

    if (nodeResolutionOption == BooleanWithGlobalOption.GLOBAL) {
      return JSApplicationSettings.getInstance().isUseNodeModulesResolutionImports();
    }

    return nodeResolutionOption.toBoolean();
  }

  /**
   * Always reads the base JSCodeStyleSettings instance rather than the dialect-specific class that
   * getSettings would choose.
   */
  @SuppressWarnings("unused")
  public static @NotNull JSXAttributeValuePresentation getJSXAttributeValue(@NotNull PsiElement context) {
    return getCustomSettings(context.getContainingFile(), JSCodeStyleSettings.class).JSX_ATTRIBUTE_VALUE;
  }

  /**
   * While GLOBAL, the result follows the Registry key, with DEFAULT_USE_EXPLICIT_JS_EXTENSION used
   * when the key is absent.
   */
  public boolean isUseExplicitJSExtension() {
    if (USE_EXPLICIT_JS_EXTENSION == BooleanWithGlobalOption.GLOBAL) {
      return Registry.is("commonjs.complete.required.filename.with.extension", DEFAULT_USE_EXPLICIT_JS_EXTENSION);
    } else {
      return USE_EXPLICIT_JS_EXTENSION.toBoolean();
    }
  }

  /**
   * Stores GLOBAL whenever the requested value matches the current Registry value, so it keeps
   * following the Registry; e.g. Registry false and argument false gives GLOBAL, argument true
   * gives TRUE.
   */
  public void setUseExplicitJSExtension(boolean useExplicitJSExtension) {
    if (Registry.is("commonjs.complete.required.filename.with.extension", DEFAULT_USE_EXPLICIT_JS_EXTENSION) == useExplicitJSExtension) {
      USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;
    } else {
      USE_EXPLICIT_JS_EXTENSION = convertToBooleanWithGlobalOption(useExplicitJSExtension);
    }
  }

  /**
   * Null or empty yields an empty array; entries are not trimmed, so "a, b" gives "a" and " b",
   * and String.split drops trailing empty entries.
   */
  public String[] getBlacklistImports() {
    if (StringUtil.isEmpty(BLACKLIST_IMPORTS)) return ArrayUtilRt.EMPTY_STRING_ARRAY;
    return BLACKLIST_IMPORTS.split(",");
  }

  /**
   * Reads the option even if the inspection is disabled, since checkEnabled is false; a missing
   * inspection means false.
   */
  public static boolean isPreferExplicitVariableTypes(@NotNull Project project) {
    TypescriptExplicitMemberTypeInspection tool =
      getInspectionTool(project, "TypescriptExplicitMemberType", TypescriptExplicitMemberTypeInspection.class, null, false);
    return tool != null && tool.myPreferExplicitLocalVariableTypes;
  }

  /**
   * Unlike the variable-type query, a missing inspection yields true here.
   */
  public static boolean isPreferExplicitFunctionReturnTypes(@NotNull Project project) {
    TypescriptExplicitMemberTypeInspection tool =
      getInspectionTool(project, "TypescriptExplicitMemberType", TypescriptExplicitMemberTypeInspection.class, null, false);
    return tool == null || tool.myPreferExplicitReturnTypes;
  }

  /**
   * Writes both options straight into the tool in the current profile; does nothing when the
   * inspection is not found.
   */
  public static void setPreferExplicitVariableTypes(@NotNull Project project, boolean preferExplicitVariableTypes,
                                                    boolean preferExplicitFunctionReturnType) {
    TypescriptExplicitMemberTypeInspection tool =
      getInspectionTool(project, "TypescriptExplicitMemberType", TypescriptExplicitMemberTypeInspection.class, null, false);
    if (tool != null) {
      tool.myPreferExplicitLocalVariableTypes = preferExplicitVariableTypes;
      tool.myPreferExplicitReturnTypes = preferExplicitFunctionReturnType;
    }
  }

  /**
   * True only when the inspection exists in the current profile and is enabled for this element's
   * context.
   */
  public static boolean isLocalDeclarationsAtScopeStart(@NotNull PsiElement element) {
    return getInspectionTool(element.getProject(),
                             JSDeclarationsAtScopeStartInspection.SHORT_NAME,
                             LocalInspectionTool.class,
                             element,
                             true) != null;
  }

  /**
   * Looks the tool up by short name in the current project profile; with checkEnabled the
   * HighlightDisplayKey for that name must be enabled for the context. The wrapper cast and
   * inspectionClass.cast throw ClassCastException if the found tool has another type.
   */
  private static  @Nullable <T> T getInspectionTool(@NotNull Project project,
                                                    @NotNull String inspectionName,
                                                    @NotNull Class<T> inspectionClass,
                                                    @Nullable PsiElement context,
                                                    boolean checkEnabled) {
    InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    LocalInspectionToolWrapper wrapper = (LocalInspectionToolWrapper)(Object)inspectionProfile.getInspectionTool(inspectionName, project);
    if (wrapper != null
        && (!checkEnabled || inspectionProfile.isToolEnabled(HighlightDisplayKey.find(inspectionName), context))) {
      return inspectionClass.cast(wrapper.getTool());
    }
    return null;
  }

  /**
   * Each constant carries an es6 bundle key resolved when the text is shown.
   */
  public enum PathMappingOption implements PresentableEnumCellRenderer.PresentableEnum {
    ALWAYS("es6.code.style.path.mapping.always"),
    DIFFERENT_PATHS("es6.code.style.path.mapping.different.paths"),
    NEVER("es6.code.style.path.mapping.never");

    private final @NotNull String myPresentableTextKey;

    PathMappingOption(@NotNull String presentableTextKey) {
      myPresentableTextKey = presentableTextKey;
    }

    @Override
    public String getPresentableText() {
      return JSBundle.message(myPresentableTextKey);
    }
  }

  /**
   * Annotation used as a holder for ALIGN_VAR_STATEMENTS values; 1 and 2 sit beside DO_NOT_ALIGN
   * (0).
   */
  public @interface VarStatementAlignment {
    int ALIGN_MULTIPLE_VARS = 1;
    int ALIGN_MULTIPLE_ASSIGNMENTS = 2;
  }

  /**
   * Marker with no members; ALIGN_OBJECT_PROPERTIES takes DO_NOT_ALIGN, ALIGN_ON_VALUE or
   * ALIGN_ON_COLON.
   */
  public @interface ObjectLiteralAlignment { }
}
