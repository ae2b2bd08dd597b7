/*
 * Tests how remote SDK data is saved, loaded, located on disk and mapped. The tests expect save to
 * write a data version and the new-projects flag that loadRemote reads back into equal data. They
 * also expect the stub root under the system directory to be named by the interpreter path's hash,
 * and path mappings to round-trip from local to remote.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The flag and mapping tests need only SDK data built with create and loadRemote.
 */
class RubyRemoteSdkAdditionalDataTest {
  @Test
  void saveWritesVersionAndFlagThatLoadReadsBack() {
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby");
    data.setAvailableForNewProjects(true);
    Element element = new Element("additional");
    data.save(element);
    // Saved data carries version "2"; the flag is written as the text "true".
    assertEquals("2", element.getAttributeValue("DATA-VERSION"));
    assertEquals("true", element.getAttributeValue("AVAILABLE_FOR_NEW_PROJECTS"));

    ProjectJdkImpl sdk = new ProjectJdkImpl("remote ruby");
    RubyRemoteSdkAdditionalData loaded = RubyRemoteSdkAdditionalData.loadRemote("/usr/local/bin/ruby", sdk, element);
    assertTrue(loaded.isAvailableForNewProjects());
    assertEquals("/usr/local/bin/ruby", loaded.getInterpreterPath());
    // Data loaded from the saved element equals the original data.
    assertEquals(data, loaded);
    // the SDK's home path becomes the SDK id: credential id + interpreter path
    assertEquals(loaded.getSdkId(), sdk.getHomePath());
  }

  @Test
  void badOrMissingFlagLeavesItOff() {
    Element element = new Element("additional");
    element.setAttribute("AVAILABLE_FOR_NEW_PROJECTS", "maybe");
    // Only the text "true" turns the flag on: "maybe" and a missing attribute both load as off.
    assertFalse(RubyRemoteSdkAdditionalData.loadRemote("/usr/bin/ruby", new ProjectJdkImpl("a"), element).isAvailableForNewProjects());
    assertFalse(RubyRemoteSdkAdditionalData.loadRemote("/usr/bin/ruby", new ProjectJdkImpl("b"), new Element("x")).isAvailableForNewProjects());
  }

  @Test
  void localGemsLiveUnderTheSystemDirectoryNamedByTheIdHash() {
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    // The directory is the system path plus "ruby_stubs/" plus the interpreter path's hashCode,
    // which may be negative. Backslashes are replaced before comparing, so the check also holds on
    // Windows.
    String expected = new File(PathManager.getSystemPath(), "ruby_stubs/" + "/usr/bin/ruby".hashCode()).toPath().normalize().toString();
    assertEquals(expected.replace('\\', '/'), RubyRemoteSdkAdditionalData.getLocalGemsRootPath(data));
  }

  @Test
  void pathMappingsAreCopiesOfTheStoredGemMappings() {
    RubyRemoteSdkAdditionalData data = RubyRemoteSdkAdditionalData.create("/usr/bin/ruby");
    data.addPathMapping("/cache/usr/lib/ruby", "/usr/lib/ruby");
    // A mapping added to the returned settings does not take effect: the lookup that follows still
    // resolves through the stored mapping.
    data.getPathMappings().addMappingCheckUnique("/elsewhere", "/usr/lib/ruby/gems");
    // "/usr/lib/ruby/gems/rake" lies under the stored remote root "/usr/lib/ruby", so it maps to
    // "/cache/usr/lib/ruby/gems/rake".
    assertEquals("/cache/usr/lib/ruby/gems/rake", data.getPathMappings().convertToLocal("/usr/lib/ruby/gems/rake"));
    data.setPathMappings(null);
    // Once the mappings are set to null, a remote path converts to itself.
    assertEquals("/usr/lib/ruby/gems/rake", data.getPathMappings().convertToLocal("/usr/lib/ruby/gems/rake"));
  }
}
