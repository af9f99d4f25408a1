/*
 * Names of message-digest algorithms in the hyphenated form that java.security.MessageDigest
 * accepts.
 */
package cn.jiguang.commons.constants;

public abstract class CommonConstants {
    public static final String ALGORITHM_MD5 = "MD5";
    public static final String ALGORITHM_SHA1 = "SHA-1";
    public static final String ALGORITHM_SHA256 = "SHA-256";
}
