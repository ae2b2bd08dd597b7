/*
 * Registers the file extensions for JavaScript, JSON, ActionScript and TypeScript with the IDE.
 * The constructor runs the plugin verification before any file type is handed out.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.json.JSONFileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import com.intellij.ultimate.PluginVerifier;
import com.intellij.ultimate.UltimateVerifier;

import org.jetbrains.annotations.NotNull;

public class JSFileTypeFactory extends FileTypeFactory {
  public JSFileTypeFactory(UltimateVerifier v) {
    PluginVerifier.verifyUltimatePlugin(v);
  }

  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    // Each extension list is one string separated by semicolons, so "js;AppleJS" registers two
    // patterns for JavaScript.
    consumer.consume(JavaScriptSupportLoader.JAVASCRIPT, "js" + ";AppleJS");
    String d = ";";
    // JSON gets its default extension plus jsb2 and jsb3.
    consumer.consume(JSONFileType.JSON, JSONFileType.JSON.getDefaultExtension() + d + "jsb2" + d + "jsb3");
    consumer.consume(ActionScriptFileType.INSTANCE, "as" + d + "js2" + d + "es");
    consumer.consume(TypeScriptFileType.INSTANCE, "ts");
  }
}
