/*
 * At startup, replays track points parked in the Redis hash nrmv:guangxi:cache, where each field
 * is a device id and each value is a JSON array of TrackInfo. Each entry is parsed and wrapped in
 * a Location for that device. The Location is posted to the track endpoint through send, the
 * result is logged, and then the field is deleted. Requests are blocking and go one entry at a
 * time, so startup waits until every entry is handled.
 */
package uml.tech.bigdata.kafka2guangxi.runner;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.kafka2guangxi.entity.Location;
import uml.tech.bigdata.kafka2guangxi.entity.Result;
import uml.tech.bigdata.kafka2guangxi.entity.TrackInfo;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Component
public class SendCacheMsg implements CommandLineRunner {
    Log log = LogFactory.get();

    final StringRedisTemplateExt stringRedisTemplateExt;
    final HashOperations<String, String, String> hashOperations;

    ObjectMapper objectMapper;

    @Value("${trackinfo.url}")
    String traceUrl;

    public SendCacheMsg(StringRedisTemplateExt stringRedisTemplateExt) {
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        hashOperations = stringRedisTemplateExt.opsForHash();

        objectMapper = new ObjectMapper();
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    public void run(String... strings) throws Exception {
        // When the key is missing, the hash is not read and nothing is sent.
        if(stringRedisTemplateExt.hasKey("nrmv:guangxi:cache")){
            Map<String, String> entries = hashOperations.entries("nrmv:guangxi:cache");

            entries.forEach((k, v)-> {
                try {
                    // A value that is not a TrackInfo array throws here and skips the delete
                    // below. The entry stays in Redis for the next startup.
                    List<TrackInfo> trackInfoList = objectMapper.readValue(v, new TypeReference<List<TrackInfo>>() {});

                    Location location = new Location();
                    location.setDeviceId(k);
                    location.setTrackInfos(trackInfoList);

                    try {
                        // The returned code is only logged. A failed send, code 1002 from send,
                        // still reaches the delete, so those points leave the cache.
                        Result send = send(traceUrl, objectMapper.writeValueAsString(location));

                        log.info("缓存轨迹数据发送状态:{}", objectMapper.writeValueAsString(send));
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }

                    hashOperations.delete("nrmv:guangxi:cache", k);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Posts with a 60-second timeout and maps the reply to Result. Any exception gives code 1002
     * and a message with no error detail in data, so it never returns null.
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
        }

        return result;
    }
}
