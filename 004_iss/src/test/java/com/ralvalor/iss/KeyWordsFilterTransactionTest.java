/*
 * Tests the keyword filter transaction through its static init, dictionary-load and uninit calls
 * and its instance filter calls. Dictionaries are read from a temp folder named by the
 * kwf.dict.dir property. The required order is: init transaction 4, load dictionary 7 from 7.txt,
 * filter, then uninit. Once uninit has run, the same file filter call returns PARAM_ERROR. Results
 * are compared with the values of KeyWordFilterResultEnum.
 */
package com.ralvalor.iss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file-download job entries' keyword filtering, through the library at its fixed path. */
class KeyWordsFilterTransactionTest {

  @TempDir
  Path dir;

  @BeforeEach
  void dictionaries() throws Exception {
    System.setProperty("kwf.dict.dir", dir.toString());
    // Dictionary 7 holds two keywords, one per line, encoded as UTF-8.
    Files.write(dir.resolve("7.txt"), "secret\n机密\n".getBytes(StandardCharsets.UTF_8));
  }

  private Path file(String name, String text) throws Exception {
    return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void filtersFilesAndTextWithTheTaskDictionary() throws Exception {
    KeyWordsFilterTransaction kwf = new KeyWordsFilterTransaction();
    assertEquals(0, KeyWordsFilterTransaction.kwfTransactionInit(4));
    assertEquals(0, KeyWordsFilterTransaction.kwfLoadDictFromDB(4, 7));

    String hit = file("hit.txt", "a secret 机密 file\n").toString();
    Path dst = dir.resolve("out/hit.txt");
    Files.createDirectories(dst.getParent());
    // With 2 as the fifth argument, the file is copied with each keyword masked one star per
    // character: secret becomes six stars, the two-character keyword two stars.
    assertEquals(KeyWordFilterResultEnum.REPLACE.value(), kwf.kwfProcessFileFilter(4, 7, hit, dst.toString(), 2, 2));
    assertEquals("a ****** ** file\n", Files.readString(dst));
    // The same file with 1 in the fifth position returns BLOCK instead.
    assertEquals(KeyWordFilterResultEnum.BLOCK.value(), kwf.kwfProcessFileFilter(4, 7, hit, dst.toString(), 1, 2));

    Path cleanDst = dir.resolve("out/clean.txt");
    assertEquals(KeyWordFilterResultEnum.NO_KEYWORD.value(),
        kwf.kwfProcessFileFilter(4, 7, file("clean.txt", "nothing here").toString(), cleanDst.toString(), 2, 2));
    // A file with no keyword returns NO_KEYWORD, and no output file is written.
    assertFalse(Files.exists(cleanDst));

    // The length argument 15 is the character count of "top secret text".
    assertEquals("top ****** text", kwf.kwfProcessTextContentFilter(4, 7, "top secret text", 15, 2, 0));
    assertEquals(0, KeyWordsFilterTransaction.kwfTransactionUninit(4));
    // uninit dropped the dictionary
    assertEquals(KeyWordFilterResultEnum.PARAM_ERROR.value(), kwf.kwfProcessFileFilter(4, 7, hit, dst.toString(), 2, 2));
  }

  @Test
  void failuresTheCallersBranchOn() throws Exception {
    KeyWordsFilterTransaction kwf = new KeyWordsFilterTransaction();
    assertEquals(0, KeyWordsFilterTransaction.kwfTransactionInit(4));
    // No 99.txt exists, so loading dictionary 99 returns -1; dictionary 7 still loads afterwards.
    assertEquals(-1, KeyWordsFilterTransaction.kwfLoadDictFromDB(4, 99));
    assertEquals(0, KeyWordsFilterTransaction.kwfLoadDictFromDB(4, 7));
    String hit = file("hit.txt", "secret").toString();
    // A destination whose parent folder is missing gives ERROR, while a missing source file gives
    // PARAM_ERROR.
    assertEquals(KeyWordFilterResultEnum.ERROR.value(),
        kwf.kwfProcessFileFilter(4, 7, hit, dir.resolve("missing/out.txt").toString(), 2, 2));
    assertEquals(KeyWordFilterResultEnum.PARAM_ERROR.value(),
        kwf.kwfProcessFileFilter(4, 7, dir.resolve("none.txt").toString(), hit, 2, 2));
    KeyWordsFilterTransaction.kwfTransactionUninit(4);
  }
}
