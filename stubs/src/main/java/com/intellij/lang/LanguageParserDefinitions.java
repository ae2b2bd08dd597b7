// Stand-in for the host: the parser definitions the descriptor registers per language; at the first look-up they are all
// loaded and each is asked for its file node type, so every file element type exists before the first parse.
package com.intellij.lang;

import com.intellij.ide.plugins.PluginDescriptorRegistry;

public final class LanguageParserDefinitions extends LanguageExtension<ParserDefinition> {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

  private volatile boolean myLoaded;

  private LanguageParserDefinitions() {
    super("com.intellij.lang.parserDefinition");
  }

  @Override
  public @org.jetbrains.annotations.Nullable ParserDefinition forLanguage(@org.jetbrains.annotations.NotNull Language language) {
    if (!myLoaded) {
      myLoaded = true;
      PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
      for (PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.lang.parserDefinition")) {
        ((ParserDefinition)registry.getInstance(registration)).getFileNodeType();
      }
    }
    return super.forLanguage(language);
  }
}
