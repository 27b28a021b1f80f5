/*
 * Refreshes shared lookup state in Constants from Redis and a vehicle service: the devices to
 * forward, the job-type table and a device-to-vehicle-number map. init runs once when the bean is
 * built and then every hour at ten past, e.g. 00:10:00 and 01:10:00. Entries are only added or
 * overwritten, never removed, so a device taken out of the Redis set stays in
 * Constants.transferDids until restart.
 */
package uml.tech.bigdata.kafka2guangxi.runner;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.kafka2guangxi.entity.MachineInfo;
import uml.tech.bigdata.kafka2guangxi.util.Constants;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Order(2)
@Component
public class ScheduleTask {
    final StringRedisTemplateExt stringRedisTemplateExt;
    HashOperations<String,String,String> hashOperations;

    final ObjectMapper objectMapper;

    @Value("${nj.vehicle.url}")
    String njVehicleUrl;

    Log log = LogFactory.get();

    public ScheduleTask(StringRedisTemplateExt stringRedisTemplateExt) {
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        hashOperations = stringRedisTemplateExt.opsForHash();

        objectMapper = new ObjectMapper();
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @PostConstruct
    @Scheduled(cron = "0 10 0/1 * * *")
    public void init() {
        log.info("同步转发列表与作业类型-start");

        Set<String> members = stringRedisTemplateExt.opsForSet().members("nrmv:guangxi:transfer");
        Constants.transferDids.addAll(members);

        Map<String, String> entries = hashOperations.entries("nrmv:guangxi:jobType");
        Constants.workTypeMap.putAll(entries);

        // Makes one blocking POST per device. A failed request or a reply that fails to parse is
        // logged and skips only that device.
        members.forEach(did->{
            Map<String, Object> params = new HashMap<>();
            // Each request carries a single device id as the TerminalNos form field.
            params.put("TerminalNos", did);
            String post = null;
            try {
                post = HttpUtil.post(njVehicleUrl, params);

                System.out.println(post);

                List<MachineInfo> machineInfos = objectMapper.readValue(post, new TypeReference<List<MachineInfo>>() {
                });

                // Only the first returned machine is used. An empty list leaves any earlier
                // mapping for the device in place.
                if(machineInfos.size() > 0) {
                    String vehicleNo = machineInfos.get(0).getVehicleNo();
                    if (ObjectUtil.isNotNull(vehicleNo)) {
                        // Keeps the part before the first hyphen, e.g. AB-12 becomes AB; a value
                        // with no hyphen is kept whole.
                        Constants.didVehicleNoMap.put(did, vehicleNo.split("-")[0]);
                    }
                }
            }catch (Exception e){
                // post is still null when the request itself failed, so only parse failures log a
                // reply body.
                log.info("车辆信息异常:{}", post);
            }
        });

        log.info("同步转发列表与作业类型-end");
    }
}
