/*
 * Stand-in for com.novell.sasl.SASLPlainMechanism, the app's renamed copy of Smack's
 * org.jivesoftware.smack.sasl.provided.SASLPlainMechanism (smack-sasl-provided 4.2.0-beta1, which is
 * on the class path). The stand-in is that Smack class under the name the app registers.
 */
package com.novell.sasl;

/**
 * Same mechanism as Smack's provided SASLPlainMechanism.
 */
public class SASLPlainMechanism extends org.jivesoftware.smack.sasl.provided.SASLPlainMechanism {
}
