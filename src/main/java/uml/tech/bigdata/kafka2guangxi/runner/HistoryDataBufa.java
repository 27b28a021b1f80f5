/*
 * Reads one day of stored position rows per device through HbaseTool, groups them into Location
 * payloads and posts them to the track endpoint. run walks from the stop date back to the start
 * date and queries each device in the list for that day. It batches the points and sends each
 * batch through send, and it counts every accepted batch in a Redis counter for the current day. A
 * single trackInfoList serves all devices and days, and only a successful send empties it.
 * mysql2workinfo separately turns one FarmWork record into a WorkInfo, using Constants.workTypeMap
 * and a reverse-geocoding request.
 */
package uml.tech.bigdata.kafka2guangxi.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Component;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.kafka2guangxi.entity.BdAddress.AddressComponent;
import uml.tech.bigdata.kafka2guangxi.entity.BdAddress.GeoAddress;
import uml.tech.bigdata.kafka2guangxi.entity.FarmWork;
import uml.tech.bigdata.kafka2guangxi.entity.Location;
import uml.tech.bigdata.kafka2guangxi.entity.Result;
import uml.tech.bigdata.kafka2guangxi.entity.TrackInfo;
import uml.tech.bigdata.kafka2guangxi.entity.WorkInfo;
import uml.tech.bigdata.kafka2guangxi.mapper.BigdataMapper;
import uml.tech.bigdata.kafka2guangxi.mapper.FarmWorkMapper;
import uml.tech.bigdata.kafka2guangxi.util.Constants;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Command-line runner (order 3) that re-sends stored positions for a fixed device list and date
 * range to the track endpoint, then ends the JVM: status 0 when all is sent, 1 when a send fails.
 */
@Order(3)
@Component
@Profile("bufa")
public class HistoryDataBufa implements CommandLineRunner {
    Log log = LogFactory.get();

    final StringRedisTemplateExt stringRedisTemplateExt;
    final HashOperations<String, String, String> hashOperations;

    final ProtocolSdk protocolSdk;
    final BigdataMapper bigdataMapper;
    final FarmWorkMapper farmWorkMapper;

    final HbaseTool hbaseTool;

    ObjectMapper objectMapper;

    @Value("${workinfo.url}")
    String workinfoUrl;

    @Value("${trackinfo.url}")
    String traceUrl;

    @Value("${phoneinfo.url}")
    String phoneUrl;
    /**
     * Used as a StrUtil.format template: mysql2workinfo fills its {} placeholders with latitude
     * first, then longitude.
     */
    @Value("${bd.address.url}")
    String bdAddressUrl;

    @Value("${send.mails}")
    public String sendMails;

    MailSdk mailSdk = new MailSdk();

    Map<String, String> workTypeMap;

    List<String> errors = new ArrayList<>();

    public HistoryDataBufa(StringRedisTemplateExt stringRedisTemplateExt,
                           ProtocolSdk protocolSdk,
                           BigdataMapper bigdataMapper,
                           FarmWorkMapper farmWorkMapper, HbaseTool hbaseTool) {
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        this.protocolSdk = protocolSdk;
        this.bigdataMapper = bigdataMapper;
        this.farmWorkMapper = farmWorkMapper;
        this.hbaseTool = hbaseTool;

        hashOperations = stringRedisTemplateExt.opsForHash();

        // This mapper leaves null fields out of every payload it writes. It ignores unknown
        // properties in replies, so Result or GeoAddress bodies with extra fields still parse.
        objectMapper = new ObjectMapper();
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public void run(String... strings) throws Exception {
        // Devices to replay; each one is queried once for every day of the range.
        List<String> lists = new ArrayList<>();
        lists.add("NJHYKBOAV0000003");
        lists.add("NJHYOPWAU0000274");
        lists.add("NJHYTFQAU0000513");
        lists.add("NJHYTFQAU0000534");
        lists.add("NJHYTFQAU0000541");
        lists.add("NJHYTFQAU0000521");
        lists.add("NJHYOPWAU0000245");
        lists.add("NJHYOPWAU0000263");

        // Both bounds are included, and they must stay in yyyy-MM-dd form to match the parse
        // pattern below.
        String startTime = "2020-12-09";
        String stopTime = "2021-02-26";

        DateTime startDate = DateUtil.parse(startTime, "yyyy-MM-dd");
        DateTime stopDate = DateUtil.parse(stopTime, "yyyy-MM-dd");

        log.info("start Time:{}, stopTime:{}", startTime, stopTime);

        // Created once for the whole run, not per device or day; only a successful send clears it,
        // so unsent points carry into the next send.
        List<TrackInfo> trackInfoList = new ArrayList<>();

        // walk backwards one day at a time from stopDate towards startDate
        do {
            for (String did : lists) {
                // Covers one device-day by row key: device D on day yyyyMMdd gives
                // 'D_yyyyMMdd000000' to 'D_yyyyMMdd235959'. It reads columns 2602, 2603 and 3014
                // of rows where 2601 is 0.
                String sql = StrUtil.format("select 2602,2603,3014 from farm_can#can where startRowKey='{}_{}000000' and stopRowKey='{}_{}235959' and 2601=0", did, DateUtil.format(stopDate, "yyyyMMdd"), did, DateUtil.format(stopDate, "yyyyMMdd"));

                log.info("sql:{}", sql);

                List<Map<String, String>> select = hbaseTool.select(sql, null);
                // CollUtil.isNotEmpty is false for both null and an empty list, so a day without
                // rows sends nothing.
                if (CollUtil.isNotEmpty(select)) {
                    // One Location per device-day; every batch for that day goes out through this
                    // same object.
                    Location location = new Location();
                    location.setDeviceId(did);

                    for (Map<String, String> info : select) {
                        TrackInfo trackInfo = new TrackInfo();

                        // Column 3014 must be yyyyMMddHHmmss text and is rewritten as yyyy-MM-dd
                        // HH:mm:ss. Any other shape makes DateUtil.parse throw, which ends run.
                        trackInfo.setTrackTime(DateUtil.parse(info.get("3014"), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"));
                        trackInfo.setLongitude(info.get("2602"));
                        trackInfo.setLatitude(info.get("2603"));
                        trackInfoList.add(trackInfo);

                        // A send happens whenever 50 or more points are pending. After a failure
                        // the list is kept, so each further row retries with 51, 52 and so on
                        // points.
                        if (trackInfoList.size() >= 50) {
                            location.setTrackInfos(trackInfoList);
                            log.info("开始发送:{}", DateUtil.date().toString("yyyyMMddHHmmss"));
                            Result traceUrlResult = send(traceUrl, objectMapper.writeValueAsString(location));
                            log.info("结束发送:{}", DateUtil.date().toString("yyyyMMddHHmmss"));
                            if (traceUrlResult != null && traceUrlResult.getCode().equals("1")) {
                                log.info("轨迹发送成功:{}", objectMapper.writeValueAsString(traceUrlResult));
                                // Counts accepted batches, not points, under a key stamped with
                                // the day the replay runs rather than the day of the data.
                                stringRedisTemplateExt.opsForValue().increment(StrUtil.format("nrmv:transfer:points:his:{}", DateUtil.format(DateUtil.date(), "yyyyMMdd")));
                                trackInfoList.clear();
                            } else {
                                log.info(objectMapper.writeValueAsString(location));
                                log.info("轨迹发送失败:{}", objectMapper.writeValueAsString(traceUrlResult));
                            }
                        }

                        // Exits with status 1 once more than 150 points are pending, which happens
                        // only after repeated failed sends; the last point added is logged first.
                        if (trackInfoList.size() > 150) {
                            log.info("错误数据超过150次");
                            log.info("最后数据:{}", objectMapper.writeValueAsString(trackInfo));
                            System.exit(1);
                        }
                    }

                    // Flushes what is left for this device-day, which is fewer than 50 points when
                    // the batch sends succeeded.
                    if (trackInfoList.size() > 0) {
                        location.setTrackInfos(trackInfoList);
                        Result traceUrlResult = send(traceUrl, objectMapper.writeValueAsString(location));

                        if (traceUrlResult != null && traceUrlResult.getCode().equals("1")) {
                            log.info("轨迹发送成功:{}", objectMapper.writeValueAsString(traceUrlResult));
                            stringRedisTemplateExt.opsForValue().increment(StrUtil.format("nrmv:transfer:points:his:{}", DateUtil.format(DateUtil.date(), "yyyyMMdd")));

                            trackInfoList.clear();
                        } else {
                            log.info(objectMapper.writeValueAsString(location));
                            log.info("轨迹发送失败:{}", objectMapper.writeValueAsString(traceUrlResult));
                            // A failed flush is retried once with the same payload. A second
                            // failure ends the JVM with status 1, so no later device or day is
                            // sent.
                            Result sendResult = send(traceUrl, objectMapper.writeValueAsString(location));

                            if (sendResult != null && sendResult.getCode().equals("1")) {
                                trackInfoList.clear();
                                stringRedisTemplateExt.opsForValue().increment(StrUtil.format("nrmv:transfer:points:his:{}", DateUtil.format(DateUtil.date(), "yyyyMMdd")));
                            } else {
                                System.exit(1);
                            }
                        }
                    }
                }
            }

            // The loop runs while stopDate has not passed startDate. With these dates it
            // queries 2021-02-26 back to 2020-12-09, both included.
            stopDate = DateUtil.offset(stopDate, DateField.DAY_OF_MONTH, -1);
            // stopDate has already moved back one day, so adding one day back logs the day just
            // finished.
            log.info("date:{}", DateUtil.offsetDay(stopDate, 1).toString("yyyyMMddHHmmss"));
        } while (!stopDate.before(startDate));

        System.out.println("发送完成");
        System.exit(0);
    }

    /**
     * Posts json with a 60-second timeout and maps the reply body to Result. Any exception,
     * whether from the connection, a timeout or a body that is not Result JSON, becomes code 1002
     * with the exception message in data. Callers therefore never get null from here, and they
     * treat only code 1 as success.
     */
    public Result send(String url, String json) {
        Result result;
        try {

            HttpResponse response = HttpRequest.post(url)
                    .body(json)
                    .timeout(60000)
                    .execute();

            String body = response.body();
            result = objectMapper.readValue(body, Result.class);
            response.close();
        } catch (Exception e) {
            result = new Result();
            result.setCode("1002");
            result.setMsg("发送失败");
            result.setData(e.getMessage());
        }

        return result;
    }

    /**
     * Returns null when the record's job type and equipment have no mapping. The key is
     * jobType_jobEquipment: type 2 with equipment 1 gives 2_1, which JobTypeInit's table maps to
     * 61.
     */
    public WorkInfo mysql2workinfo(FarmWork farmWork) throws JsonProcessingException {
        log.info("{}", Constants.workTypeMap.size());
        WorkInfo workInfo = new WorkInfo();

        String workType = Constants.workTypeMap.get(StrUtil.format("{}_{}", farmWork.getJobType(), farmWork.getJobEquipment()));

        if (StrUtil.isNotEmpty(workType)) {
            workInfo.setWorkType(workType);
        } else {
            log.info("作业类型不匹配:{} ", objectMapper.writeValueAsString(farmWork));

            return null;
        }

        workInfo.setDeviceId(farmWork.getDid());
        // The work date is taken from the start time only, so a job that runs past midnight keeps
        // its start day.
        workInfo.setWorkDate(DateUtil.format(farmWork.getJobStartTime(), "yyyy-MM-dd"));

        workInfo.setBeginTime(DateUtil.format(farmWork.getJobStartTime(), "yyyy-MM-dd HH:mm:ss"));
        workInfo.setEndTime(DateUtil.format(farmWork.getJobEndTime(), "yyyy-MM-dd HH:mm:ss"));

        workInfo.setAreaSurvey(farmWork.getJobArea());

        String lat = farmWork.getJobStartLat();
        String lon = farmWork.getJobStartLon();

        // Makes one blocking GET per call. A reply without result or addressComponent makes the
        // chained getters below throw.
        HttpRequest httpRequest = HttpRequest.get(StrUtil.format(bdAddressUrl, lat, lon));
        HttpResponse execute = httpRequest.execute();
        log.info(execute.body());
        GeoAddress geoAddress = objectMapper.readValue(execute.body(), GeoAddress.class);
        AddressComponent addressComponent = geoAddress.getResult().getAddressComponent();

        // Fixed remaps of certain town and district names, applied in this order before the names
        // are copied into loc1 to loc4.
        if ("雒容镇".equals(addressComponent.getTown())) {
            addressComponent.setDistrict("鱼峰区");
        }

        if ("穿山镇".equals(addressComponent.getTown()) || "柳江县".equals(addressComponent.getDistrict())) {
            addressComponent.setDistrict("柳江区");
        }

        if ("融水苗族自治县".equals(addressComponent.getDistrict())
                && "和睦镇".equals(addressComponent.getTown())
                && StrUtil.isNotEmpty(geoAddress.getResult().getSematicDescription())
                && geoAddress.getResult().getSematicDescription().contains("伏虎华侨农场")) {
            addressComponent.setDistrict("柳城县");
            addressComponent.setTown("龙头镇");
        }

        workInfo.setLoc1(addressComponent.getProvince());
        workInfo.setLoc2(addressComponent.getCity());
        workInfo.setLoc3(addressComponent.getDistrict());
        workInfo.setLoc4(addressComponent.getTown());

        if (StrUtil.isNotEmpty(geoAddress.getResult().getSematicDescription())) {
            workInfo.setLoc5(geoAddress.getResult().getSematicDescription());
        } else {
            // A single space, not an empty string, is sent when there is no description.
            workInfo.setLoc5(" ");
        }

        // lat and lon are the same strings sent to the geocoder. A null or non-numeric value
        // throws here, after that request has already been made.
        workInfo.setLatitude(Double.parseDouble(lat));
        workInfo.setLongitude(Double.parseDouble(lon));

        // When there is no average depth, arg1 stays unset and is left out of the JSON.
        if (ObjectUtil.isNotNull(farmWork.getAvgDepth())) {
            workInfo.setArg1(farmWork.getAvgDepth());
        }

        return workInfo;
    }
}
