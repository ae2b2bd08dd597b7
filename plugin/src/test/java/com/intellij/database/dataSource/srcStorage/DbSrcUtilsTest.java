/*
 * Tests DbSrcUtils text hashing, which the test expects to match String.hashCode whether fed a
 * string or its bytes, and its comparisons of byte streams against arrays or other streams.
 */
package com.intellij.database.dataSource.srcStorage;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class DbSrcUtilsTest {
  @Test
  void textHashFollowsStringHashCode() {
    // With h = 31*h + c, "ab" gives 97*31 + 98 = 3105.
    assertEquals(3105, DbSrcUtils.hashCode("ab"));
    assertEquals("select 1".hashCode(), DbSrcUtils.hashCode("select 1"));
    // A null text hashes to 0.
    assertEquals(0, DbSrcUtils.hashCode(null));
    DbSrcUtils.StringHashBuilder builder = new DbSrcUtils.StringHashBuilder();
    builder.consume("ab".getBytes(StandardCharsets.US_ASCII));
    // Consuming the ASCII bytes of "ab" gives the same 3105 as the string.
    assertEquals(3105, builder.get());
    // Bytes are widened with their sign.
    assertEquals(-1, DbSrcUtils.StringHashBuilder.hashStep(0, new byte[]{(byte)0xFF}));
  }

  @Test
  void contentComparison() throws IOException {
    byte[] text = "create table t".getBytes(StandardCharsets.UTF_8);
    // Either side being a prefix of the other counts as different; equal bytes, even two empty
    // inputs, do not.
    assertFalse(DbSrcUtils.contentDiffers(new ByteArrayInputStream(text), text));
    assertTrue(DbSrcUtils.contentDiffers(new ByteArrayInputStream(text), "create table".getBytes(StandardCharsets.UTF_8)));
    assertTrue(DbSrcUtils.contentDiffers(new ByteArrayInputStream("create".getBytes(StandardCharsets.UTF_8)), text));
    assertFalse(DbSrcUtils.contentDiffers(new ByteArrayInputStream(new byte[0]), new byte[0]));
    // The second stream reads a clone, so equal content, not the same array, is what counts; one
    // changed letter on the next line makes them differ.
    assertFalse(DbSrcUtils.contentDiffers(new ByteArrayInputStream(text), new ByteArrayInputStream(text.clone())));
    assertTrue(DbSrcUtils.contentDiffers(new ByteArrayInputStream(text), new ByteArrayInputStream("create table T".getBytes(StandardCharsets.UTF_8))));
  }
}
