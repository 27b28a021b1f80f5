/*
 * Consumes Kafka records from two topics, keeps only those whose key is in Constants.transferDids,
 * and forwards them as JSON over HTTP POST to configured endpoints. Protocol strings on
 * US_GENERAL_NJ are parsed into a TreeMap. Work records are checked by checkFarmWork, converted by
 * msg2workinfo (which also reverse-geocodes the start point) and sent, while track points are
 * buffered per device in storeMap and sent in batches. FARM_FIX corrections load a stored FarmWork
 * through FarmWorkMapper, patch it, convert it with mysql2workinfo and resend it, recording each
 * outcome through BigdataMapper. All posting goes through send, and the shared errorSum counter
 * decides when the process mails an alert, flushes storeMap to Redis through end and exits.
 */
package uml.tech.bigdata.kafka2guangxi.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Component;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.kafka2guangxi.entity.BdAddress.AddressComponent;
import uml.tech.bigdata.kafka2guangxi.entity.BdAddress.GeoAddress;
import uml.tech.bigdata.kafka2guangxi.entity.FarmWork;
import uml.tech.bigdata.kafka2guangxi.entity.ImageInfo;
import uml.tech.bigdata.kafka2guangxi.entity.Location;
import uml.tech.bigdata.kafka2guangxi.entity.PhotoInfo;
import uml.tech.bigdata.kafka2guangxi.entity.Result;
import uml.tech.bigdata.kafka2guangxi.entity.TrackInfo;
import uml.tech.bigdata.kafka2guangxi.entity.WorkInfo;
import uml.tech.bigdata.kafka2guangxi.entity.fix.FarmWorkFix;
import uml.tech.bigdata.kafka2guangxi.entity.fix.FarmWorkSplit;
import uml.tech.bigdata.kafka2guangxi.entity.fix.FarmWorkSplitDetail;
import uml.tech.bigdata.kafka2guangxi.mapper.BigdataMapper;
import uml.tech.bigdata.kafka2guangxi.mapper.FarmWorkMapper;
import uml.tech.bigdata.kafka2guangxi.util.Constants;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Order(3)
@Component
public class KafkaConsumer implements AcknowledgingMessageListener<String, String> {
    Log log = LogFactory.get();

    final StringRedisTemplateExt stringRedisTemplateExt;
    /**
     * Hash view of the same Redis template, created once in the constructor and used there to load
     * workTypeMap.
     */
    final HashOperations<String, String, String> hashOperations;
    final ProtocolSdk protocolSdk;
    final BigdataMapper bigdataMapper;
    final FarmWorkMapper farmWorkMapper;
    final HbaseTool hbaseTool;
    /**
     * The constructor configures it to drop null fields when writing and to ignore unknown JSON
     * properties when reading. The same mapper serialises outgoing payloads and parses service
     * responses.
     */
    ObjectMapper objectMapper;

    /**
     * Endpoint that receives work records, both live ones and FARM_FIX corrections.
     */
    @Value("${workinfo.url}")
    String workinfoUrl;
    /**
     * Endpoint that receives batched track points.
     */
    @Value("${trackinfo.url}")
    String traceUrl;
    /**
     * Endpoint that receives photo records from the image branch.
     */
    @Value("${phoneinfo.url}")
    String phoneUrl;
    /**
     * Format template for StrUtil.format, whose placeholders are filled with latitude and then
     * longitude, in that order.
     */
    @Value("${bd.address.url}")
    String bdAddressUrl;
    /**
     * Recipient string handed to MailSdk for every alert mail sent from this class.
     */
    @Value("${send.mails}")
    public String sendMails;

    MailSdk mailSdk = new MailSdk();

    /**
     * Read from the Redis hash nrmv:guangxi:jobType in the constructor and keyed '<4025
     * value>_<4026 value>'. Only msg2workinfo reads it; mysql2workinfo uses Constants.workTypeMap
     * instead.
     */
    Map<String, String> workTypeMap;

    /**
     * Error counter. Failed sends and caught exceptions add one, a successful send resets it to
     * zero, and onMessage exits the process once it passes 10. For example, ten failed track
     * batches followed by one parse exception trigger the exit.
     */
    int errorSum = 0;
    /**
     * Per-device track buffer keyed by device id. Points accumulate until a batch of 30 or more is
     * sent successfully, and whatever is still held is written to Redis by end.
     */
    Map<String, List<TrackInfo>> storeMap = new ConcurrentHashMap<>(2000);


    /**
     * Runs on container shutdown and is also called directly from onMessage before System.exit, so
     * buffered track points are written out in both cases. Each device list becomes one JSON
     * field, keyed by device id, in the hash nrmv:guangxi:cache. A list that fails to serialise
     * only has its stack trace printed, and the loop carries on with the other devices.
     */
    @PreDestroy
    public void end() {
        log.info("程序正在关闭......,缓存数据{}", storeMap.size());
        if (MapUtil.isNotEmpty(storeMap)) {
            storeMap.forEach((did, v) -> {
                try {
                    stringRedisTemplateExt.opsForHash().put("nrmv:guangxi:cache", did, objectMapper.writeValueAsString(v));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            });
        }
        log.info("缓存完毕");
    }

    /**
     * workTypeMap is read from Redis only once, here, so Redis must be reachable when the bean is
     * created.
     */
    public KafkaConsumer(StringRedisTemplateExt stringRedisTemplateExt, ProtocolSdk protocolSdk, BigdataMapper bigdataMapper,
                         FarmWorkMapper farmWorkMapper, HbaseTool hbaseTool) {
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        this.protocolSdk = protocolSdk;
        this.hashOperations = stringRedisTemplateExt.opsForHash();
        this.workTypeMap = hashOperations.entries("nrmv:guangxi:jobType");
        this.objectMapper = new ObjectMapper();
        this.objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.bigdataMapper = bigdataMapper;
        this.farmWorkMapper = farmWorkMapper;
        this.hbaseTool = hbaseTool;
    }

    /**
     * Uses a manual-acknowledgement container. The record is acknowledged only when the whole try
     * block finishes. A thrown exception skips acknowledge, adds one to errorSum and leaves the
     * record unacknowledged.
     */
    @KafkaListener(containerFactory = "manualListenerContainerFactory",
            topics = {"US_GENERAL_NJ", "FARM_FIX"},
            containerGroup = "gx_consumer")
    public void onMessage(ConsumerRecord<String, String> record, Acknowledgment acknowledgment) {
        // Logs the position only when the offset is a multiple of 1000, for example at offsets 0,
        // 1000 and 2000.
        if (record.offset() % 1000 == 0)
            log.info("偏移量:topic:{},partition:{}, offset:{}", record.topic(), record.partition(), record.offset());
        try {
            // A record whose key is not a listed device id goes straight to acknowledge, with no
            // processing and no change to errorSum.
            if (Constants.transferDids.contains(record.key())) {
                if (record.topic().equals("US_GENERAL_NJ")) {
                    TreeMap<String, String> datainfo = this.protocolSdk.parseProtocolString(record.value());
                    // A message without field 4040 is acknowledged and dropped. Values 1 and 2
                    // take the work-record path, 0 takes the track path, and any other value is
                    // ignored.
                    if (datainfo.containsKey("4040")) {
                        String dataType = datainfo.get("4040");
                        if ("1".equals(dataType) || "2".equals(dataType)) {
                            //作业数据
                            if (checkFarmWork(datainfo)) {
                                // When checkFarmWork returns false, the raw record is mailed and
                                // still acknowledged, and errorSum is left unchanged.
                                WorkInfo workInfo = msg2workinfo(datainfo);
                                // A null WorkInfo means the type key had no match or geocoding
                                // reported a non-zero status. In either case nothing is sent and
                                // errorSum is untouched.
                                if (ObjectUtil.isNotNull(workInfo)) {
                                    Result result = send(workinfoUrl, this.objectMapper.writeValueAsString(workInfo));
                                    // "1" is the only code treated as success. The record is
                                    // stored through insertSuccess or insertFailure either way, so
                                    // a failed work record is kept in the database rather than
                                    // retried here.
                                    if ("1".equals(result.getCode())) {
                                        log.info("作业数据发送成功:{}", this.objectMapper.writeValueAsString(workInfo));
                                        bigdataMapper.insertSuccess(workInfo);
                                        this.errorSum = 0;
                                    } else {
                                        log.info("作业数据发送失败:{}", this.objectMapper.writeValueAsString(workInfo));
                                        bigdataMapper.insertFailure(workInfo);
                                        errorSum++;
                                    }
                                }
                            } else {
                                //发送邮件
                                mailSdk.sendMail(sendMails,
                                        "广西作业数据字段不全",
                                        record.value(),
                                        false,
                                        new File[0]);
                            }
                        } else if ("0".equals(dataType)) {
                            // Only track messages whose 2601 field is "0" are buffered; a missing
                            // 2601 or any other value is dropped.
                            if (datainfo.containsKey("2601")) {
                                if ("0".equals(datainfo.get("2601"))) {
                                    //轨迹数据
                                    Location location = msg2trackinfo(datainfo);
                                    if (ObjectUtil.isNotNull(location)) {
                                        // A device with no buffer starts a new list, and each
                                        // message adds exactly one point from msg2trackinfo.
                                        List<TrackInfo> list = this.storeMap.getOrDefault(location.getDeviceId(), new ArrayList<>());
                                        list.addAll(location.getTrackInfos());
                                        // Batch threshold: with 29 points buffered, the next
                                        // message makes 30 and all 30 are sent. On failure the
                                        // list is kept, so the next message resends it with 31
                                        // points; on success the list is cleared.
                                        if (list.size() >= 30) {
                                            // The Location sent carries the device's whole buffer,
                                            // not only the current point.
                                            location.setTrackInfos(list);
                                            Result send = send(traceUrl, this.objectMapper.writeValueAsString(location));
                                            log.info("轨迹发送结果:{},{}", this.objectMapper.writeValueAsString(send), this.objectMapper.writeValueAsString(location));
                                            if (!send.getCode().equals("1")) {
                                                this.errorSum++;
                                            } else {
                                                list.clear();
                                                this.errorSum = 0;
                                            }
                                        }
                                        // This put runs whether or not a send happened, and stores
                                        // the list back for the device even when it is now empty.
                                        this.storeMap.put(location.getDeviceId(), list);
                                    }
                                }
                            }
                        }
                    }
                } else if (record.topic().equals("FARM_FIX")) {
                    // The value is first parsed as FarmWorkFix only to read updateType. A null
                    // type, or any type other than rpc or split, is acknowledged with no action.
                    FarmWorkFix farmWorkFix = this.objectMapper.readValue(record.value(), FarmWorkFix.class);
                    if (ObjectUtil.isNotNull(farmWorkFix.getUpdateType())) {
                        if (farmWorkFix.getUpdateType().equals("rpc")) {
                            // The fix times arrive as yyyyMMddHHmmss and are reformatted to
                            // yyyy-MM-dd HH:mm:ss for the query. When no stored record matches,
                            // nothing is sent.
                            FarmWork farmWork = farmWorkMapper.selectFarmWork(farmWorkFix.getDid(),
                                    DateUtil.parse(farmWorkFix.getStarttime(), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"),
                                    DateUtil.parse(farmWorkFix.getEndtime(), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"));
                            if (ObjectUtil.isNotNull(farmWork)) {
                                // Order matters here. A jobArea fix sets both jobArea and
                                // effectiveJobArea, and an explicit effectiveJobArea then
                                // overrides the second. For example, jobArea 12.5 with
                                // effectiveJobArea 10.0 ends with areaSurvey 12.5 and area 10.0,
                                // while jobArea 12.5 alone gives 12.5 for both.
                                if (ObjectUtil.isNotNull(farmWorkFix.getJobArea())) {
                                    farmWork.setJobArea(farmWorkFix.getJobArea().getNewValue());
                                    farmWork.setEffectiveJobArea(farmWorkFix.getJobArea().getNewValue());
                                }
                                if (ObjectUtil.isNotNull(farmWorkFix.getJobWidth())) {
                                    farmWork.setJobWidth(farmWorkFix.getJobWidth().getNewValue());
                                }
                                if (ObjectUtil.isNotNull(farmWorkFix.getJobType())) {
                                    // Job type and equipment are narrowed to int because
                                    // mysql2workinfo builds its lookup key
                                    // '<jobType>_<jobEquipment>' from them.
                                    farmWork.setJobType(farmWorkFix.getJobType().getNewValue().intValue());
                                }
                                if (ObjectUtil.isNotNull(farmWorkFix.getJobEquipment())) {
                                    farmWork.setJobEquipment(farmWorkFix.getJobEquipment().getNewValue().intValue());
                                }
                                if (ObjectUtil.isNotNull(farmWorkFix.getEffectiveJobArea())) {
                                    farmWork.setEffectiveJobArea(farmWorkFix.getEffectiveJobArea());
                                }
                                WorkInfo workInfo = mysql2workinfo(farmWork);
                                if (ObjectUtil.isNotNull(workInfo)) {
                                    log.info("修改数据:{}", this.objectMapper.writeValueAsString(workInfo));
                                    Result result = send(workinfoUrl, this.objectMapper.writeValueAsString(workInfo));
                                    log.info("修改数据发送结果:{}", this.objectMapper.writeValueAsString(result));
                                    // Unlike the live path, correction results leave errorSum
                                    // unchanged; the outcome is only recorded in the database.
                                    if (ObjectUtil.isNotNull(result) && "1".equals(result.getCode())) {
                                        bigdataMapper.insertSuccess(workInfo);
                                    } else {
                                        bigdataMapper.insertFailure(workInfo);
                                    }
                                }
                            }
                        } else if (farmWorkFix.getUpdateType().equals("split")) {
                            // The same record value is read again, this time as FarmWorkSplit, to
                            // get the detail list.
                            FarmWorkSplit farmWorkSplit = this.objectMapper.readValue(record.value(), FarmWorkSplit.class);
                            // The effective area is the sum of the parts: details of 3.2 and 4.8
                            // give 8.0, and an empty list gives 0.0.
                            Double effectiveJobArea = 0D;
                            for (FarmWorkSplitDetail detail : farmWorkSplit.getList()) {
                                effectiveJobArea += detail.getJobArea();
                            }
                            FarmWork farmWork = farmWorkMapper.selectFarmWork(farmWorkSplit.getDid(),
                                    DateUtil.parse(farmWorkSplit.getStarttime(), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"),
                                    DateUtil.parse(farmWorkSplit.getStarttime(), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"));
                            if (ObjectUtil.isNotNull(farmWork)) {
                                // Only effectiveJobArea is replaced. The WorkInfo therefore keeps
                                // the stored jobArea as areaSurvey, while area becomes the summed
                                // value.
                                farmWork.setEffectiveJobArea(effectiveJobArea);
                                WorkInfo workInfo = mysql2workinfo(farmWork);
                                if (ObjectUtil.isNotNull(workInfo)) {
                                    log.info("拆分数据:{}", this.objectMapper.writeValueAsString(workInfo));
                                    Result result = send(workinfoUrl, this.objectMapper.writeValueAsString(workInfo));
                                    log.info("拆分数据发送结果:{}", this.objectMapper.writeValueAsString(result));
                                    if (ObjectUtil.isNotNull(result) && "1".equals(result.getCode())) {
                                        bigdataMapper.insertSuccess(workInfo);
                                    } else {
                                        bigdataMapper.insertFailure(workInfo);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //图片
                    ImageInfo imageInfo = this.objectMapper.readValue(record.value(), ImageInfo.class);
                    System.out.println(SecureUtil.md5(imageInfo.getDid()));
                    // This branch handles topics other than the two above, reading the value as an
                    // image record. It asks HBase for columns 2602 and 2603 (used below as
                    // longitude and latitude) from one row, taking the highest row key first, in
                    // the range that starts at '<did>_<uploadTime>' for the same device.
                    String sql = StrUtil.format("select 2602,2603 from farm_can#can where startRowKey='{}_{}' and stopRowKey='{}_{}' and '2601'=0 order by rowKey desc limit 1",
                            imageInfo.getDid(), imageInfo.getUploadTime(), imageInfo.getDid(), "20180101000000");
                    log.info(sql);
                    List<Map<String, String>> select = hbaseTool.select(sql, null);
                    log.info("{}", select.size());
                    // When no row comes back, no photo is sent and errorSum is unchanged.
                    if (CollUtil.isNotEmpty(select)) {
                        String lat = select.get(0).get("2603");
                        String lon = select.get(0).get("2602");
                        PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setDeviceId(imageInfo.getDid());
                        photoInfo.setLatitude(lat);
                        photoInfo.setLongitude(lon);
                        photoInfo.setUrl(imageInfo.getContent());
                        DateTime uploadTime = DateUtil.parse(imageInfo.getUploadTime(), "yyyyMMddHHmmss");
                        photoInfo.setWorkTime(uploadTime.toString("yyyy-MM-dd HH:mm:ss"));
                        Result send = send(phoneUrl, this.objectMapper.writeValueAsString(photoInfo));
                        // A failed photo send is retried once straight away. Only a second failure
                        // counts toward errorSum, and a successful retry resets it.
                        if (!send.getCode().equals("1")) {
                            Result resend = send(phoneUrl, this.objectMapper.writeValueAsString(photoInfo));
                            if (!resend.getCode().equals("1")) {
                                this.errorSum++;
                                log.info("图片数据发送失败:设备号:{},上传时间:{}", imageInfo.getDid(), imageInfo.getUploadTime());
                            } else {
                                this.errorSum = 0;
                            }
                            log.info("图片重发结果:{}", this.objectMapper.writeValueAsString(resend));
                        } else {
                            this.errorSum = 0;
                            log.info("图片发送结果:{}", this.objectMapper.writeValueAsString(send));
                        }
                    } else {
                        log.info("最近经纬度查询为空");
                    }
                }
            }
            acknowledgment.acknowledge();
        } catch (Exception e) {
            e.printStackTrace();
            errorSum++;
        }
        // Checked after every record, whether or not it was acknowledged. Once the count reaches
        // 11 it mails an alert, flushes storeMap through end and ends the JVM with status 1.
        if (errorSum > 10) {
            //发送邮件
            this.mailSdk.sendMail(sendMails,
                    "广西错误数据超限",
                    "广西错误数据超过限制",
                    false,
                    new File[0]);
            end();
            System.exit(1);
        }
    }

    /**
     * 检查是否满足作业数据的字段需求
     * @param treeMap
     * @return
     */
    public boolean checkFarmWork(TreeMap<String, String> treeMap) {
        // Returns false at the first missing key. Only presence is checked, so an empty or
        // malformed value still passes and can make msg2workinfo throw later, which onMessage
        // counts as an error. The optional field 4190 is not required.
        if (!treeMap.containsKey("did")) {
            return false;
        }
        if (!treeMap.containsKey("3014")) {
            return false;
        }
        if (!treeMap.containsKey("4025")) {
            return false;
        }
        if (!treeMap.containsKey("4026")) {
            return false;
        }
        if (!treeMap.containsKey("4035")) {
            return false;
        }
        if (!treeMap.containsKey("4036")) {
            return false;
        }
        if (!treeMap.containsKey("4037")) {
            return false;
        }
        if (!treeMap.containsKey("4038")) {
            return false;

        }
        if (!treeMap.containsKey("4039")) {
            return false;
        }
        return true;
    }


    /**
     * Builds a one-point Location and never returns null. Field 3014 is parsed as a yyyyMMddHHmmss
     * time and reformatted to yyyy-MM-dd HH:mm:ss. Fields 2603 and 2602 are copied unchecked as
     * the latitude and longitude strings.
     */
    public Location msg2trackinfo(TreeMap<String, String> treeMap) {
        Location location = new Location();
        location.setDeviceId(treeMap.get("did"));
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.setTrackTime(DateUtil.parse(treeMap.get("3014"), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"));
        trackInfo.setLatitude(treeMap.get("2603"));
        trackInfo.setLongitude(treeMap.get("2602"));
        List<TrackInfo> list = new ArrayList<>();
        list.add(trackInfo);
        location.setTrackInfos(list);
        return location;
    }

    /**
     * Converts a stored FarmWork into a WorkInfo. It returns null and mails an alert when
     * '<jobType>_<jobEquipment>' has no entry in Constants.workTypeMap. It returns null with only
     * a log line when geocoding the job's start point reports a non-zero status.
     */
    public WorkInfo mysql2workinfo(FarmWork farmWork) throws JsonProcessingException {
        WorkInfo workInfo = new WorkInfo();
        String workType = Constants.workTypeMap.get(StrUtil.format("{}_{}", farmWork.getJobType(), farmWork.getJobEquipment()));
        if (StrUtil.isNotEmpty(workType)) {
            workInfo.setWorkType(workType);
            workInfo.setDeviceId(farmWork.getDid());
            workInfo.setWorkDate(DateUtil.format(farmWork.getJobStartTime(), "yyyy-MM-dd"));
            workInfo.setBeginTime(DateUtil.format(farmWork.getJobStartTime(), "yyyy-MM-dd HH:mm:ss"));
            workInfo.setEndTime(DateUtil.format(farmWork.getJobEndTime(), "yyyy-MM-dd HH:mm:ss"));
            workInfo.setAreaSurvey(farmWork.getJobArea());
            String lat = farmWork.getJobStartLat();
            String lon = farmWork.getJobStartLon();
            // The effective area is used when set; otherwise area falls back to jobArea, so area
            // and areaSurvey are equal for records without a correction.
            if (ObjectUtil.isNotNull(farmWork.getEffectiveJobArea())) {
                workInfo.setArea(farmWork.getEffectiveJobArea());
            } else {
                workInfo.setArea(farmWork.getJobArea());
            }
            // carId is set only for devices listed in Constants.didVehicleNoMap. Otherwise it
            // stays null, and the NON_NULL setting leaves it out of the JSON.
            if (Constants.didVehicleNoMap.containsKey(farmWork.getDid())) {
                workInfo.setCarId(Constants.didVehicleNoMap.get(farmWork.getDid()));
            }
            //查询百度地址
            HttpRequest httpRequest = HttpRequest.get(StrUtil.format(this.bdAddressUrl, lat, lon));
            // A blocking GET filled with the start latitude and longitude. A body that does not
            // read as GeoAddress throws to the caller, and onMessage counts that as an error.
            HttpResponse execute = httpRequest.execute();
            log.info(execute.body());
            GeoAddress geoAddress = this.objectMapper.readValue(execute.body(), GeoAddress.class);
            // Any non-zero status ends the conversion here, and the caller then sends nothing.
            if (geoAddress.getStatus() != 0) {
                log.info("查询百度地址有误:{}", this.objectMapper.writeValueAsString(farmWork));
                return null;
            }
            AddressComponent addressComponent = geoAddress.getResult().getAddressComponent();
            //鱼峰区 - 雒容镇
            if ("雒容镇".equals(addressComponent.getTown())) {
                // These district and town rewrites change the geocoder's answer for particular
                // towns before it is copied into loc3 and loc4. They run in sequence, so a later
                // rule sees the district an earlier rule may have changed.
                addressComponent.setDistrict("鱼峰区");
            }
            //柳江区 - 穿山镇、柳江县
            if ("穿山镇".equals(addressComponent.getTown()) || "柳江县".equals(addressComponent.getDistrict())) {
                addressComponent.setDistrict("柳江区");
            }
            //融水县-伏虎华侨农场
            if ("融水苗族自治县".equals(addressComponent.getDistrict()) && "和睦镇".equals(addressComponent.getTown())
                    && StrUtil.isNotEmpty(geoAddress.getResult().getSematicDescription()) && geoAddress.getResult().getSematicDescription()
                    .contains("伏虎华侨农场")) {
                // Applies only when the district, the town and a non-empty semantic description
                // containing the farm's name all match.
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
                // When the description is empty, loc5 gets a single space, so it is never blank or
                // omitted.
                workInfo.setLoc5(" ");
            }
            // The coordinates are parsed from the stored strings. A non-numeric value throws, and
            // onMessage catches that and counts it.
            workInfo.setLatitude(Double.parseDouble(lat));
            workInfo.setLongitude(Double.parseDouble(lon));
            if (ObjectUtil.isNotNull(farmWork.getAvgDepth())) {
                workInfo.setArg1(farmWork.getAvgDepth());
            }
            return workInfo;
        } else {
            log.info("作业类型不匹配:{}", objectMapper.writeValueAsString(farmWork));
            //发送邮件
            this.mailSdk.sendMail(sendMails,
                    "广西作业数据类型不匹配",
                    StrUtil.format("设备号:{},作业结束时间:{},作业类型:{}, 机具类型:{}", farmWork.getDid(), DateUtil.format(farmWork.getJobEndTime(), "yyyyMMddHHmmss"),
                            farmWork.getJobType(), farmWork.getJobEquipment()),
                    false,
                    new File[0]);
            return null;
        }
    }

    /**
     * Performs the same conversion as mysql2workinfo, but from protocol fields. The type key
     * '<4025>_<4026>' is looked up in the Redis-loaded workTypeMap, the times come from 4036 and
     * 4037, the area from 4035, and the start coordinates from 4038 and 4039.
     */
    public WorkInfo msg2workinfo(TreeMap<String, String> treeMap) throws JsonProcessingException {
        WorkInfo workInfo = new WorkInfo();
        String workType = workTypeMap.get(StrUtil.format("{}_{}", treeMap.get("4025"), treeMap.get("4026")));
        if (StrUtil.isNotEmpty(workType)) {
            workInfo.setWorkType(workType);
            workInfo.setDeviceId(treeMap.get("did"));
            workInfo.setWorkDate(DateUtil.parse(treeMap.get("4036"), "yyyyMMddHHmmss").toString("yyyy-MM-dd"));
            workInfo.setBeginTime(DateUtil.parse(treeMap.get("4036"), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"));
            workInfo.setEndTime(DateUtil.parse(treeMap.get("4037"), "yyyyMMddHHmmss").toString("yyyy-MM-dd HH:mm:ss"));
            // Area and areaSurvey both take 4035, because live records carry no separate effective
            // area.
            workInfo.setAreaSurvey(Double.parseDouble(treeMap.get("4035")));
            workInfo.setArea(Double.parseDouble(treeMap.get("4035")));
            String lat = treeMap.get("4038");
            String lon = treeMap.get("4039");
            if (Constants.didVehicleNoMap.containsKey(workInfo.getDeviceId())) {
                workInfo.setCarId(Constants.didVehicleNoMap.get(workInfo.getDeviceId()));
            }
            //查询百度地址
            HttpRequest httpRequest = HttpRequest.get(StrUtil.format(this.bdAddressUrl, lat, lon));
            HttpResponse execute = httpRequest.execute();
            log.info(execute.body());
            GeoAddress geoAddress = this.objectMapper.readValue(execute.body(), GeoAddress.class);
            if (geoAddress.getStatus() != 0) {
                log.info("查询百度地址有误:{}", this.objectMapper.writeValueAsString(treeMap));
                return null;
            }
            AddressComponent addressComponent = geoAddress.getResult().getAddressComponent();
            //鱼峰区 - 雒容镇
            if ("雒容镇".equals(addressComponent.getTown())) {
                addressComponent.setDistrict("鱼峰区");
            }
            //柳江区 - 穿山镇、柳江县
            if ("穿山镇".equals(addressComponent.getTown()) || "柳江县".equals(addressComponent.getDistrict())) {
                addressComponent.setDistrict("柳江区");
            }
            //融水县-伏虎华侨农场
            if ("融水苗族自治县".equals(addressComponent.getDistrict()) && "和睦镇".equals(addressComponent.getTown())
                    && StrUtil.isNotEmpty(geoAddress.getResult().getSematicDescription()) && geoAddress.getResult().getSematicDescription()
                    .contains("伏虎华侨农场")) {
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
                workInfo.setLoc5(" ");
            }
            workInfo.setLatitude(Double.parseDouble(lat));
            workInfo.setLongitude(Double.parseDouble(lon));
            // The optional field 4190 fills arg1 when present, in the same way avgDepth does in
            // the stored-record path.
            if (treeMap.containsKey("4190")) {
                workInfo.setArg1(Double.parseDouble(treeMap.get("4190")));
            }
            return workInfo;
        } else {
            //发送邮件
            this.mailSdk.sendMail(sendMails,
                    "广西作业数据类型不匹配",
                    StrUtil.format("设备号:{},作业结束时间:{},作业类型:{}, 机具类型:{}", treeMap.get("did"), treeMap.get("4037"),
                            treeMap.get("4025"), treeMap.get("4026")),
                    false,
                    new File[0]);
            return null;
        }
    }


    /**
     * 发送数据
     * @param url
     * @param json
     * @return
     */
    public Result send(String url, String json) {
        // Posts the JSON with a 60-second timeout and parses the reply as Result. Any exception,
        // whether a connection failure, a timeout or an unparsable body, becomes a Result with
        // code 1002 and the exception message as data. This method therefore never returns null
        // itself, and callers treat every code other than "1" as a failure.
        Result result;
        try {
            HttpResponse response = HttpRequest.post(url)
                    .body(json)
                    .timeout(60000)
                    .execute();
            String body = response.body();
            result = this.objectMapper.readValue(body, Result.class);
            response.close();
        } catch (Exception e) {
            result = new Result();
            result.setCode("1002");
            result.setMsg("发送失败");
            result.setData(e.getMessage());
        }
        return result;
    }
}
