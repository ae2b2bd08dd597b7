/*
 * Supplies the JavaScript code style settings for the IDE's settings screens. It decides which
 * standard and custom options each tab shows and which captions they carry, and it picks the code
 * sample each tab previews. It also parses that sample text as an ECMAScript 6 file and sets the
 * defaults for the common settings. customizeSettings and getCodeSample both switch on the same
 * SettingsType. Each tab's options therefore go with a sample written to show them, and the
 * wrapping tab also gets a narrow right margin from getRightMargin. Custom options refer to
 * JSCodeStyleSettings fields by their names as strings.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.DisplayPriority;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.intellij.util.PlatformUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {

  /**
   * Group title shared by the three type-colon spacing options, read from the resource bundle once
   * when the class is initialised; it is not one of the platform's predefined group constants.
   */
  public static final String FLOW_CATEGORY_NAME = JSBundle.message("js.spaces.in.flow.category");

  @NotNull
  @Override
  public Language getLanguage() {
    final Language language = JavascriptLanguage.INSTANCE;
    return language;
  }

  @Nullable
  @Override
  public PsiFile createFileFromText(Project project, String text) {
    // Every preview sample is parsed as an ECMAScript 6 file named "dummy", so the import, class,
    // arrow-function and rest-parameter syntax in the samples parses instead of failing as plain
    // older JavaScript would.
    return PsiFileFactory.getInstance(project).createFileFromText(
      "dummy", JavaScriptSupportLoader.ECMA_SCRIPT_6, text);
  }

  @Override
  public String getCodeSample(@NotNull SettingsType settingsType) {
    // Each settings tab previews a sample aimed at its own options; any tab not listed, such as
    // COMMENTER_SETTINGS, falls to the default branch.
    switch (settingsType) {
      case WRAPPING_AND_BRACES_SETTINGS:
        return WRAPPING_CODE_SAMPLE;
      case BLANK_LINES_SETTINGS:
        return BLANK_LINES_CODE_SAMPLE;
      case SPACING_SETTINGS:
        // ES6_SPACING_CODE_SAMPLE ends on "times:3})" with no newline, so the joining "\n" is what
        // puts "function foo" of the simple sample on a line of its own.
        return ES6_SPACING_CODE_SAMPLE + "\n" + SIMPLE_SPACING_CODE_SAMPLE;
      case INDENT_SETTINGS:
        return INDENTS_CODE_SAMPLE;
      default:
        return GENERAL_CODE_SAMPLE;
    }
  }

  @Override
  public DisplayPriority getDisplayPriority() {
    // Under WebStorm the JavaScript page is ranked as a key language page; in other IDEs it is
    // ranked as an ordinary language page.
    return PlatformUtils.isWebStorm() ? DisplayPriority.KEY_LANGUAGE_SETTINGS : DisplayPriority.LANGUAGE_SETTINGS;
  }

  @Override
  public void customizeSettings(@NotNull CodeStyleSettingsCustomizable consumer, @NotNull SettingsType settingsType) {
    // Each branch first shows a list of standard options and then renames some of them; every
    // renamed name appears in the list shown just above it.
    if (settingsType == SettingsType.SPACING_SETTINGS) {
      consumer.showStandardOptions(STANDARD_SPACING_OPTIONS);

      // The second argument is the field name within JSCodeStyleSettings, so it has to match that
      // field exactly; the last argument picks the group the option appears under.
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_BEFORE_PROPERTY_COLON", JSBundle.message("space.before.name.value.separator"), CodeStyleSettingsCustomizable.SPACES_OTHER);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_AFTER_PROPERTY_COLON", JSBundle.message("space.after.name.value.separator"), CodeStyleSettingsCustomizable.SPACES_OTHER);
      // This one and the options after it cover ES6 constructs, rest parameters, object literal
      // braces, import braces and class braces, which ES6_SPACING_CODE_SAMPLE contains.
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_AFTER_DOTS_IN_REST_PARAMETER", JSBundle.message("space.after.dots.in.rest.parameter"), CodeStyleSettingsCustomizable.SPACES_OTHER);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_BEFORE_FUNCTION_LEFT_PARENTH", JSBundle.message("space.before.function.left.parenth"), CodeStyleSettingsCustomizable.SPACES_BEFORE_PARENTHESES);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACES_WITHIN_OBJECT_LITERAL_BRACES", JSBundle.message("spaces.within.object.literal.braces"), CodeStyleSettingsCustomizable.SPACES_WITHIN);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACES_WITHIN_IMPORTS", JSBundle.message("spaces.within.import.braces"), CodeStyleSettingsCustomizable.SPACES_WITHIN);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_BEFORE_CLASS_LBRACE", JSBundle.message("space.before.class.lbrace"), CodeStyleSettingsCustomizable.SPACES_BEFORE_LEFT_BRACE);

      // Standard options carry method wording, so these renames give them function wording without
      // changing the settings they store.
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_CALL_PARENTHESES", JSBundle.message("js.function.call.parentheses"));

      // The function call caption is used twice, for the before option and for the within option,
      // and the function declaration caption is also used twice, for the before and within method
      // parentheses.
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_PARENTHESES", JSBundle.message("js.function.declaration.parentheses"));
      consumer.renameStandardOption("SPACE_WITHIN_METHOD_CALL_PARENTHESES", JSBundle.message("js.function.call.parentheses"));
      consumer.renameStandardOption("SPACE_WITHIN_METHOD_PARENTHESES", JSBundle.message("js.function.declaration.parentheses"));
      consumer.renameStandardOption("SPACE_BEFORE_METHOD_LBRACE", JSBundle.message("js.space.before.function.left.brace"));

      // These three go under FLOW_CATEGORY_NAME, not under a standard spacing group, so they are
      // listed together.
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_BEFORE_TYPE_COLON", JSBundle.message("space.before.type.colon"), FLOW_CATEGORY_NAME);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_AFTER_TYPE_COLON", JSBundle.message("space.after.type.colon"), FLOW_CATEGORY_NAME);
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACES_WITHIN_OBJECT_TYPE_BRACES", JSBundle.message("spaces.within.object.type.braces"), FLOW_CATEGORY_NAME);

      // Arrow functions are in the operators group; the ES6 sample shows one in "(s, n) => s +
      // ..." and the simple sample shows one in "s => s.length".
      consumer.showCustomOption(JSCodeStyleSettings.class, "SPACE_AROUND_ARROW_FUNCTION_OPERATOR", JSBundle.message("spaces.arrow.function"), CodeStyleSettingsCustomizable.SPACES_AROUND_OPERATORS);

    }
    else if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
      // KEEP_BLANK_LINES_IN_CODE is the only blank-lines option, and BLANK_LINES_CODE_SAMPLE has
      // runs of two and three empty lines for it to act on.
      consumer.showStandardOptions(STANDARD_BLANK_LINES_OPTIONS);
    }
    else if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      consumer.showStandardOptions(STANDARD_WRAPPING_OPTIONS);

      // For JavaScript these array options are about square brackets, so the captions speak of
      // brackets rather than braces.
      consumer.renameStandardOption("ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE", JSBundle.message("js.array.new.line.after.left.bracket"));
      consumer.renameStandardOption("ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE", JSBundle.message("js.array.new.line.before.right.bracket"));

      consumer.renameStandardOption("METHOD_BRACE_STYLE", JSBundle.message("js.function.brace.style"));

      consumer.renameStandardOption("METHOD_PARAMETERS_WRAP", JSBundle.message("js.function.parameters.wrap"));

      consumer.renameStandardOption("CALL_PARAMETERS_WRAP", JSBundle.message("js.function.call.wrap"));

      consumer.renameStandardOption("EXTENDS_LIST_WRAP", JSBundle.message("js.extends.list.wrap"));
      consumer.renameStandardOption("ALIGN_MULTILINE_EXTENDS_LIST", JSBundle.message("js.align.multiline.extends.list"));
      consumer.renameStandardOption("EXTENDS_KEYWORD_WRAP", JSBundle.message("js.extends.keyword.wrap"));

      // The object-literal caption is a literal string, not a bundle message as the other two are.
      addWrapOption(consumer, "OBJECT_LITERAL_WRAP", "Object literals");
      addWrapOption(consumer, "IMPORTS_WRAP", JSBundle.message("js.wrap.settings.import"));
      addWrapOption(consumer, "VAR_DECLARATION_WRAP", JSBundle.message("js.wrap.settings.var"));
      // Unlike the wrap options above, this custom option takes no choice list. It sits in the
      // call-chain wrapping group, and the chainedCallSample entry of WRAPPING_CODE_SAMPLE shows
      // it.
      consumer.showCustomOption(JSCodeStyleSettings.class,
                                "CHAINED_CALL_DOT_ON_NEW_LINE",
                                JSBundle.message("js.chained.call.dot.on.next.line"),
                                CodeStyleSettingsCustomizable.WRAPPING_CALL_CHAIN);
    }
    else if (settingsType == SettingsType.COMMENTER_SETTINGS) {
      // Both comment options are shown on the commenter tab; their defaults are set in
      // getDefaultCommonSettings.
      consumer.showStandardOptions("LINE_COMMENT_AT_FIRST_COLUMN");
      consumer.showStandardOptions("LINE_COMMENT_ADD_SPACE");
    }
  }

  private static void addWrapOption(@NotNull CodeStyleSettingsCustomizable consumer, String fieldName, String caption) {
    // The option becomes a choice among the wrap modes named by WRAP_OPTIONS, stored as the
    // matching entry of WRAP_VALUES; the null goes in the slot between the caption and those
    // arrays.
    consumer.showCustomOption(JSCodeStyleSettings.class, fieldName, caption, null,
                              CodeStyleSettingsCustomizable.WRAP_OPTIONS,
                              CodeStyleSettingsCustomizable.WRAP_VALUES);
  }

  @Override
  public CommonCodeStyleSettings getDefaultCommonSettings() {
    // The common settings are built for JavascriptLanguage, the same language getLanguage reports.
    // initIndentOptions has to run first so that an IndentOptions object exists to receive the
    // continuation indent.
    CommonCodeStyleSettings settings = new CommonCodeStyleSettings(getLanguage());
    CommonCodeStyleSettings.IndentOptions indentOptions = settings.initIndentOptions();
    // A continuation line gets 4 columns of indent beyond its statement.
    indentOptions.CONTINUATION_INDENT_SIZE = 4;
    // These defaults put a line comment at the current indent, not at column one, and add a space
    // after the comment marker.
    settings.LINE_COMMENT_AT_FIRST_COLUMN = false;
    settings.LINE_COMMENT_ADD_SPACE = true;
    return settings;
  }

  @Override
  public IndentOptionsEditor getIndentOptionsEditor() {
    // A JavaScript-specific editor is returned in place of the default one for the indent tab.
    return new JSIndentOptionsEditor();
  }

  /**
   * Standard spacing options that are shown as they are, apart from the renames in
   * customizeSettings. The names are those of the common code style settings, and the spacing tab
   * passes them all to showStandardOptions in one call.
   */
  public static final String[] STANDARD_SPACING_OPTIONS = {
    "SPACE_AFTER_COLON",
    "SPACE_AFTER_COMMA",
    "SPACE_AFTER_QUEST",

    "SPACE_AROUND_ADDITIVE_OPERATORS",
    "SPACE_AROUND_ASSIGNMENT_OPERATORS",
    "SPACE_AROUND_BITWISE_OPERATORS",
    "SPACE_AROUND_BITWISE_OPERATORS",
    "SPACE_AROUND_EQUALITY_OPERATORS",
    "SPACE_AROUND_LOGICAL_OPERATORS",
    "SPACE_AROUND_MULTIPLICATIVE_OPERATORS",
    "SPACE_AROUND_RELATIONAL_OPERATORS",

    "SPACE_BEFORE_CATCH_LBRACE",
    "SPACE_BEFORE_COLON",
    "SPACE_BEFORE_COMMA",
    "SPACE_BEFORE_ELSE_LBRACE",
    "SPACE_BEFORE_FINALLY_LBRACE",
    "SPACE_BEFORE_FOR_LBRACE",
    "SPACE_BEFORE_FOR_PARENTHESES",
    "SPACE_BEFORE_IF_LBRACE",
    "SPACE_BEFORE_IF_PARENTHESES",
    "SPACE_BEFORE_METHOD_CALL_PARENTHESES",
    "SPACE_BEFORE_METHOD_LBRACE",
    "SPACE_BEFORE_METHOD_PARENTHESES",
    "SPACE_BEFORE_QUEST",
    "SPACE_BEFORE_SEMICOLON",
    "SPACE_BEFORE_SWITCH_LBRACE",
    "SPACE_BEFORE_SWITCH_PARENTHESES",
    "SPACE_BEFORE_TRY_LBRACE",
    "SPACE_BEFORE_TYPE",
    "SPACE_BEFORE_WHILE_LBRACE",
    "SPACE_BEFORE_WHILE_PARENTHESES",

    "SPACE_WITHIN_CATCH_PARENTHESES",
    "SPACE_WITHIN_FOR_PARENTHESES",
    "SPACE_WITHIN_IF_PARENTHESES",
    "SPACE_WITHIN_METHOD_CALL_PARENTHESES",
    "SPACE_WITHIN_METHOD_PARENTHESES",
    "SPACE_WITHIN_SWITCH_PARENTHESES",
    "SPACE_WITHIN_WHILE_PARENTHESES",
    "SPACE_WITHIN_BRACKETS",

    "SPACE_BEFORE_CATCH_PARENTHESES",

    "SPACE_AROUND_SHIFT_OPERATORS",
    "SPACE_AROUND_UNARY_OPERATOR",
    "SPACE_BEFORE_DO_LBRACE",
    "SPACE_BEFORE_WHILE_KEYWORD",
    "SPACE_BEFORE_ELSE_KEYWORD",
    "SPACE_BEFORE_CATCH_KEYWORD",
    "SPACE_BEFORE_FINALLY_KEYWORD",
  };
  /**
   * The blank-lines tab shows only this one standard option, so JavaScript shows no other standard
   * blank-line counts.
   */
  public static final String[] STANDARD_BLANK_LINES_OPTIONS = {
    "KEEP_BLANK_LINES_IN_CODE"
  };
  /**
   * Standard options for the wrapping and braces tab. METHOD_BRACE_STYLE, METHOD_PARAMETERS_WRAP,
   * CALL_PARAMETERS_WRAP, the array bracket options and the three extends options are shown here
   * and then renamed in customizeSettings.
   */
  public static final String[] STANDARD_WRAPPING_OPTIONS = {
    "RIGHT_MARGIN",
    "WRAP_ON_TYPING",
    "KEEP_LINE_BREAKS",
    "KEEP_FIRST_COLUMN_COMMENT",
    "KEEP_SIMPLE_BLOCKS_IN_ONE_LINE",
    "KEEP_SIMPLE_METHODS_IN_ONE_LINE",
    "BRACE_STYLE",
    "METHOD_BRACE_STYLE",

    "METHOD_PARAMETERS_WRAP",
    "METHOD_PARAMETERS_LPAREN_ON_NEXT_LINE",
    "METHOD_PARAMETERS_RPAREN_ON_NEXT_LINE",
    "ALIGN_MULTILINE_PARAMETERS",

    "CALL_PARAMETERS_WRAP",
    "CALL_PARAMETERS_LPAREN_ON_NEXT_LINE",
    "CALL_PARAMETERS_RPAREN_ON_NEXT_LINE",
    "ALIGN_MULTILINE_PARAMETERS_IN_CALLS",

    "METHOD_CALL_CHAIN_WRAP",
    "ALIGN_MULTILINE_CHAINED_METHODS",

    "PREFER_PARAMETERS_WRAP",

    "IF_BRACE_FORCE",
    "ELSE_ON_NEW_LINE",
    "FOR_STATEMENT_WRAP",
    "ALIGN_MULTILINE_FOR",
    "FOR_STATEMENT_LPAREN_ON_NEXT_LINE",
    "FOR_STATEMENT_RPAREN_ON_NEXT_LINE",
    "FOR_BRACE_FORCE",
    "WHILE_BRACE_FORCE",
    "DOWHILE_BRACE_FORCE",
    "WHILE_ON_NEW_LINE",
    "INDENT_CASE_FROM_SWITCH",
    "CATCH_ON_NEW_LINE",

    "BINARY_OPERATION_WRAP",
    "BINARY_OPERATION_SIGN_ON_NEXT_LINE",
    "ALIGN_MULTILINE_BINARY_OPERATION",

    "PARENTHESES_EXPRESSION_LPAREN_WRAP",
    "PARENTHESES_EXPRESSION_RPAREN_WRAP",

    "ASSIGNMENT_WRAP",
    "PLACE_ASSIGNMENT_SIGN_ON_NEXT_LINE",

    "ALIGN_MULTILINE_TERNARY_OPERATION",
    "TERNARY_OPERATION_WRAP",
    "TERNARY_OPERATION_SIGNS_ON_NEXT_LINE",

    "ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION",
    "ARRAY_INITIALIZER_WRAP",
    "ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE",
    "ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE",
    "SPECIAL_ELSE_IF_TREATMENT",
    "FINALLY_ON_NEW_LINE",

    "WRAP_COMMENTS",

    "EXTENDS_LIST_WRAP",
    "ALIGN_MULTILINE_EXTENDS_LIST",
    "EXTENDS_KEYWORD_WRAP",

    "CLASS_BRACE_STYLE"
  };

  /**
   * Previewed on the tabs that have no sample of their own. Its indentation is uneven and its
   * spaces are left out, for example "if (c0 >= 2)cl0.left=-100" indented three columns, so
   * reformatting it visibly changes the text.
   */
  public static final String GENERAL_CODE_SAMPLE =
    "import {Component} from 'react'\n" +
    "\n" +
    "function foo(){\n" +
    "  ct(a,b)\n" +
    "\n" +
    "\n" +
    "  c0=c0+1\n" +
    "   if (c0 >= 2)cl0.left=-100\n" +
    "  TC=TC+1\n" +
    "  if (Fm >= Fl){Fm=Fl}\n" +
    "  while (TC != Bl){Bo+=1;x++}\n" +
    "  if (Bo >= 1){\n" +
    "   x=x-5\n" +
    "   if (x >= 0){\n" +
    "    if (s!=\"C\") return\n" +
    "   }\n" +
    "   if (x == 0){\n" +
    "    if (x <= 0){\n" +
    "     if (s!=\"C\"){\n" +
    "      x=1\n" +
    "     }else{\n" +
    "      x=10\n" +
    "     }\n" +
    "    }\n" +
    "   }\n" +
    "   x=0\n" +
    "   for (x1=0; x1<10; x1++) if (EX[x1] >= -50){x=1}\n" +
    "   if (x == 0) B(\"a\",\"b\")\n" +
    "  }\n" +
    "}";

  /**
   * Previewed with a right margin of 40 from getRightMargin. Lines such as the class with three
   * names after extends, the import of four names and the five-variable var declaration run well
   * past 40 characters. The extends, import and var wrap options therefore have something to wrap,
   * and so do the chained calls and the JSDoc lines.
   */
  public static final String WRAPPING_CODE_SAMPLE =
    "class Foo extends BarComponent, BazService, QuuxProvider {\n" +
    "}\n" +
    "\n" +
    "import {Component, property1, property2, property3} from 'react'\n" +
    "\n" +
    "function buzz() { return 0; }\n" +
    "var x = 1, y = 2, foregroundColor = 'transparent', highlightColor = 'lime', font = 'Arial';\n" +
    "\n" +
    "var w = 3, z = 4;\n" +
    "var foo = {\n" +
    "\n" +
    "    numbers:['one', 'two', 'three', 'four', 'five', 'six'],\n" +
    "    data : {a:{id: 123, type: \"String\", isAvailable: true},\n" +
    "b:{id: 456, type:\"Int\"}},\n" +
    "// fBar : function (x,y);\n" +
    "    fOne:function(a, b, c, d, e, f, g, h) {\n" +
    "        var x = a + b + c + d + e + f + g + h;\n" +
    "        fTwo(a, b, c, fThree(d, e, f, g, h));\n" +
    "        var z = a == 'Some string' ? 'yes' : 'no';\n" +
    "        z = a == 10 ? 'yes' : 'no';\n" +
    "        var colors = ['red', 'green', 'blue', 'black', 'white', 'gray'];\n" +
    "        for (j = 0; j < 2; j ++) i = a;" +
    "        for (var i = 0; i < colors.length; i++)\n" +
    "             var colorString = this.numbers[i];\n" +
    "    },\n" +
    "\n" +
    " chainedCallSample: function(a,b,c,d,e,f) {\n" +
    "        chainRoot.firstCall(a,b,c,d,e,f,g).secondCall(a,b,c,d).thirdCall(a,b,c,d).fourthCall().q(a).r(a,b).s();\n" +
    "        chainRoot.x().y()\n" +
    "        .z();" +
    "     },\n" +
    "\n" +
    "    /**\n" +
    "     * Function JSDoc. Long lines can be wrapped with 'Comments'/'Wrap at right margin' option\n" +
    "     * @param {string} a Parameter A description.\n" +
    "     * @param {string} b Parameter B description. Can extend beyond the right margin.\n" +
    "     */\n" +
    "    fTwo:function(a, b, c, d) {\n" +
    "        foo(a, b, c, d); // Line comment which can be wrapped if long.\n" +
    "        if (true)\n" +
    "            return c;\n" +
    "        if (a == 'one' && (b == 'two' || c == 'three')) {\n" +
    "            return a + b + c + d;\n" +
    "        } else return strD;\n" +
    "        if (a == 'one') {\n" +
    "            return 1;\n" +
    "        }\n" +
    "        else if(a == 'two') {\n" +
    "            return 2;\n" +
    "        }\n" +
    "        var number = -10;\n" +
    "        while (x < 0) {\n" +
    "            number = number + 1;\n" +
    "        }\n" +
    "        do {\n" +
    "            number = number + 1;\n" +
    "        } while (number < 10);\n" +
    "        return d;\n" +
    "    },\n" +
    "\n" +
    "    fThree:function(strA, strB, strC, strD, strE) {\n" +
    "        var number = prompt(\"Enter a number:\", 0);\n" +
    "        switch (number) {\n" +
    "            case 0 :\n" +
    "                alert(\"Zero\");\n" +
    "                break;\n" +
    "            case 1:\n" +
    "                alert(\"One\");\n" +
    "                break;\n" +
    "        }\n" +
    "        try {\n" +
    "            a[2]= 10;\n" +
    "        }\n" +
    "        catch(e) {\n" +
    "            alert(\"Failure: \" + e.message);\n" +
    "        }\n" +
    "        return strA + strB + strC + strD + strE;\n" +
    "    }\n" +
    "};";

  /**
   * Has two empty lines before alert('A') and three between the two members, so a lower
   * KEEP_BLANK_LINES_IN_CODE visibly removes lines in the preview.
   */
  public static final String BLANK_LINES_CODE_SAMPLE =
    "var x = {\n" +
    "    a:function() {\n" +
    "\n" +
    "\n" +
    "        alert('A');\n" +
    "\n" +
    "    },\n" +
    "\n" +
    "\n" +
    "\n" +
    "    b:function() {\n" +
    "        alert('B');\n" +
    "    }\n" +
    "\n" +
    "}";

  /**
   * Used only in the joined spacing sample. Its import braces, class body, rest parameter
   * "...names", arrow function, destructured "{ name, times }" parameter and "name:\"...\""
   * property colons exercise the custom spacing options.
   */
  private static final String ES6_SPACING_CODE_SAMPLE =
    "import {Component} from 'react'\n" +
    "export class Greeter {\n" +
    "    greeting;\n" +
    "\n" +
    "    constructor(message) {\n" +
    "        this.greeting = message;\n" +
    "    }\n" +
    "\n" +
    "    greetFrom(...names) {\n" +
    "        var suffix = names.reduce((s, n) => s + \", \" + n.toUpperCase());\n" +
    "        return \"Hello, \" + this.greeting + \" from \" + suffix;\n" +
    "    }\n" +
    "\n" +
    "    greetNTimes({ name, times }) {\n" +
    "        var greeting = this.greetFrom(name);\n" +
    "        for (var i = 0; i < times; i++) {\n" +
    "            console.log(greeting)\n" +
    "        }\n" +
    "    }\n" +
    "}\n" +
    "\n" +
    "new Greeter(\"foo\").greetNTimes({name:\"Webstorm\", times:3})";

  /**
   * Appended after the ES6 sample on the spacing tab. It has no spaces after commas in
   * "foo(x,y,z)", "bar(1,b)" and the literals, and it includes shift, bitwise, ternary, switch,
   * do-while and try/catch/finally forms for the standard spacing options.
   */
  public static final String SIMPLE_SPACING_CODE_SAMPLE =
    "function foo(x,y,z) {\n" +
    "    bar(1,b);\n" +
    "    var i = 0;\n" +
    "    var x = {0:\"zero\",1:\"one\"};\n" +
    "    var a = [0,1,2];\n" +
    "    var foo = function () {}\n" +
    "    var v = x.map( s => s.length );" +
    "    if (!i > 10) {\n" +
    "        for (var j = 0; j < 10; j++) {\n" +
    "            switch (j) {\n" +
    "                case 0:\n" +
    "                    value = \"zero\";\n" +
    "                    break;\n" +
    "                case 1:\n" +
    "                    value = \"one\";\n" +
    "                    break;\n" +
    "            }\n" +
    "            var c = j > 5 ? \"GT 5\" : \"LE 5\";\n" +
    "        }\n" +
    "    } else {\n" +
    "        var j = 0;\n" +
    "        try {\n" +
    "            while (j < 10) {\n" +
    "                if (i == j || j > 5) {\n" +
    "                    a[j] = i + j * 12;\n" +
    "                }\n" +
    "                i = (j << 2) & 4;\n" +
    "                j++;\n" +
    "            }\n" +
    "            do {\n" +
    "                j--;\n" +
    "            } while (j > 0)\n" +
    "        } catch (e) {\n" +
    "            alert(\"Failure: \" + e.message);\n" +
    "        } finally {\n" +
    "            reset(a,i);\n" +
    "        }\n" +
    "    }\n" +
    "}";

  /**
   * Previewed on the indent tab: the call arguments sit 8 columns in, and the object literal
   * passed to firstCall is not indented further, so the continuation and indent sizes show in the
   * preview.
   */
  public static final String INDENTS_CODE_SAMPLE = "foo(\n" +
                                                   "        \"demo\",\n" +
                                                   "        {\n" +
                                                   "            title:\"Demo\",\n" +
                                                   "            width:100\n" +
                                                   "        },\n" +
                                                   "        function() {\n" +
                                                   "            object.firstCall({\n" +
                                                   "            a:'a',\n" +
                                                   "            b:'b'})\n" +
                                                   "            .secondCall();\n" +
                                                   "        }\n" +
                                                   ");";

  @Override
  public int getRightMargin(@NotNull SettingsType settingsType) {
    // Only the wrapping and braces preview gets the 40-column margin. Every other tab uses the
    // inherited margin, so long lines in their samples stay unwrapped.
    if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      return 40;
    }
    return super.getRightMargin(settingsType);
  }
}
