/*
 * Tests the service's consumer, scheduled sync, cache resend and job type loader inside one Spring
 * Boot context, driving them through Kafka sends and direct method calls. Results are checked in
 * Redis, the work_info and farm_work tables, the stub server's recorded bodies and the alert
 * mailbox. Each test uses its own device id and times offset from BASE, so its records are told
 * apart from other tests' and earlier runs'. seedRedis fills Redis first, and awaitAssignment
 * holds each test until every listener container has partitions.
 */
package uml.tech.bigdata.kafka2guangxi.runner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static uml.tech.bigdata.kafka2guangxi.TestServices.REDIS;
import static uml.tech.bigdata.kafka2guangxi.TestServices.await;
import static uml.tech.bigdata.kafka2guangxi.TestServices.awaitBody;
import static uml.tech.bigdata.kafka2guangxi.TestServices.bodies;
import static uml.tech.bigdata.kafka2guangxi.TestServices.mails;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;

import uml.tech.bigdata.kafka2guangxi.entity.FarmWork;
import uml.tech.bigdata.kafka2guangxi.entity.Result;
import uml.tech.bigdata.kafka2guangxi.entity.WorkInfo;
import uml.tech.bigdata.kafka2guangxi.util.Constants;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * The service's jobs in one Spring context, against the servers stubs/services.sh starts.
 */
@SpringBootTest
class KafkaJobsTest {
    /**
     * Separate device ids keep each test's bodies and rows out of the others' filters; VEHICLE_DID
     * is added to the transfer set only by the sync test.
     */
    static final String VEHICLE_DID = "NJTEST0000000001";
    static final String WORK_DID = "NJTEST0000000002";
    static final String TRACK_DID = "NJTEST0000000003";
    static final String FIX_DID = "NJTEST0000000004";
    static final String PHOTO_DID = "NJTEST0000000005";
    /** Times of this run, so the stand-in's files and the tables tell its records apart. */
    static final DateTime BASE = DateUtil.beginOfSecond(DateUtil.date());

    /**
     * Beans come from the running context, so direct calls reach the same instances the listener
     * uses and share their fields, such as errorSum.
     */
    @Autowired
    KafkaConsumer kafkaConsumer;
    @Autowired
    ScheduleTask scheduleTask;
    @Autowired
    SendCacheMsg sendCacheMsg;
    @Autowired
    JobTypeInit jobTypeInit;
    @Autowired
    KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    KafkaListenerEndpointRegistry registry;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    ProtocolSdk protocolSdk;

    /** Before the context: the listed devices and the job types the listener reads at its start. */
    @BeforeAll
    static void seedRedis() {
        // WORK_DID, TRACK_DID, FIX_DID and PHOTO_DID are listed for transfer, so the listener
        // handles their records.
        REDIS.sadd("nrmv:guangxi:transfer", WORK_DID, TRACK_DID, FIX_DID, PHOTO_DID);
        // Keys join job type and equipment with an underscore: workRecord's 4025:2 and 4026:4 give
        // 2_4, which maps to 13, and a fix to type 3 with equipment 6 gives 3_6, which maps to
        // 100.
        REDIS.hset("nrmv:guangxi:jobType", "2_4", "13");
        REDIS.hset("nrmv:guangxi:jobType", "3_6", "100");
    }

    @BeforeEach
    void awaitAssignment() throws InterruptedException {
        // Every container, not just one, must have partitions, so records the test sends next find
        // the consumers in place.
        await("partitions", () -> registry.getListenerContainers().stream()
                .allMatch(c -> c.getAssignedPartitions() != null && !c.getAssignedPartitions().isEmpty()));
    }

    /**
     * time(3, pattern) is BASE plus three seconds; because BASE is cut to a whole second, each
     * offset names its own second in this run.
     */
    static String time(int seconds, String pattern) {
        return DateUtil.offset(BASE, DateField.SECOND, seconds).toString(pattern);
    }

    /**
     * Builds a work record whose 3014, 4036 and 4037 all hold begin, with lat in 4038 and lon in
     * 4039; its 4035:3.5 and 4190:12.5 come back as area 3.5 and arg1 12.5.
     */
    static String workRecord(String did, String begin, String lat, String lon) {
        return StrUtil.format("did:{},3014:{},4040:1,4025:2,4026:4,4035:3.5,4036:{},4037:{},4038:{},4039:{},4190:12.5",
                did, begin, begin, begin, lat, lon);
    }

    /**
     * Parses with the same ProtocolSdk bean the service uses, giving the key-to-value map the
     * consumer's methods take.
     */
    TreeMap<String, String> fields(String record) {
        return protocolSdk.parseProtocolString(record);
    }

    @Test
    void syncLoadsTransferListJobTypesAndVehicleNumbers() {
        // The device is added here and not in seedRedis, so init must reread the transfer set to
        // include it.
        REDIS.sadd("nrmv:guangxi:transfer", VEHICLE_DID);
        scheduleTask.init();
        // init reloads the shared Constants maps, which these checks read directly.
        assertThat(Constants.transferDids).contains(VEHICLE_DID, WORK_DID);
        assertThat(Constants.workTypeMap).containsEntry("2_4", "13");
        // The vehicle number comes from the vehicle service the stub servers run.
        assertThat(Constants.didVehicleNoMap).containsEntry(VEHICLE_DID, "桂B12345");
    }

    @Test
    void syncGoesOnWhenTheVehicleServiceCannotBeReached() {
        // njVehicleUrl is a plain field, so the test swaps it and restores it in finally, leaving
        // later tests on the working URL.
        String url = scheduleTask.njVehicleUrl;
        scheduleTask.njVehicleUrl = "http://127.0.0.1:9/vehicle";
        try {
            // An unreachable vehicle service must not make init throw.
            assertThatCode(scheduleTask::init).doesNotThrowAnyException();
        } finally {
            scheduleTask.njVehicleUrl = url;
        }
    }

    @Test
    void workRecordIsGeocodedSentAndRecorded() throws Exception {
        // Offset 0 is this test's second; other tests use other offsets, so their bodies don't
        // match this filter.
        String begin = time(0, "yyyyMMddHHmmss");
        kafkaTemplate.send("US_GENERAL_NJ", WORK_DID, workRecord(WORK_DID, begin, "24.42", "109.60"));

        String beginTime = time(0, "yyyy-MM-dd HH:mm:ss");
        // The body is matched by device and by begin time in yyyy-MM-dd HH:mm:ss, the form in
        // which the service sends it.
        JsonNode work = awaitBody("workinfo", b -> WORK_DID.equals(b.path("deviceId").asText())
                && beginTime.equals(b.path("beginTime").asText()));
        // 13 comes from the seeded 2_4 entry, as the record carries type 2 and equipment 4.
        assertThat(work.path("workType").asText()).isEqualTo("13");
        assertThat(work.path("carId").asText()).isEqualTo("桂B67890");
        // area takes the record's 4035 value and arg1 its 4190 value.
        assertThat(work.path("area").asDouble()).isEqualTo(3.5);
        assertThat(work.path("arg1").asDouble()).isEqualTo(12.5);
        // the geocoder names 鹿寨县; 雒容镇 belongs to 鱼峰区
        assertThat(Arrays.asList(work.path("loc1").asText(), work.path("loc2").asText(), work.path("loc3").asText(),
                work.path("loc4").asText(), work.path("loc5").asText()))
                .containsExactly("广西壮族自治区", "柳州市", "鱼峰区", "雒容镇", "雒容镇人民政府附近");
        // Only insertSuccess writes success = 1, and the row may land after the body is posted,
        // hence the wait; exactly one row must match this begin time.
        await("success row", () -> jdbcTemplate.queryForObject(
                "select count(*) from work_info where success = 1 and device_id = ? and begin_time = ? and loc3 = '鱼峰区'",
                Integer.class, WORK_DID, beginTime) == 1);
    }

    @Test
    void workRecordMissingAFieldIsMailedNotSent() throws Exception {
        // A complete record passes checkFarmWork, then each of the nine listed keys in turn is
        // removed and must make it fail.
        TreeMap<String, String> full = fields(workRecord(WORK_DID, "20261217080000", "24.42", "109.60"));
        assertThat(kafkaConsumer.checkFarmWork(full)).isTrue();
        for (String key : Arrays.asList("did", "3014", "4025", "4026", "4035", "4036", "4037", "4038", "4039")) {
            // A fresh copy each time leaves exactly one key missing per check.
            TreeMap<String, String> lacking = new TreeMap<>(full);
            lacking.remove(key);
            assertThat(kafkaConsumer.checkFarmWork(lacking)).as(key).isFalse();
        }

        String begin = time(1, "yyyyMMddHHmmss");
        // Dropping ,4038:24.42 removes one required field, and offset 1 keeps this record apart
        // from the success test's.
        String record = workRecord(WORK_DID, begin, "24.42", "109.60").replace(",4038:24.42", "");
        kafkaTemplate.send("US_GENERAL_NJ", WORK_DID, record);
        // The mail must contain the raw record, and since that record is unique to this run,
        // exactly one mail is expected.
        await("mail", () -> mails("广西作业数据字段不全", record) == 1);
        // No workinfo body may carry this begin time once the mail shows the record was handled.
        assertThat(bodies("workinfo", b -> time(1, "yyyy-MM-dd HH:mm:ss").equals(b.path("beginTime").asText()))).isEmpty();
    }

    @Test
    void unknownJobTypeIsMailedAndNotConverted() throws Exception {
        String end = time(2, "yyyyMMddHHmmss");
        TreeMap<String, String> record = fields(workRecord(WORK_DID, end, "24.42", "109.60"));
        // The table has no 9_99 entry, so conversion returns null and a mail lists the device, the
        // end time and both codes.
        record.put("4025", "9");
        record.put("4026", "99");
        assertThat(kafkaConsumer.msg2workinfo(record)).isNull();
        await("mail", () -> mails("广西作业数据类型不匹配", StrUtil.format("设备号:{},作业结束时间:{},作业类型:9, 机具类型:99", WORK_DID, end)) == 1);
    }

    @Test
    void unreadableLocationGivesNoWork() throws Exception {
        // A latitude of abc cannot be parsed, so both the Kafka path and the table path give null
        // instead of a work.
        assertThat(kafkaConsumer.msg2workinfo(fields(workRecord(WORK_DID, "20261217080000", "abc", "109.60")))).isNull();
        FarmWork farmWork = new FarmWork();
        farmWork.setDid(FIX_DID);
        farmWork.setJobType(2);
        farmWork.setJobEquipment(4);
        farmWork.setJobStartLat("abc");
        farmWork.setJobStartLon("109.60");
        assertThat(kafkaConsumer.mysql2workinfo(farmWork)).isNull();
    }

    @Test
    void districtOverrides() throws Exception {
        // the geocoder's 柳江县 and its town 穿山镇 become 柳江区
        WorkInfo chuanshan = kafkaConsumer.msg2workinfo(fields(workRecord(WORK_DID, "20261217080000", "24.14", "109.33")));
        assertThat(chuanshan.getLoc3() + chuanshan.getLoc4()).isEqualTo("柳江区穿山镇");
        // Latitude 24.26 at the same longitude ends in 拉堡镇, which is also put under 柳江区.
        WorkInfo labao = kafkaConsumer.msg2workinfo(fields(workRecord(WORK_DID, "20261217080000", "24.26", "109.33")));
        assertThat(labao.getLoc3() + labao.getLoc4()).isEqualTo("柳江区拉堡镇");
        // 伏虎华侨农场 in 融水's 和睦镇 belongs to 柳城县 龙头镇
        WorkInfo fuhu = kafkaConsumer.msg2workinfo(fields(workRecord(WORK_DID, "20261217080000", "25.03", "109.30")));
        assertThat(fuhu.getLoc3() + fuhu.getLoc4()).isEqualTo("柳城县龙头镇");
        // no override, and no description
        WorkInfo rongshui = kafkaConsumer.msg2workinfo(fields(workRecord(WORK_DID, "20261217080000", "25.07", "109.23")));
        assertThat(rongshui.getLoc3() + rongshui.getLoc4()).isEqualTo("融水苗族自治县融水镇");
        // Without a description, loc5 is a single space rather than empty.
        assertThat(rongshui.getLoc5()).isEqualTo(" ");
    }

    @Test
    void trackPointsAreSentAsOneLocationFrom30On() throws Exception {
        // Thirty points one second apart; only the thirtieth completes a batch, so a single body
        // with all thirty is expected.
        for (int i = 0; i < 30; i++) {
            kafkaTemplate.send("US_GENERAL_NJ", TRACK_DID, StrUtil.format("did:{},3014:{},4040:0,2601:0,2602:109.41,2603:24.33",
                    TRACK_DID, time(i, "yyyyMMddHHmmss")));
        }
        // The body is found by its first point's time, offset 0, which only this test's records
        // carry.
        JsonNode location = awaitBody("trackinfo", b -> TRACK_DID.equals(b.path("deviceId").asText())
                && time(0, "yyyy-MM-dd HH:mm:ss").equals(b.path("trackInfos").path(0).path("trackTime").asText()));
        assertThat(location.path("trackInfos")).hasSize(30);
        // The last point, offset 29, closes the list, so points keep the order they were sent in.
        assertThat(location.path("trackInfos").path(29).path("trackTime").asText()).isEqualTo(time(29, "yyyy-MM-dd HH:mm:ss"));
    }

    /** A farm_work row of FIX_DID starting the given number of days before this run. */
    String farmWork(int daysBefore) {
        // Callers pass different day counts, so the start times differ and each fix finds its own
        // row.
        String start = DateUtil.offsetDay(BASE, -daysBefore).toString("yyyy-MM-dd HH:mm:ss");
        // The row has type 2, equipment 4, area 6.0, effective area 5.0, width 2.0 and depth 11.0,
        // ends 30 minutes after its start, and starts at 24.14, 109.33; the fix tests compare sent
        // values against these.
        jdbcTemplate.update("insert into farm_work (did, job_type, job_equipment, job_start_time, job_end_time, job_area, "
                + "effective_job_area, job_width, avg_depth, job_start_lat, job_start_lon) values (?, 2, 4, ?, ?, 6.0, 5.0, 2.0, 11.0, '24.14', '109.33')",
                FIX_DID, start, DateUtil.offsetMinute(DateUtil.parse(start), 30).toString("yyyy-MM-dd HH:mm:ss"));
        return start;
    }

    JsonNode fix(int daysBefore, String changes) throws InterruptedException {
        String start = farmWork(daysBefore);
        // The message uses compact yyyyMMddHHmmss times while the row and the sent body use
        // yyyy-MM-dd HH:mm:ss, so the start is converted both ways.
        String compact = DateUtil.parse(start).toString("yyyyMMddHHmmss");
        kafkaTemplate.send("FARM_FIX", FIX_DID, StrUtil.format("{\"did\":\"{}\",\"starttime\":\"{}\",\"endtime\":\"{}\",{}}",
                FIX_DID, compact, DateUtil.offsetMinute(DateUtil.parse(start), 30).toString("yyyyMMddHHmmss"), changes));
        // The workinfo body whose begin time equals the row's start ties the result to this fix.
        return awaitBody("workinfo", b -> FIX_DID.equals(b.path("deviceId").asText()) && start.equals(b.path("beginTime").asText()));
    }

    @Test
    void rpcCorrectionIsSentAndRecorded() throws Exception {
        JsonNode work = fix(1, "\"updateType\":\"rpc\",\"jobArea\":{\"newValue\":8.8}");
        // Both areaSurvey and area take jobArea's newValue of 8.8, replacing the row's 6.0 and
        // 5.0.
        assertThat(work.path("areaSurvey").asDouble()).isEqualTo(8.8);
        assertThat(work.path("area").asDouble()).isEqualTo(8.8);
        // 13 still comes from the row's type 2 and equipment 4 through the 2_4 entry.
        assertThat(work.path("workType").asText()).isEqualTo("13");
        // The row's start point is the one the district test shows under 柳江区.
        assertThat(work.path("loc3").asText()).isEqualTo("柳江区");
        // arg1 takes the row's depth of 11.0.
        assertThat(work.path("arg1").asDouble()).isEqualTo(11.0);
        await("success row", () -> jdbcTemplate.queryForObject("select count(*) from work_info where success = 1 and device_id = ? and begin_time = ?",
                Integer.class, FIX_DID, work.path("beginTime").asText()) == 1);
    }

    @Test
    void rpcCorrectionAppliesEachGivenField() throws Exception {
        JsonNode work = fix(2, "\"updateType\":\"rpc\",\"jobType\":{\"newValue\":3},\"jobEquipment\":{\"newValue\":6},"
                + "\"jobWidth\":{\"newValue\":3.0},\"effectiveJobArea\":4.4");
        // New type 3 and equipment 6 map through the seeded 3_6 entry to 100.
        assertThat(work.path("workType").asText()).isEqualTo("100");
        // With no jobArea change, areaSurvey keeps the row's 6.0, and area takes effectiveJobArea
        // 4.4 from the message; the width change is not checked.
        assertThat(work.path("areaSurvey").asDouble()).isEqualTo(6.0);
        assertThat(work.path("area").asDouble()).isEqualTo(4.4);
    }

    @Test
    void splitSendsTheSumOfItsParts() throws Exception {
        JsonNode work = fix(3, "\"updateType\":\"split\",\"list\":[{\"jobArea\":1.5},{\"jobArea\":2.25}]");
        // 1.5 + 2.25 = 3.75 becomes area, while areaSurvey stays at the row's 6.0.
        assertThat(work.path("area").asDouble()).isEqualTo(3.75);
        assertThat(work.path("areaSurvey").asDouble()).isEqualTo(6.0);
    }

    void photo(String uploadTime, String content) throws Exception {
        Files.createDirectories(Paths.get("hbase-data"));
        // Writes three points around the upload time, at two minutes before, one minute before and
        // one minute after; the one a minute before differs in 2601 and is not the position the
        // photo test expects.
        Files.write(Paths.get("hbase-data", "farm_can#can"), Arrays.asList(
                StrUtil.format("{}_{} 2601=0 2602=109.40 2603=24.30", PHOTO_DID, DateUtil.parse(uploadTime).offset(DateField.MINUTE, -2).toString("yyyyMMddHHmmss")),
                StrUtil.format("{}_{} 2601=1 2602=109.99 2603=24.99", PHOTO_DID, DateUtil.parse(uploadTime).offset(DateField.MINUTE, -1).toString("yyyyMMddHHmmss")),
                StrUtil.format("{}_{} 2601=0 2602=110.00 2603=25.00", PHOTO_DID, DateUtil.parse(uploadTime).offset(DateField.MINUTE, 1).toString("yyyyMMddHHmmss"))),
                StandardCharsets.UTF_8);
        // content is left out of the JSON when null, giving the image the refused-photo test
        // needs.
        String image = StrUtil.format("{\"did\":\"{}\",\"uploadTime\":\"{}\"{}}", PHOTO_DID, uploadTime,
                content == null ? "" : ",\"content\":\"" + content + "\"");
        // The listener is called directly with a no-op acknowledgment, so handling ends before
        // this method returns and the callers can check at once.
        kafkaConsumer.onMessage(new ConsumerRecord<>("US_IMAGE", 0, 1L, PHOTO_DID, image), () -> {
        });
    }

    @Test
    void photoIsSentWithTheLastPositionBeforeIt() throws Exception {
        // The url carries this run's time, so the body lookup finds only this photo.
        String url = "http://127.0.0.1/photo/" + time(0, "yyyyMMddHHmmss") + ".jpg";
        photo(time(0, "yyyyMMddHHmmss"), url);
        JsonNode photo = awaitBody("phoneinfo", b -> url.equals(b.path("url").asText()));
        assertThat(photo.path("deviceId").asText()).isEqualTo(PHOTO_DID);
        // 24.30,109.40 is the row two minutes before the upload, not the one a minute before.
        assertThat(photo.path("latitude").asText() + "," + photo.path("longitude").asText()).isEqualTo("24.30,109.40");
        // workTime is the upload time rewritten as yyyy-MM-dd HH:mm:ss.
        assertThat(photo.path("workTime").asText()).isEqualTo(time(0, "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    void refusedPhotoIsSentTwiceAndCountedOnce() throws Exception {
        // errorSum is shared with the running listener, so it is reset to count only this photo.
        kafkaConsumer.errorSum = 0;
        photo(time(5, "yyyyMMddHHmmss"), null);
        // Two refused bodies for one photo show one retry, and errorSum ending at 1 shows the
        // photo counted once.
        assertThat(bodies("phoneinfo.refused", b -> time(5, "yyyy-MM-dd HH:mm:ss").equals(b.path("workTime").asText()))).hasSize(2);
        assertThat(kafkaConsumer.errorSum).isEqualTo(1);
    }

    @Test
    void sendGives1002WhenTheEndpointCannotBeReached() {
        // The port is expected to refuse, so send returns a Result instead of throwing: code 1002,
        // its message and non-null data.
        Result result = kafkaConsumer.send("http://127.0.0.1:9/workinfo", "{}");
        assertThat(result.getCode()).isEqualTo("1002");
        assertThat(result.getMsg()).isEqualTo("发送失败");
        assertThat(result.getData()).isNotNull();
    }

    @Test
    void cachedTrackPointsAreResentAndTheHashEmptied() throws Exception {
        // Two devices with one cached point each; the run must send one body per device, starting
        // with that point.
        String[] dids = {"NJTEST0000000006", "NJTEST0000000007"};
        for (String did : dids) {
            REDIS.hset("nrmv:guangxi:cache", did, StrUtil.format("[{\"trackTime\":\"{}\",\"longitude\":\"109.41\",\"latitude\":\"24.33\"}]",
                    time(0, "yyyy-MM-dd HH:mm:ss")));
        }
        // run is called directly, so the resend ends before the checks.
        sendCacheMsg.run();
        for (String did : dids) {
            assertThat(bodies("trackinfo", b -> did.equals(b.path("deviceId").asText())
                    && time(0, "yyyy-MM-dd HH:mm:ss").equals(b.path("trackInfos").path(0).path("trackTime").asText()))).hasSize(1);
        }
        // exists returns 0 only when the whole cache key is gone, not just these two entries.
        assertThat(REDIS.exists("nrmv:guangxi:cache")).isZero();
    }

    @Test
    void jobTypesAreWrittenToRedis() throws Exception {
        // Deleting first means the count below comes only from run.
        REDIS.del("nrmv:guangxi:jobType");
        jobTypeInit.run();
        // run must write 22 entries, among them 1_17 mapped to 66.
        assertThat(REDIS.hlen("nrmv:guangxi:jobType")).isEqualTo(22);
        assertThat(REDIS.hget("nrmv:guangxi:jobType", "1_17")).isEqualTo("66");
    }
}
