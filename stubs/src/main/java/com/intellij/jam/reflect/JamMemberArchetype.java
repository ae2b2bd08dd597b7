// Stand-in for the host: a shared description of model elements on Java members.
package com.intellij.jam.reflect;

public class JamMemberArchetype<Psi, Jam> {
}
