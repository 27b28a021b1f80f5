/*
 * Writes a fixed table into the Redis hash nrmv:guangxi:jobType at every startup and then logs the
 * hash size. The table maps jobType_jobEquipment keys, the form mysql2workinfo builds, to
 * work-type codes. ScheduleTask copies this hash into Constants.workTypeMap, but its first load
 * runs in @PostConstruct, before any CommandLineRunner. Entries new to the hash are therefore
 * picked up only at its next hourly run.
 */
package uml.tech.bigdata.kafka2guangxi.runner;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Component
public class JobTypeInit implements CommandLineRunner {
    Log log = LogFactory.get();

    final StringRedisTemplateExt stringRedisTemplateExt;

    public JobTypeInit(StringRedisTemplateExt stringRedisTemplateExt) {
        this.stringRedisTemplateExt = stringRedisTemplateExt;
    }

    @Override
    public void run(String... strings) throws Exception {
        Map<String,String> jobTypeMap = new HashMap<>();

//          犁地
        jobTypeMap.put("2_4", "13");
//        旋耕
        jobTypeMap.put("2_1", "61");

//        整地
        jobTypeMap.put("2_2", "13");

//        耙地
        jobTypeMap.put("2_3", "13");

//        开沟
        jobTypeMap.put("2_5", "81");
//        排水
        jobTypeMap.put("2_6", "81");
//        灌溉
        jobTypeMap.put("2_7", "81");
//        施肥
        jobTypeMap.put("2_8", "81");
//        其它排灌作业
        jobTypeMap.put("2_255", "81");

//        起垄
        jobTypeMap.put("2_9", "22");

//        播种
        jobTypeMap.put("3_6", "100");
        // Sowing has two keys, 3_6 and 3_255, and both map to 100.
        jobTypeMap.put("3_255", "100");

//        镇压
        jobTypeMap.put("2_10", "14");

//        高出出苗成活率
        jobTypeMap.put("4_3", "5");
//        苗期管理
        jobTypeMap.put("4_1", "5");
//        中期管理
        jobTypeMap.put("4_2", "5");
//        施肥
        jobTypeMap.put("4_6", "45");

//        水稻收割
        jobTypeMap.put("1_7", "83");
//        玉米收割
        jobTypeMap.put("1_16", "84");

//        甘蔗收割
        jobTypeMap.put("1_17", "66");
//        牧草收割
        jobTypeMap.put("1_18", "21");

//         无人机植保
        jobTypeMap.put("4_255", "5");


        // putAll adds and overwrites fields but removes none, so keys dropped from this table stay
        // in Redis and count toward the size logged below.
        stringRedisTemplateExt.opsForHash().putAll("nrmv:guangxi:jobType", jobTypeMap);
        Long size = stringRedisTemplateExt.opsForHash().size("nrmv:guangxi:jobType");
        log.info("作业类型长度:{}",size);
    }
}
