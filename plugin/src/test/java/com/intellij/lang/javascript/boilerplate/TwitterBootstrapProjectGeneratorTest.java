/*
 * Checks that the Bootstrap generator gives one download URL whether or not the tag has a leading
 * "v".
 */
package com.intellij.lang.javascript.boilerplate;

import com.intellij.platform.templates.github.GithubTagInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TwitterBootstrapProjectGeneratorTest {
  @Test
  void downloadsTheDistributionOfATagWithOrWithoutItsLeadingV() {
    TwitterBootstrapProjectGenerator generator = new TwitterBootstrapProjectGenerator();
    String url = "https://github.com/twbs/bootstrap/releases/download/v3.0.0/bootstrap-3.0.0-dist.zip";
    assertEquals(url, generator.getPrimaryZipArchiveUrlForDownload(new GithubTagInfo("v3.0.0")));
    // The bare tag still gets "v3.0.0" in the release path, while the archive name keeps the
    // version without the "v".
    assertEquals(url, generator.getPrimaryZipArchiveUrlForDownload(new GithubTagInfo("3.0.0")));
  }
}
