package com.intellij.idea;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MainTest {
  @Test
  void startLoadsEveryClassTheDescriptorRegisters() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<String> failed = Main.start(registry, new PrintStream(out, true, StandardCharsets.UTF_8));
    assertEquals(List.of(), failed, out.toString(StandardCharsets.UTF_8));
    assertFalse(registry.getRegistrations().isEmpty(), "the descriptor registers nothing");
  }
}
