/*
 * Stand-in for com.novell.sasl.SASLExternalMechanism, the app's renamed copy of Smack's
 * org.jivesoftware.smack.sasl.provided.SASLExternalMechanism (smack-sasl-provided 4.2.0-beta1, which is
 * on the class path). The stand-in is that Smack class under the name the app registers.
 */
package com.novell.sasl;

/**
 * Same mechanism as Smack's provided SASLExternalMechanism.
 */
public class SASLExternalMechanism extends org.jivesoftware.smack.sasl.provided.SASLExternalMechanism {
}
