/*
 * Static helpers the tests share to reach the local servers: a synchronous Redis connection, the
 * JSON-lines files where the stub server records request bodies, and an IMAP inbox for alert
 * mails. await polls a condition, bodies and awaitBody read recorded bodies, and mails counts
 * matching messages.
 */
package uml.tech.bigdata.kafka2guangxi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Reaches the servers that stubs/services.sh starts: Redis, the platform stand-in's files and the
 * alert mailbox.
 */
public final class TestServices {

    /**
     * The connection opens when the class first loads and is shared by every test in the JVM.
     */
    public static final RedisCommands<String, String> REDIS = RedisClient.create("redis://127.0.0.1:6379").connect().sync();
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The path is relative, so tests must run with the project directory as the working directory.
     */
    static final Path HTTP_OUT = Paths.get(".services", "http");

    private TestServices() {
    }

    /**
     * This polls every 100 ms for up to 300 tries, about 30 seconds plus the time the checks take,
     * then throws an AssertionError naming what; an exception from the condition propagates at
     * once.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The bodies the platform stand-in took on an endpoint ("trackinfo", or "trackinfo.refused" for
     * those it refused) that match.
     */
    public static List<JsonNode> bodies(String endpoint, Predicate<JsonNode> match) {
        List<JsonNode> found = new ArrayList<>();
        try {
            // Each endpoint has its own file, e.g. trackinfo.jsonl, holding one JSON body per
            // line.
            Path file = HTTP_OUT.resolve(endpoint + ".jsonl");
            // A missing file means nothing was received yet and gives an empty list instead of an
            // error.
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // Each line is parsed on its own, so the list keeps file order, oldest body
                    // first.
                    JsonNode body = JSON.readTree(line);
                    if (match.test(body)) {
                        found.add(body);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse error fails the calling test.
            throw new IllegalStateException(e);
        }
        return found;
    }

    public static JsonNode awaitBody(String endpoint, Predicate<JsonNode> match) throws InterruptedException {
        // await only checks, so the file is read again to return the first matching body in file
        // order.
        await(endpoint, () -> !bodies(endpoint, match).isEmpty());
        return bodies(endpoint, match).get(0);
    }

    /**
     * How many mails in send.mails' inbox have this subject and hold text in their content.
     */
    public static int mails(String subject, String text) {
        try {
            // A fresh session and store on each call keep the count current with mails delivered
            // since the last one.
            Store store = Session.getInstance(new Properties()).getStore("imap");
            store.connect("127.0.0.1", 3143, "alert@127.0.0.1", "alert");
            Folder inbox = store.getFolder("INBOX");
            // The inbox is opened read-only, so counting leaves messages as they are.
            inbox.open(Folder.READ_ONLY);
            int count = 0;
            for (Message message : inbox.getMessages()) {
                Object content = message.getContent();
                // For multipart mails only the first part's content is searched, so text in later
                // parts is not counted.
                if (content instanceof Multipart) {
                    content = ((Multipart) content).getBodyPart(0).getContent();
                }
                // The subject must match exactly, while the text only needs to appear somewhere in
                // the content.
                if (subject.equals(message.getSubject()) && String.valueOf(content).contains(text)) {
                    count++;
                }
            }
            store.close();
            return count;
        } catch (Exception e) {
            // Any mail error becomes an IllegalStateException, failing the calling test.
            throw new IllegalStateException(e);
        }
    }
}
