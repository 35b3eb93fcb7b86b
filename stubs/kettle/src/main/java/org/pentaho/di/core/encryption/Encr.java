/*
 * Stand-in for the ETL host's password encoder (org.pentaho.di.core.encryption.Encr): only the two
 * calls of the 002 step. The encoding is this stand-in's own: "Enc:" followed by the Base64 of the
 * UTF-8 bytes, each XOR-ed with a fixed byte. It hides a password from a casual reader of a .ktr,
 * nothing more.
 */
package org.pentaho.di.core.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encr {
  private static final String PREFIX = "Enc:";
  private static final byte MASK = 0x5A;

  /** Encodes the password unless it refers to a variable (${NAME} or %%NAME%%), which stays as written. */
  public static String encryptPasswordIfNotUsingVariables(String password) {
    if (password == null || password.contains("${") || password.contains("%%")) {
      return password;
    }
    return PREFIX + Base64.getEncoder().encodeToString(mask(password.getBytes(StandardCharsets.UTF_8)));
  }

  /** Decodes a value written by encryptPasswordIfNotUsingVariables; any other text is returned as is. */
  public static String decryptPasswordOptionallyEncrypted(String password) {
    if (password == null || !password.startsWith(PREFIX)) {
      return password;
    }
    return new String(mask(Base64.getDecoder().decode(password.substring(PREFIX.length()))), StandardCharsets.UTF_8);
  }

  private static byte[] mask(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] ^= MASK;
    }
    return bytes;
  }
}
