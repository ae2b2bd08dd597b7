/*
 * Defines the TypeScript code style settings pages by subclassing
 * LanguageCodeStyleSettingsProvider. It reports the TypeScript dialect as its language and gives
 * the settings UI a sample snippet for each page to preview formatting on. It also seeds the
 * default common settings and chooses which standard and TypeScript-specific options each page
 * shows. getCodeSample and customizeSettings both branch on the same SettingsType values, so a
 * page that needs both a sample and options needs a branch in each. Custom options are named by
 * field-name strings together with TypeScriptCodeStyleSettings.class, so those strings have to
 * match that class's fields.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.JSIndentOptionsEditor;
import com.intellij.lang.javascript.formatter.JSLanguageCodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no mutable state: each method either returns constants or builds a new object, so the
 * framework may call them in any order and any number of times.
 */
public class TypeScriptLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {
  /**
   * Shared preview for the spacing page, the commenter page and any unlisted page type. It
   * includes type colons, a rest parameter, arrow functions, import braces and an inline object
   * type, so each TypeScript spacing option added in customizeSettings has visible text to act on.
   */
  private static final String SPACING_CODE_SAMPLE =
    "import {Component} from 'react'\n" +
    "module Sayings {\n" +
    "    export class Greeter {\n" +
    "        greeting:string;\n" +
    "        constructor(message:string) {\n" +
    "            this.greeting = message;\n" +
    "        }\n" +
    "        public greetFrom(...names:string[]) {\n" +
    "            var suffix = names.reduce((s, n) => s + \", \" + n.toUpperCase());\n" +
    "            var v = x.map( s => s.length );\n" +
    "            return \"Hello, \" + this.greeting + \" from \" + suffix;\n" +
    "        }\n" +
    "        \n" +
    "        public greetNTimes(request: { name: string, times: number }) {\n" +
    "            var greeting = this.greetFrom(request.name);\n" +
    "            for (var i = 0; i < request.times; i++) {\n" +
    "                console.log(greeting)\n" +
    "            }\n" +
    "        }\n" +
    "}\n" +
    "    \n" +
    "var g:Sayings.Greeter = new Sayings.Greeter(\"WebStorm\");\n" +
    "function foo(x,y,z) {\n" +
    "    bar(1,b);\n" +
    "    var i = 0;\n" +
    "    var x = {0:\"zero\",1:\"one\"};\n" +
    "    var a = [0,1,2];\n" +
    "    var foo = function () {}\n" +
    "    var v = x.map( s => s.length );    if (!i > 10) {\n" +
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
    "}}\n";

  @Override
  @NotNull
  public Language getLanguage() {
    // Read into a local so the value can be checked before it is returned under the @NotNull
    // contract.
    final JSLanguageDialect dialect = JavaScriptSupportLoader.TYPESCRIPT;
    // Only checked when the JVM runs with assertions enabled; otherwise the value is returned
    // unchecked.
    assert dialect != null;
    return dialect;
  }

  @Override
  public String getCodeSample(@NotNull SettingsType settingsType) {
    // Every case returns directly, so there is no fall-through except COMMENTER_SETTINGS, which is
    // grouped with default.
    switch (settingsType) {
      case SPACING_SETTINGS:
        return SPACING_CODE_SAMPLE;
      case WRAPPING_AND_BRACES_SETTINGS:
        // Includes a long extends list, a long named-import list, multi-variable declarations,
        // nested object literals, long argument lists, ternaries, call chains and a JSDoc block.
        // These give the standard and custom wrapping options chosen in customizeSettings
        // something to wrap.
        return "class Foo extends BarComponent, BazService, QuuxProvider {\n" +
               "}\n\n" +
               "import {Component, property1, property2, property3} from 'react'\n\n" +
               "function buzz() { return 0; }\n" +
               "var x = 1, y = 2, foregroundColor = 'transparent', highlightColor = 'lime', font = 'Arial';\n\n" +
               "var w = 3, z = 4;\n" +
               "var foo = {\n\n" +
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
               "    },\n\n" +
               " chainedCallSample: function(a,b,c,d,e,f) {\n" +
               "        chainRoot.firstCall(a,b,c,d,e,f,g).secondCall(a,b,c,d).thirdCall(a,b,c,d).fourthCall().q(a).r(a,b).s();\n" +
               "        chainRoot.x().y()\n" +
               "        .z();" +
               "     },\n\n" +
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
               "    },\n\n" +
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
      case BLANK_LINES_SETTINGS:
        // Contains runs of two to four consecutive blank lines inside and between members, so the
        // blank-line limits have visible runs to reduce in the preview.
        return "var x = {\n" +
               "    a:function() {\n\n\n" +
               "        alert('A');\n\n" +
               "    },\n\n\n\n" +
               "    b:function() {\n" +
               "        alert('B');\n" +
               "    }\n\n" +
               "}";
      case INDENT_SETTINGS:
        // Nests call arguments, an object literal, a function body and a chained call that
        // continues on the next line, so indent and continuation indent sizes both show in the
        // preview.
        return "foo(\n" +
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
      // The commenter page has no sample of its own and reuses the spacing snippet, as any other
      // settings type does through default.
      case COMMENTER_SETTINGS:
      default:
        return SPACING_CODE_SAMPLE;
    }
  }

  @Override
  @Nullable
  public CommonCodeStyleSettings getDefaultCommonSettings() {
    // Creates a new settings object bound to the TypeScript language on each call, so callers
    // never share one instance.
    CommonCodeStyleSettings defaultSettings = new CommonCodeStyleSettings(getLanguage());
    // initIndentOptions returns the IndentOptions object held by these settings, so the change
    // below alters the defaults that are returned.
    final CommonCodeStyleSettings.IndentOptions indentOptions = defaultSettings.initIndentOptions();
    // Continuation lines, such as wrapped arguments, get 4 columns of extra indent by default.
    indentOptions.CONTINUATION_INDENT_SIZE = 4;
    // Line comments follow the code's indentation instead of starting at column 0.
    defaultSettings.LINE_COMMENT_AT_FIRST_COLUMN = false;
    // Commenting code inserts a space after the comment marker. This field and the one above are
    // the two options shown on the commenter page.
    defaultSettings.LINE_COMMENT_ADD_SPACE = true;
    return defaultSettings;
  }

  @Override
  public IndentOptionsEditor getIndentOptionsEditor() {
    // Uses the shared JavaScript indent editor, set up for the TypeScript dialect.
    return new JSIndentOptionsEditor(JavaScriptSupportLoader.TYPESCRIPT);
  }

  @Override
  public void customizeSettings(@NotNull CodeStyleSettingsCustomizable consumer,
                                @NotNull SettingsType settingsType) {
    // Each settings type gets at most one branch. A type not tested here, such as INDENT_SETTINGS,
    // gets no options from this method.
    if (settingsType == SettingsType.SPACING_SETTINGS) {
      // Starts from the shared JavaScript spacing list and then adds TypeScript fields. Each field
      // gets a JSBundle caption and a group constant that sets which section of the page it
      // appears in.
      consumer.showStandardOptions(JSLanguageCodeStyleSettingsProvider.STANDARD_SPACING_OPTIONS);
      // The name/value separator is the colon after a key in an object literal, as in {0:"zero"}
      // in the spacing sample. It is kept apart from the type-annotation colon options below.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_BEFORE_PROPERTY_COLON",
                                JSBundle.message("space.before.name.value.separator"),
                                CodeStyleSettingsCustomizable.SPACES_OTHER
      );
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_AFTER_PROPERTY_COLON",
                                JSBundle.message("space.after.name.value.separator"),
                                CodeStyleSettingsCustomizable.SPACES_OTHER
      );
      // Affects the gap after "..." in a rest parameter, as in greetFrom(...names:string[]).
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_AFTER_DOTS_IN_REST_PARAMETER",
                                JSBundle.message("space.after.dots.in.rest.parameter"),
                                CodeStyleSettingsCustomizable.SPACES_OTHER
      );

      // Listed in the before-parentheses group next to the standard options for declarations and
      // calls.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_BEFORE_FUNCTION_LEFT_PARENTH",
                                JSBundle.message("space.before.function.left.parenth"),
                                CodeStyleSettingsCustomizable.SPACES_BEFORE_PARENTHESES
      );
      // Type colons are the ones in annotations such as greeting:string, separate from the
      // property colon options above.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_BEFORE_TYPE_COLON",
                                JSBundle.message("space.before.type.colon"),
                                CodeStyleSettingsCustomizable.SPACES_OTHER
      );
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_AFTER_TYPE_COLON",
                                JSBundle.message("space.after.type.colon"),
                                CodeStyleSettingsCustomizable.SPACES_OTHER
      );
      // Affects inline object types such as { name: string, times: number } in greetNTimes.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACES_WITHIN_OBJECT_TYPE_BRACES",
                                JSBundle.message("spaces.within.object.type.braces"),
                                CodeStyleSettingsCustomizable.SPACES_WITHIN
      );

      // One option covers the left brace of classes, interfaces and modules, for example "module
      // Sayings {" in the sample.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_BEFORE_CLASS_LBRACE",
                                JSBundle.message("space.before.class.interface.module.lbrace"),
                                CodeStyleSettingsCustomizable.SPACES_BEFORE_LEFT_BRACE
      );
      // Affects object literal values, as distinct from the object type braces option above.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACES_WITHIN_OBJECT_LITERAL_BRACES",
                                JSBundle.message("spaces.within.object.literal.braces"),
                                CodeStyleSettingsCustomizable.SPACES_WITHIN
      );
      // Affects the braces of named imports, as in {Component} in the first sample line.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACES_WITHIN_IMPORTS",
                                JSBundle.message("spaces.within.import.braces"),
                                CodeStyleSettingsCustomizable.SPACES_WITHIN
      );

      // Affects the => of arrow functions, such as the one in x.map( s => s.length ), and is
      // listed with the operator spacing options.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "SPACE_AROUND_ARROW_FUNCTION_OPERATOR",
                                JSBundle.message("spaces.arrow.function"),
                                CodeStyleSettingsCustomizable.SPACES_AROUND_OPERATORS
      );
    }
    else if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
      // After adding the shared JavaScript wrapping options, two array-initializer options get new
      // captions that refer to brackets. The renaming has to come after showStandardOptions
      // because it relabels options that are already shown.
      consumer.showStandardOptions(JSLanguageCodeStyleSettingsProvider.STANDARD_WRAPPING_OPTIONS);
      consumer.renameStandardOption("ARRAY_INITIALIZER_LBRACE_ON_NEXT_LINE", JSBundle.message("js.array.new.line.after.left.bracket"));
      consumer.renameStandardOption("ARRAY_INITIALIZER_RBRACE_ON_NEXT_LINE", JSBundle.message("js.array.new.line.before.right.bracket"));
      // This caption is a literal string, while every other caption in the method comes from
      // JSBundle.
      addWrapOption(consumer, "OBJECT_LITERAL_WRAP", "Object literals");
      addWrapOption(consumer, "IMPORTS_WRAP", JSBundle.message("js.wrap.settings.import"));
      addWrapOption(consumer, "VAR_DECLARATION_WRAP", JSBundle.message("js.wrap.settings.var"));
      // A single field covers both union and intersection types, as its caption says.
      addWrapOption(consumer, "UNION_TYPES_WRAP", JSBundle.message("js.wrap.settings.union.and.intersection.types"));
      // Listed under the call-chain wrapping group and previewed by the chainRoot lines in the
      // wrapping sample.
      consumer.showCustomOption(TypeScriptCodeStyleSettings.class, "CHAINED_CALL_DOT_ON_NEW_LINE",
                                JSBundle.message("js.chained.call.dot.on.next.line"),
                                CodeStyleSettingsCustomizable.WRAPPING_CALL_CHAIN
      );
    }
    else if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
      // Copies the standard JavaScript blank-line option names into a list and converts them back
      // to an array. The names shown are the same, in the same order, as in
      // STANDARD_BLANK_LINES_OPTIONS.
      List<String> blankLinesOptions = new ArrayList<String>();
      blankLinesOptions.addAll(Arrays.asList(JSLanguageCodeStyleSettingsProvider.STANDARD_BLANK_LINES_OPTIONS));
      consumer.showStandardOptions(ArrayUtil.toStringArray(blankLinesOptions));
    }
    else if (settingsType == SettingsType.COMMENTER_SETTINGS) {
      // Shows the same two fields that getDefaultCommonSettings sets, one call per option name.
      consumer.showStandardOptions("LINE_COMMENT_AT_FIRST_COLUMN");
      consumer.showStandardOptions("LINE_COMMENT_ADD_SPACE");
    }
  }

  /**
   * Shows a TypeScriptCodeStyleSettings field as a choice list with no group. Each label in
   * WRAP_OPTIONS is paired by index with the stored value in WRAP_VALUES, so the two arrays must
   * stay the same length and in the same order.
   */
  private static void addWrapOption(@NotNull CodeStyleSettingsCustomizable consumer, String fieldName, String caption) {
    consumer.showCustomOption(TypeScriptCodeStyleSettings.class,
                              fieldName,
                              caption,
                              null, CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
  }
}
