/*
 * Stand-in for com.novell.sasl.SASLDigestMD5Mechanism, the app's renamed copy of Smack's
 * org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism (smack-sasl-provided 4.2.0-beta1, which is
 * on the class path). The stand-in is that Smack class under the name the app registers.
 */
package com.novell.sasl;

/**
 * Same mechanism as Smack's provided SASLDigestMD5Mechanism.
 */
public class SASLDigestMD5Mechanism extends org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism {
}
