/*
 * Runs two codeextend transformations end to end through the launcher's Main. Each run writes a
 * CSV into a JUnit temporary folder, and the test checks that file. For the failing transformation
 * it also checks the Kettle log messages, which are captured by a listener attached to the shared
 * KettleLogStore appender only for the length of the run.
 */
package org.pentaho.di.trans.steps.codeextend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.KettleLoggingEvent;
import org.pentaho.di.core.logging.KettleLoggingEventListener;

import com.sytalin.pentaho.Main;

/** Runs the CodeExtend step with its default module through the launcher (integracao/source/*.ktr). */
class CodeExtendTest {

    @TempDir
    Path work;

    @Test
    void defaultModuleWritesOneRowPerArrayElementForEachInputRow() throws Exception {
        // SAIDA is given the path without an extension, and the file read back is that path plus
        // .csv.
        Path out = work.resolve("pedidos");
        Main.main(new String[] { "trans", "codeextend", "BASIC", "SAIDA=" + out });

        List<String> lines = Files.readAllLines(work.resolve("pedidos.csv"), StandardCharsets.UTF_8);
        // two input rows, the method's array has two elements; only the configured cols, names trimmed
        assertEquals(Arrays.asList("id|item", "ana1|peça 1", "ana2|peça 2", "ana1|peça 1", "ana2|peça 2"), lines);
    }

    @Test
    void missingMethodIsLoggedAndWritesNoRow() throws Exception {
        final List<String> errors = new ArrayList<String>();
        KettleLoggingEventListener listener = new KettleLoggingEventListener() {
            public void eventAdded(KettleLoggingEvent event) {
                errors.add(String.valueOf(event.getMessage()));
            }
        };
        // The listener is added just before Main runs and removed in finally, so a failed run does
        // not leave it collecting messages from later tests.
        KettleLogStore.getAppender().addLoggingEventListener(listener);
        try {
            Main.main(new String[] { "trans", "codeextend_erro", "BASIC", "SAIDA=" + work.resolve("erro") });
        } finally {
            KettleLogStore.getAppender().removeLoggingEventListener(listener);
        }

        // The output file exists but has zero bytes, so not even the header line the first test
        // gets is written when the method lookup fails.
        assertEquals(0, Files.size(work.resolve("erro.csv")));
        // The log must hold one message that carries the step's parse-error text, the reflection
        // exception and the missing method name together.
        assertTrue(errors.stream().anyMatch(m -> m.contains("解析数据异常") && m.contains("NoSuchMethodException")
                && m.contains("naoExiste")), errors.toString());
    }
}
