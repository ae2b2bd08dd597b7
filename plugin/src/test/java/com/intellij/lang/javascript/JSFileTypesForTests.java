package com.intellij.lang.javascript;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.json.JsonFileType;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Tests begin behind the licence check: {@link JSFileTypeFactory} cannot be created here, since the host's verifier
 * refuses. A test that needs the JavaScript file types registers, in its own setup, this factory, which hands the
 * registry what {@code JSFileTypeFactory.createFileTypes} would have handed on had the verifier passed.
 */
public final class JSFileTypesForTests extends FileTypeFactory {
  private static final JSFileTypesForTests FACTORY = new JSFileTypesForTests();
  private static boolean ourAdded;
  private static volatile boolean ourEnabled;

  public static synchronized void register() {
    if (!ourAdded) PluginDescriptorRegistry.getInstance().registerExtensionInstance("com.intellij.fileTypeFactory", FACTORY);
    ourAdded = true;
    ourEnabled = true;
  }

  /** For the test of the licence check itself: the types are handed on no longer. */
  public static void unregister() {
    ourEnabled = false;
  }

  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    if (!ourEnabled) return;
    consumer.consume(JavaScriptSupportLoader.JAVASCRIPT, "js;AppleJS");
    consumer.consume(JsonFileType.INSTANCE, "jsb2;jsb3");
    consumer.consume(ActionScriptFileType.INSTANCE, "as;js2;es");
    consumer.consume(TypeScriptFileType.INSTANCE, "ts;ats");
    consumer.consume(TypeScriptJSXFileType.INSTANCE);
    consumer.consume(ES6FileType.INSTANCE);
    consumer.consume(FlowJSFileType.INSTANCE, new FileNameMatcher[]{new ExtensionFileNameMatcher("js.flow")});
    consumer.consume(JSXHarmonyFileType.INSTANCE);
    consumer.consume(JsonFileType.INSTANCE, new FileNameMatcher[]{new ExactFileNameMatcher(".babelrc")});
  }
}
