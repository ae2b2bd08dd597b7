/*
 * A record type built from a list of members, with an optional removeFreshness flag handed to the
 * base class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSSimpleRecordTypeImpl extends JSRecordTypeImpl
{
	public JSSimpleRecordTypeImpl(@NotNull JSTypeSource source, @NotNull final List<JSRecordType.TypeMember> typeMembers)
	{
		super(source, typeMembers);
	}

	public JSSimpleRecordTypeImpl(@NotNull JSTypeSource source,
								  @NotNull final List<JSRecordType.TypeMember> typeMembers,
								  boolean removeFreshness)
	{
		super(source, typeMembers, removeFreshness);
	}

	/**
	 * Base operations that build a record from new members get this subclass back. The new
	 * instance uses the two-argument constructor, so no removeFreshness flag is passed.
	 */
	@Override
	@NotNull
	protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source, @NotNull List<JSRecordType.TypeMember> newMembers)
	{
		return new JSSimpleRecordTypeImpl(source, newMembers);
	}
}
