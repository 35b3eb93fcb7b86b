/*
 * Runs the mqinput transformations through the launcher's Main. One run goes against a name server
 * and broker that RocketMQServers starts in this JVM, and the other has no name server address
 * set. The first test sends eight messages, runs the transformation and compares the bodies it
 * wrote with those sent, ignoring order. It then waits until the broker holds the consumer group's
 * offsets. The second test captures Kettle log messages with a listener on the shared appender and
 * looks for the step's start error.
 */
package org.pentaho.di.trans.steps.mqinput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pentaho.di.core.logging.KettleLogStore;
import org.pentaho.di.core.logging.KettleLoggingEvent;
import org.pentaho.di.core.logging.KettleLoggingEventListener;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.sytalin.pentaho.Main;

/** Runs the MQInput step through the launcher (integracao/source/mqinput*.ktr) against a local RocketMQ. */
class MQInputTest {

    /** Name server port the test transformation names. */
    private static final int NAMESRV_PORT = 9876;

    @TempDir
    Path work;

    @BeforeAll
    static void keepClientLogsInTestOutput() {
        // Set once before any test creates a RocketMQ client, telling the client not to load its
        // own log configuration.
        System.setProperty("rocketmq.client.log.loadconfig", "false");
    }

    @Test
    void readsEveryQueueOnceAndStoresTheOffsets() throws Exception {
        // Try-with-resources shuts the broker and name server down even when an assertion fails.
        // The fixed port has to match the one the transformation names.
        try (RocketMQServers mq = new RocketMQServers(work.resolve("rocketmq").toFile(), NAMESRV_PORT)) {
            mq.createTopic("pedidos", 4);
            List<String> sent = new ArrayList<String>();
            DefaultMQProducer producer = new DefaultMQProducer("teste_producer");
            producer.setNamesrvAddr(mq.namesrvAddr);
            producer.setInstanceName("teste");
            producer.start();
            try {
                // sent round-robin: two messages on each of the four queues
                for (int i = 1; i <= 8; i++) {
                    // Message 3 carries non-ASCII characters, which checks that the body comes
                    // back through the CSV as UTF-8 unchanged.
                    String body = "pedido " + i + (i == 3 ? " ação" : "");
                    producer.send(new Message("pedidos", "tag", body.getBytes(StandardCharsets.UTF_8)));
                    sent.add(body);
                }
            } finally {
                producer.shutdown();
            }

            Main.main(new String[] { "trans", "mqinput", "BASIC", "SAIDA=" + work.resolve("msgs") });

            List<String> lines = Files.readAllLines(work.resolve("msgs.csv"), StandardCharsets.UTF_8);
            assertEquals("message", lines.get(0));
            // Row 0 is the header. The rest are sorted alongside the sent list because the four
            // queues may be read in any order.
            List<String> read = new ArrayList<String>(lines.subList(1, lines.size()));
            Collections.sort(read);
            Collections.sort(sent);
            assertEquals(sent, read);
            for (int q = 0; q < 4; q++) {
                long deadline = System.currentTimeMillis() + 5000;
                // Stored offsets may reach the broker after Main returns, so each queue is polled
                // every 100 ms for up to 5 s until it shows 2, the number of messages it received.
                while (mq.storedOffset("kettle_consumer", "pedidos", q) != 2 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                }
                assertEquals(2, mq.storedOffset("kettle_consumer", "pedidos", q), "queue " + q);
            }
        }
    }

    @Test
    void withoutNameServerAddressTheStepDoesNotStart() throws Exception {
        final List<String> errors = new ArrayList<String>();
        KettleLoggingEventListener listener = new KettleLoggingEventListener() {
            public void eventAdded(KettleLoggingEvent event) {
                errors.add(String.valueOf(event.getMessage()));
            }
        };
        KettleLogStore.getAppender().addLoggingEventListener(listener);
        try {
            Main.main(new String[] { "trans", "mqinput_sem_namesrv", "BASIC", "SAIDA=" + work.resolve("msgs") });
        } finally {
            KettleLogStore.getAppender().removeLoggingEventListener(listener);
        }
        assertTrue(errors.stream().anyMatch(m -> m.contains("The name server address (namesrvAddr) is needed.")),
                errors.toString());
    }
}
