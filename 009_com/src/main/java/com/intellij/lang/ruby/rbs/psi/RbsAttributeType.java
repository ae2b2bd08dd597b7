package com.intellij.lang.ruby.rbs.psi;

/**
 * The kind of an attribute member: {@code attr_accessor}, {@code attr_reader} or {@code attr_writer}.
 */
public enum RbsAttributeType {
  ATTRIBUTE_ACCESSOR,
  ATTRIBUTE_READER,
  ATTRIBUTE_WRITER
}
