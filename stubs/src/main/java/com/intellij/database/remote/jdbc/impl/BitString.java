// Stand-in for the host: a bit-string value.
package com.intellij.database.remote.jdbc.impl;

import java.io.Serializable;

public class BitString implements Serializable {
  private final byte[] myBytes;

  public BitString(byte[] bytes) {
    myBytes = bytes;
  }

  public byte[] getBytes() {
    return myBytes;
  }
}
