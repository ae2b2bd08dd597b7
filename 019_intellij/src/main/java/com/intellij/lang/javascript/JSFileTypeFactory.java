/*
 * Registers the file extensions and name matchers for the JavaScript-family file types, plus some
 * JSON files. The constructor runs the plugin verifier before the platform asks the factory for
 * its types.
 */
package com.intellij.lang.javascript;

import com.intellij.json.JsonFileType;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.ultimate.PluginVerifier;
import com.intellij.ultimate.UltimateVerifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

public class JSFileTypeFactory extends FileTypeFactory {
  public JSFileTypeFactory(UltimateVerifier verifier) {
    PluginVerifier.verifyUltimatePlugin(verifier);
  }

  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    // Joins several extensions into one registration string, e.g. "ts;ats" maps both extensions to
    // TypeScript.
    String ext_sep = ";";
    
    consumer.consume(JavaScriptSupportLoader.JAVASCRIPT, "js" + ext_sep + "AppleJS");
    consumer.consume(JsonFileType.INSTANCE, "jsb2" + ext_sep + "jsb3");
    consumer.consume(ActionScriptFileType.INSTANCE, "as" + ext_sep + "js2" + ext_sep + "es");
    consumer.consume(TypeScriptFileType.INSTANCE, "ts" + ext_sep + "ats");
    // Registered without extensions, so only whatever the type itself supplies applies.
    consumer.consume(TypeScriptJSXFileType.INSTANCE);
    consumer.consume(ES6FileType.INSTANCE);
    // A pattern matcher handles the two-part ".js.flow" suffix.
    consumer.consume(FlowJSFileType.INSTANCE, new FileNameMatcher[]{FileNameMatcherFactory.getInstance().createMatcher("*.js.flow")});
    consumer.consume(JSXHarmonyFileType.INSTANCE);
    // An exact name match maps the dot-file ".babelrc", which has no extension, to JSON.
    consumer.consume(JsonFileType.INSTANCE, new FileNameMatcher[]{new ExactFileNameMatcher(".babelrc")});
  }
}
