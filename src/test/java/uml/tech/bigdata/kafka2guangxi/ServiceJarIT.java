/*
 * Runs the packaged jar as separate processes and checks it from outside, through Kafka, Redis,
 * the stub server's files and the alert mailbox. start launches the jar with extra arguments and
 * returns once its log shows partition assignment, and trackPoints produces track records to
 * US_GENERAL_NJ and reports the offset after them. The tests need the jar already built under
 * target and the local broker, Redis and mail servers running.
 */
package uml.tech.bigdata.kafka2guangxi;

import static org.assertj.core.api.Assertions.assertThat;
import static uml.tech.bigdata.kafka2guangxi.TestServices.REDIS;
import static uml.tech.bigdata.kafka2guangxi.TestServices.await;
import static uml.tech.bigdata.kafka2guangxi.TestServices.bodies;
import static uml.tech.bigdata.kafka2guangxi.TestServices.mails;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * The built jar in a child process: its start and stop, the bufa start and the stop on errors.
 */
class ServiceJarIT {
    /**
     * Each test uses its own device id, so one test's Redis cache entry and records cannot satisfy
     * another's checks.
     */
    static final String TERM_DID = "NJTEST0000000008";
    static final String ERROR_DID = "NJTEST0000000009";
    /**
     * TIME is fixed when the class loads, so every point trackPoints sends carries the same
     * timestamp, and the cache check below finds that one time.
     */
    static final String TIME = DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss");

    static Process start(String name, String... args) throws Exception {
        // The command runs from the project directory, since the jar path is relative.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", "target/kafka2guangxi-1.0.0.jar"));
        command.addAll(Arrays.asList(args));
        File log = new File("target", name + ".log");
        // Standard error goes into the same log file, so the readiness check and a failing start
        // both show up in one place.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // This waits for the assignment message in the log; await gives up after about 30 seconds,
        // which fails the test if the consumer never joins.
        await(name + " listening", () -> log(log).contains("partitions assigned"));
        return process;
    }

    /**
     * The whole log is reread on each poll; a read error becomes an IllegalStateException that
     * ends the wait at once instead of retrying.
     */
    static String log(File log) {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Produces track points of a device and returns the offset after the last. */
    static long trackPoints(String did, int count) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        // Plain string serializers match the String keys and values the listener factory consumes.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            long offset = 0;
            for (int i = 0; i < count; i++) {
                // Keying by device keeps a device's records on one partition; get() blocks on each
                // send, so the offset held after the loop is the last record's.
                offset = producer.send(new ProducerRecord<>("US_GENERAL_NJ", did, StrUtil.format(
                        "did:{},3014:{},4040:0,2601:0,2602:109.41,2603:24.33", did, TIME))).get().offset();
            }
            // The committed offset after consuming is the next one, so the last offset plus one is
            // returned; if the five sends land at 10 to 14, this gives 15, and with count 0 it
            // gives 1.
            return offset + 1;
        }
    }

    @Test
    void startedServiceKeepsUnsentPointsOverSigterm() throws Exception {
        // Listing the device makes the service take its points, and clearing its cache entry means
        // any entry found later comes from this run.
        REDIS.sadd("nrmv:guangxi:transfer", TERM_DID);
        REDIS.hdel("nrmv:guangxi:cache", TERM_DID);
        Process service = start("service");
        long end = trackPoints(TERM_DID, 5);
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        try (Admin admin = Admin.create(props)) {
            // This waits until gx_consumer's committed offset on partition 0 reaches end, meaning
            // the service acknowledged all five points; a failed lookup counts as not yet.
            await("consumed", () -> {
                try {
                    OffsetAndMetadata committed = admin.listConsumerGroupOffsets("gx_consumer").partitionsToOffsetAndMetadata().get()
                            .get(new TopicPartition("US_GENERAL_NJ", 0));
                    return committed != null && committed.offset() >= end;
                } catch (Exception e) {
                    return false;
                }
            });
        }
        // destroy asks the process to end normally (SIGTERM on Unix), unlike destroyForcibly, so
        // the service's shutdown handling runs.
        service.destroy();
        // waitFor returns false if the process is still alive after 60 seconds, which fails the
        // test.
        assertThat(service.waitFor(60, TimeUnit.SECONDS)).isTrue();
        // The points were acknowledged but not yet sent, and they must be found in the cache: the
        // regex needs an array of exactly five flat objects, four followed by a comma and a last
        // one, one for each point produced, with TIME in yyyy-MM-dd HH:mm:ss form.
        assertThat(REDIS.hget("nrmv:guangxi:cache", TERM_DID)).contains(DateUtil.parse(TIME).toString("yyyy-MM-dd HH:mm:ss"))
                .matches("\\[(\\{[^}]*\\},){4}\\{[^}]*\\}\\]");
    }

    @Test
    void bufaStartSendsTheStoredDaysAndEnds() throws Exception {
        // Under the bufa profile the HBase tool reads rows from files in hbase-data; each line is
        // a row key of device and compact time followed by field=value pairs.
        Files.createDirectories(Paths.get("hbase-data"));
        List<String> rows = new ArrayList<>();
        // Two devices with four times each give eight rows over two days per device, so four
        // device-day batches: hence before + 4 and a point total of 8 below.
        for (String did : Arrays.asList("NJHYKBOAV0000003", "NJHYOPWAU0000274")) {
            for (String time : Arrays.asList("20201209080000", "20201209080100", "20210226080000", "20210226235959")) {
                rows.add(StrUtil.format("{}_{} 2601=0 2602=109.41 2603=24.33 3014={}", did, time, time));
            }
        }
        Files.write(Paths.get("hbase-data", "farm_can#can"), rows, StandardCharsets.UTF_8);
        // The counter key carries today's date, and before holds its value ahead of the run, 0
        // when absent, so the check measures only this run's increments.
        String counter = "nrmv:transfer:points:his:" + DateUtil.format(DateUtil.date(), "yyyyMMdd");
        long before = REDIS.get(counter) == null ? 0 : Long.parseLong(REDIS.get(counter));
        // sent counts the NJHY bodies already recorded, so the skip below looks only at bodies
        // appended by this run.
        long sent = bodies("trackinfo", b -> b.path("deviceId").asText().startsWith("NJHY")).size();

        // The bufa run is expected to send the stored days and exit, so the test waits on the
        // process rather than reading its log.
        Process bufa = new ProcessBuilder("java", "-jar", "target/kafka2guangxi-1.0.0.jar", "--spring.profiles.active=bufa")
                .redirectErrorStream(true).redirectOutput(new File("target", "bufa.log")).start();
        // Up to 300 seconds are allowed, and any exit code other than zero fails the next check.
        assertThat(bufa.waitFor(300, TimeUnit.SECONDS)).isTrue();
        assertThat(bufa.exitValue()).isZero();
        // one batch a device and day
        assertThat(Long.parseLong(REDIS.get(counter))).isEqualTo(before + 4);
        // The eight rows must all arrive across the new bodies, each as one track point.
        assertThat(bodies("trackinfo", b -> b.path("deviceId").asText().startsWith("NJHY")).stream().skip(sent)
                .mapToInt(b -> b.path("trackInfos").size()).sum()).isEqualTo(8);
        // The earliest stored row must lead some body, with its compact time rewritten as
        // yyyy-MM-dd HH:mm:ss.
        assertThat(bodies("trackinfo", b -> b.path("trackInfos").path(0).path("trackTime").asText().equals("2020-12-09 08:00:00"))).isNotEmpty();
    }

    @Test
    void moreThanTenFailedSendsStopTheService() throws Exception {
        REDIS.sadd("nrmv:guangxi:transfer", ERROR_DID);
        // mailed counts the matching alert mails already in the inbox, so the later check looks
        // for exactly one new mail.
        int mailed = mails("广西错误数据超限", "广西错误数据超过限制");
        // Pointing trackinfo at a local port the test expects to refuse connections makes every
        // track send fail.
        Process service = start("errors", "--trackinfo.url=http://127.0.0.1:9/trackinfo");
        // sends fail from the 30th point on; the 11th failure stops the service
        trackPoints(ERROR_DID, 40);
        assertThat(service.waitFor(60, TimeUnit.SECONDS)).isTrue();
        // Exit code 1 marks this stop apart from a normal shutdown.
        assertThat(service.exitValue()).isEqualTo(1);
        assertThat(mails("广西错误数据超限", "广西错误数据超过限制")).isEqualTo(mailed + 1);
        // The unsent points stay in the Redis cache after the stop.
        assertThat(REDIS.hget("nrmv:guangxi:cache", ERROR_DID)).contains("trackTime");
    }
}
