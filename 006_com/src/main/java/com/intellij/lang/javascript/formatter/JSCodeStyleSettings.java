/*
 * Holds JavaScript code style options as public fields, plus an int version that is kept as a
 * "version" attribute on this settings' own XML section, next to what the CustomCodeStyleSettings
 * base reads and writes. Static helpers take a PSI element, find its dialect, ask
 * JSHandlersFactory which settings subclass that dialect uses, and fetch that object from the
 * file's or project's CodeStyleSettings. Several import options are three-state
 * BooleanWithGlobalOption values: GLOBAL defers to JSApplicationSettings or a Registry key, while
 * TRUE and FALSE override it. Quote helpers prefer the quote of an enclosing JSEmbeddedContent
 * before the USE_DOUBLE_QUOTES option, and getInspectionTool reads the project's current
 * inspection profile.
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
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.inspections.JSDeclarationsAtScopeStartInspection;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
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

/**
 * Dialect-specific subclasses are built through the protected constructors, and getSettingsClass
 * decides which class a given dialect's elements are served.
 */
public class JSCodeStyleSettings extends CustomCodeStyleSettings{

  public static final JSXAttributeValuePresentation DEFAULT_JSX_VALUE = JSXAttributeValuePresentation.BRACES;
  /**
   * Written as the "version" attribute and copied by clone; readExternal only replaces it with a
   * positive parsed value, so a missing, zero or non-numeric attribute keeps the current value.
   */
  private int myVersion = 0;

  public int INDENT_PACKAGE_CHILDREN = 0;
  public boolean USE_SEMICOLON_AFTER_STATEMENT = true;
  
  public boolean FORCE_SEMICOLON_STYLE = false;
  protected static final boolean DEFAULT_USE_EXPLICIT_JS_EXTENSION = false;
  
  public boolean SPACE_BEFORE_TYPE_COLON = false;
  public boolean SPACE_AFTER_TYPE_COLON = true;

  public boolean SPACE_BEFORE_GENERATOR_MULT = false;
  public boolean SPACE_AFTER_GENERATOR_MULT = true;

  public String FIELD_PREFIX = "_";
  public String PROPERTY_PREFIX = "";
  public JSFileNameStyle FILE_NAME_STYLE = JSFileNameStyle.RELAXED;

  /**
   * INDENT_PACKAGE_CHILDREN defaults to 0, the same value as DO_NOT_INDENT.
   */
  public static final int DO_NOT_INDENT = 0;
  public static final int INDENT = 1;
  
  public boolean SPACE_BEFORE_PROPERTY_COLON = false;
  public boolean SPACE_AFTER_PROPERTY_COLON = true;

  /**
   * Values for ALIGN_OBJECT_PROPERTIES; ALIGN_VAR_STATEMENTS also starts at DO_NOT_ALIGN (0) but
   * has its own non-zero values, 1 and 2, in VarStatementAlignment.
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
  public boolean PREFER_EXPLICIT_TYPES_VARS_FIELDS = false;
  public boolean PREFER_EXPLICIT_TYPES_FUNCTION_RETURNS  = false;
  public boolean PREFER_EXPLICIT_TYPES_FUNCTION_EXPRESSION_RETURNS  = false;

  public boolean COMMA_ON_NEW_LINE = false;
  public TrailingCommaOption ENFORCE_TRAILING_COMMA = TrailingCommaOption.Keep;

  public JSXAttributeValuePresentation JSX_ATTRIBUTE_VALUE = DEFAULT_JSX_VALUE;
  /**
   * GLOBAL here makes isUseExplicitJSExtension read a Registry key instead of a stored answer.
   */
  public BooleanWithGlobalOption USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;

  /**
   * Wrap values are bit flags; the fields below OR WRAP_AS_NEEDED with WRAP_ON_EVERY_ITEM to
   * request both behaviours.
   */
  @CommonCodeStyleSettings.WrapConstant public int VAR_DECLARATION_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED;
  @CommonCodeStyleSettings.WrapConstant public int OBJECT_LITERAL_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM;
  @CommonCodeStyleSettings.WrapConstant public int IMPORTS_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM;
  @CommonCodeStyleSettings.WrapConstant public int UNION_TYPES_WRAP = CommonCodeStyleSettings.WRAP_AS_NEEDED | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM;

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
  @CommonCodeStyleSettings.BraceStyleConstant
  public int FUNCTION_EXPRESSION_BRACE_STYLE = CommonCodeStyleSettings.END_OF_LINE;

  /**
   * Split on bare commas by getBlacklistImports with no trimming, so an entry written as "a, b"
   * keeps the leading space on " b".
   */
  @CommaSeparatedValues
  public String BLACKLIST_IMPORTS = "rxjs/Rx,node_modules/**,**/node_modules/**,@angular/material,@angular/material/typings/**";

  @Override
  public void readExternal(Element element) throws InvalidDataException {
    // The base call runs first so the field values are loaded before the version is read from the
    // same section.
    super.readExternal(element);
    Element section = element.getChild(getTagName());
    // No section for this tag name means nothing to read, and myVersion keeps its value.
    if (section == null) return;

    // An absent or unparsable attribute becomes -1, which the positive check below ignores.
    final int version = StringUtil.parseInt(section.getAttributeValue("version"), -1);
    if (version > 0) {
      myVersion = version;
    }
  }

  @Override
  public void writeExternal(Element element, @NotNull CustomCodeStyleSettings settings) throws WriteExternalException {
    // The base writes the section first; if it produced no element with this tag name, the version
    // is not written either.
    super.writeExternal(element, settings);
    Element section = element.getChild(getTagName());
    if (section == null) return;
    section.setAttribute("version", Integer.toString(myVersion));
  }

  @Override
  public JSCodeStyleSettings clone() {
    // The version is set on the copy explicitly so it carries over with the option fields.
    JSCodeStyleSettings settings = (JSCodeStyleSettings)super.clone();
    settings.myVersion = myVersion;
    return settings;
  }

  @NotNull
  protected Language getLanguage() {
    return JavascriptLanguage.INSTANCE;
  }

  /**
   * toBoolean gives null for GLOBAL, so callers test for GLOBAL first and ask a global source;
   * returning that null from a boolean method would throw a NullPointerException on unboxing.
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

  public @interface ObjectLiteralAlignment {

  }

  public @interface VarStatementAlignment {
    int ALIGN_MULTIPLE_VARS = 1;
    int ALIGN_MULTIPLE_ASSIGNMENTS = 2;
  }

  /**
   * Only TRUE or FALSE come out, never GLOBAL, so a value set this way stops deferring to the
   * global setting.
   */
  @NotNull
  static protected BooleanWithGlobalOption convertToBooleanWithGlobalOption(boolean value) {
    return value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  /**
   * Uses the fixed identifier "JSCodeStyleSettings"; the other constructor lets subclasses pass
   * their own.
   */
  protected JSCodeStyleSettings(final CodeStyleSettings container) {
    super("JSCodeStyleSettings", container);
  }

  protected JSCodeStyleSettings(String identifier, CodeStyleSettings container) {
    super(identifier, container);
  }
  
  /**
   * Gives ";" when statements should end with a semicolon, otherwise the empty string, so callers
   * can append the result directly.
   */
  public static String getSemicolon(@NotNull PsiElement element) {
    return getSettings(element).USE_SEMICOLON_AFTER_STATEMENT ? ";" : "";
  }

  @NotNull
  public static JSCodeStyleSettings getSettings(@NotNull final PsiElement element) {
    // The dialect picks the class, so two elements in different dialects of one file can get
    // different settings objects.
    Class<? extends JSCodeStyleSettings> codeStyleSettingsClass = getSettingsClass(DialectDetector.languageDialectOfElement(element));
    return getCustomSettings(element.getProject(), element.getContainingFile(), codeStyleSettingsClass);
  }

  @NotNull
  private static JSCodeStyleSettings getCustomSettings(@NotNull Project project,
                                                       @Nullable PsiFile file, 
                                                       @NotNull Class<? extends JSCodeStyleSettings> codeStyleSettingsClass) {
    // getContainingFile may return null, in which case the project-level settings are used instead
    // of per-file ones.
    CodeStyleSettings currentSettings = file != null ? CodeStyle.getSettings(file) : CodeStyle.getSettings(project);
    return currentSettings.getCustomSettings(codeStyleSettingsClass);
  }

  @NotNull
  public static CommonCodeStyleSettings getCommonSettings(@NotNull final PsiElement element) {
    // Uses the element's language rather than its dialect, and looks settings up from the
    // containing file only, with no project fallback.
    Language language = DialectDetector.languageOfElement(element);
    return CodeStyle.getSettings(element.getContainingFile()).getCommonSettings(language);
  }

  @NotNull
  public static Class<? extends JSCodeStyleSettings> getSettingsClass(@Nullable Language dialect) {
    return JSHandlersFactory.forLanguage(dialect).getCodeStyleSettingsClass();
  }
  
  @NotNull
  public static String getQuote(@NotNull PsiElement element) {
    // Walks up the element's context for an embedded-content node; if one exists and reports a
    // non-null quote char, that char wins, otherwise the setting gives a double or single quote.
    return Optional.ofNullable(PsiTreeUtil.getContextOfType(element, JSEmbeddedContent.class))
      .map(embeddedContent -> embeddedContent.getQuoteChar())
      .map(quoteChar -> quoteChar.toString()).orElseGet(() -> getSettings(element).USE_DOUBLE_QUOTES ? "\"" : "'");
  }

  /**
   * Same lookup as getQuote but returns the raw char; a null quote from the embedded content also
   * falls back to the setting.
   */
  public static char getQuoteChar(@NotNull PsiElement element) {
    return Optional.ofNullable(PsiTreeUtil.getContextOfType(element, JSEmbeddedContent.class))
      .map(embeddedContent -> embeddedContent.getQuoteChar())
      .orElseGet(() -> getSettings(element).USE_DOUBLE_QUOTES ? '"' : '\'');
  }

  @NotNull
  public static String getLineCommentPrefix(@NotNull PsiElement element) {
    // Only the common setting LINE_COMMENT_ADD_SPACE matters: true gives one space after the
    // comment marker, false none.
    CommonCodeStyleSettings settings = getCommonSettings(element);
    return settings.LINE_COMMENT_ADD_SPACE ? " " : "";
  }

  /**
   * Stores TRUE or FALSE, never GLOBAL, so the application-wide merge setting stops applying to
   * this settings object.
   */
  public void setMergeImports(boolean value) {
    IMPORT_MERGE_MEMBERS = value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  public static boolean isMergeImports(@NotNull PsiElement element) {
    return getSettings(element).isMergeImports();
  }

  /**
   * GLOBAL defers to JSApplicationSettings; TRUE or FALSE are returned as stored.
   */
  public boolean isMergeImports() {
    BooleanWithGlobalOption mergeImports = IMPORT_MERGE_MEMBERS;
    if (mergeImports == BooleanWithGlobalOption.GLOBAL) {
      return JSApplicationSettings.getInstance().isMergeImports(); 
    }
    return mergeImports.toBoolean();
  }

  public void setUseAbsolutePath(boolean value) {
    IMPORT_PREFER_ABSOLUTE_PATH = convertToBooleanWithGlobalOption(value);
  }

  /**
   * Same three-state pattern as isMergeImports, using the application's absolute-path preference
   * when the option is GLOBAL.
   */
  public static boolean isUseAbsolutePath(@NotNull PsiElement element) {
    final JSCodeStyleSettings settings = getSettings(element);
    BooleanWithGlobalOption useAbsolutePath = settings.IMPORT_PREFER_ABSOLUTE_PATH;
    return useAbsolutePath == BooleanWithGlobalOption.GLOBAL
           ? JSApplicationSettings.getInstance().isUseAbsoluteConfigPath()
           : useAbsolutePath.toBoolean();
  }

  public void setNodeResolution(boolean value) {
    IMPORT_USE_NODE_RESOLUTION = convertToBooleanWithGlobalOption(value);
  }

  /**
   * IMPORT_USE_NODE_RESOLUTION starts as TRUE, so the application setting is consulted only after
   * the field is set to GLOBAL.
   */
  public static boolean isUseNodeResolution(@NotNull PsiElement element) {
    final JSCodeStyleSettings settings = getSettings(element);
    BooleanWithGlobalOption useNodeResolution = settings.IMPORT_USE_NODE_RESOLUTION;
    return useNodeResolution == BooleanWithGlobalOption.GLOBAL
           ? JSApplicationSettings.getInstance().isUseNodeModulesResolutionImports()
           : useNodeResolution.toBoolean();
  }

  @NotNull
  public static JSXAttributeValuePresentation getJSXAttributeValue(@NotNull PsiElement element) {
    // Always reads the base JSCodeStyleSettings object, unlike getSettings, so a dialect's
    // subclass value is not consulted here.
    final JSCodeStyleSettings settings = getCustomSettings(element.getProject(), element.getContainingFile(), JSCodeStyleSettings.class);
    return settings.JSX_ATTRIBUTE_VALUE;
  }

  public enum TrailingCommaOption {
    Keep,
    Remove,
    WhenMultiline
  }
  
  /**
   * toString returns the stored name, such as "Braces" for BRACES, while getPresentableText
   * resolves a bundle key for display.
   */
  public enum JSXAttributeValuePresentation implements PresentableEnumCellRenderer.PresentableEnum {
    QUOTES("Quotes", "jsx.code.style.attribute.default.value.quotes"), BRACES("Braces", "jsx.code.style.attribute.default.value.braces"),
    TYPE_BASED("Based on type", "jsx.code.style.attribute.default.value.typebased"), NONE("None", "jsx.code.style.attribute.default.value.none");

    private final String myStored;
    private final String myPresentableTextKey;

    JSXAttributeValuePresentation(String stored, String presentableTextKey) {
      myStored = stored;
      myPresentableTextKey = presentableTextKey;
    }

    public String toString() {
      return myStored;
    }

    @Override
    public String getPresentableText() {
      return JavaScriptBundle.message(myPresentableTextKey);
    }
  }

  /**
   * With GLOBAL the answer comes from a Registry key that defaults to false; otherwise the stored
   * TRUE or FALSE is used.
   */
  public boolean isUseExplicitJSExtension() {
    if (USE_EXPLICIT_JS_EXTENSION == BooleanWithGlobalOption.GLOBAL) {
      return Registry.is("commonjs.complete.required.filename.with.extension", false);
    }
    return USE_EXPLICIT_JS_EXTENSION.toBoolean();
  }

  public void setUseExplicitJSExtension(boolean value) {

    // A value equal to the current Registry answer is stored as GLOBAL, so later Registry changes
    // still take effect; for example, with the key false, setting false stores GLOBAL and setting
    // true stores TRUE.
    if (Registry.is("commonjs.complete.required.filename.with.extension", false) == value) {
      // if value matches Registry default then set value to GLOBAL
      USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;
    }
    else {
      USE_EXPLICIT_JS_EXTENSION = convertToBooleanWithGlobalOption(value);
    }
  }

  /**
   * A null or empty string yields an empty array; otherwise String.split drops trailing empty
   * pieces, so the default value gives five patterns.
   */
  public String[] getBlacklistImports() {
    return StringUtil.isEmpty(BLACKLIST_IMPORTS) ? ArrayUtilRt.EMPTY_STRING_ARRAY : BLACKLIST_IMPORTS.split(",");
  }

  public static boolean isPreferExplicitVariableTypes(@NotNull PsiElement context) {
    return getSettings(context).PREFER_EXPLICIT_TYPES_VARS_FIELDS;
  }

  public static boolean isPreferExplicitReturnTypes(@NotNull PsiElement context) {
    return getSettings(context).PREFER_EXPLICIT_TYPES_FUNCTION_RETURNS;
  }

  /**
   * True only when the declarations-at-scope-start inspection exists in the current profile and is
   * enabled for this element.
   */
  public static boolean isLocalDeclarationsAtScopeStart(@NotNull PsiElement element) {
    return getInspectionTool(element.getProject(), JSDeclarationsAtScopeStartInspection.SHORT_NAME, LocalInspectionTool.class, element, true) != null;
  }

  @Nullable
  public static <T> T getInspectionTool(@NotNull Project project,
                                         @NotNull String shortName,
                                         @NotNull Class<T> toolClass,
                                         @Nullable PsiElement element,
                                         boolean checkEnabled) {
    InspectionProfile profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    // The profile's wrapper is cast to LocalInspectionToolWrapper, so a wrapper of another type
    // throws ClassCastException here.
    LocalInspectionToolWrapper toolWrapper = (LocalInspectionToolWrapper)profile.getInspectionTool(shortName, project);
    // With checkEnabled the tool must also be enabled for the given element; a missing or disabled
    // tool yields null.
    if (toolWrapper == null || (checkEnabled && !profile.isToolEnabled(HighlightDisplayKey.find(shortName), element))) {
      return null;
    }
    // toolClass.cast throws if the wrapped tool is not of the requested type rather than returning
    // null.
    return toolClass.cast(toolWrapper.getTool());
  }

  /**
   * Each constant carries a bundle key resolved to display text by getPresentableText.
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
      return JavaScriptBundle.message(myKey);
    }
  }

  /**
   * Like JSFileNameStyle, each constant keeps a bundle key for its display text.
   */
  public enum PathMappingOption implements PresentableEnumCellRenderer.PresentableEnum {
    ALWAYS("es6.code.style.path.mapping.always"),
    DIFFERENT_PATHS("es6.code.style.path.mapping.different.paths"),
    NEVER("es6.code.style.path.mapping.never");

    @NotNull private final String myPresentableTextKey;

    PathMappingOption(@NotNull String presentableTextKey) {
      myPresentableTextKey = presentableTextKey;
    }

    @Override
    public String getPresentableText() {
      return JavaScriptBundle.message(myPresentableTextKey);
    }
  }

  /**
   * The three import options start at GLOBAL, GLOBAL and TRUE, so only merging and absolute paths
   * defer to application settings by default.
   */
  public BooleanWithGlobalOption IMPORT_MERGE_MEMBERS = BooleanWithGlobalOption.GLOBAL;
  public BooleanWithGlobalOption IMPORT_PREFER_ABSOLUTE_PATH = BooleanWithGlobalOption.GLOBAL;
  public BooleanWithGlobalOption IMPORT_USE_NODE_RESOLUTION = BooleanWithGlobalOption.TRUE;
  public PathMappingOption USE_PATH_MAPPING = PathMappingOption.ALWAYS;
}
