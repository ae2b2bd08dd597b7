package org.jetbrains.plugins.slim.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.tree.IStubFileElementType;
import org.jetbrains.plugins.ruby.ruby.lang.parser.RubyElementTypes;
import org.jetbrains.plugins.ruby.ruby.lang.parser.RubyStubElementTypes;
import org.jetbrains.plugins.slim.RubySlimElementTypes;
import org.jetbrains.plugins.slim.SlimLanguage;
import org.jetbrains.plugins.slim.SlimOuterLanguageProvider;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Ruby as the outer language of Slim files, as the descriptor joins it: its file element type and statement containers. */
class SlimRubyOuterLanguageProviderTest {
  @Test
  void registeredProviderGivesSlimFileTypeAndRubyContainers() {
    SlimOuterLanguageProvider provider = ExtensionPointName.<SlimOuterLanguageProvider>create("org.jetbrains.plugins.slim.outerLanguageProvider")
      .findExtensionOrFail(SlimRubyOuterLanguageProvider.class);

    IStubFileElementType fileType = assertInstanceOf(IStubFileElementType.class, provider.getFileElementType());
    assertSame(SlimLanguage.INSTANCE, fileType.getLanguage());
    assertEquals(88, fileType.getStubVersion());
    assertEquals(List.of(RubyStubElementTypes.TOP_LEVEL_CONTAINER, RubyElementTypes.BODY_STATEMENT, RubySlimElementTypes.COMPOUND_STATEMENT),
                 provider.getContainerElementTypes());
  }
}
