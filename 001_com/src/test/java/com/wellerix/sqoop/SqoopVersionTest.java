/*
 * Checks that a new SqoopVersion's toString is exactly the expected multi-line version text,
 * including the final newline.
 */
package com.wellerix.sqoop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SqoopVersionTest {

  @Test
  void versionText() {
    assertEquals("Sqoop 1.4.6-cdh5.5.0\ngit commit id \nCompiled by jenkins on Mon Nov 16 12:29:00 PST 2015\n",
        new SqoopVersion().toString());
  }
}
