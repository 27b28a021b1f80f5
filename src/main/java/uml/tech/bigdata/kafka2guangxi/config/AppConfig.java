/*
 * Builds the shared beans: the protocol parser, an HBase tool over a configured data directory, an
 * extended Redis string template and a Kafka listener container factory. The factory starts from
 * Spring Boot's consumer properties, so the configured consumer settings carry over, and it
 * changes only offset committing and the acknowledgment mode.
 */
package uml.tech.bigdata.kafka2guangxi.config;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;

import sunyu.toolkit.hbase.util.HbaseTool;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Configuration
public class AppConfig {

    @Bean
    public ProtocolSdk protocolSdk() {
        return new ProtocolSdk();
    }

    @Bean
    public HbaseTool hbaseTool(@Value("${hbase.data.dir}") String dataDir) {
        return new HbaseTool(dataDir);
    }

    @Bean
    public StringRedisTemplateExt stringRedisTemplateExt(RedisConnectionFactory redisConnectionFactory) {
        return new StringRedisTemplateExt(redisConnectionFactory);
    }

    /**
     * The listener acknowledges each record itself, so offsets are never committed automatically.
     */
    @Bean
    public ConcurrentKafkaListenerContainerFactory<String, String> manualListenerContainerFactory(KafkaProperties kafkaProperties) {
        Map<String, Object> props = kafkaProperties.buildConsumerProperties();
        // This is set after the map is built, so it overrides any configured auto-commit and
        // offsets move only when a record is acknowledged.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        ConcurrentKafkaListenerContainerFactory<String, String> factory = new ConcurrentKafkaListenerContainerFactory<>();
        factory.setConsumerFactory(new DefaultKafkaConsumerFactory<>(props));
        // MANUAL_IMMEDIATE commits each acknowledged offset at once instead of queueing it for the
        // end of the poll.
        factory.getContainerProperties().setAckMode(ContainerProperties.AckMode.MANUAL_IMMEDIATE);
        return factory;
    }
}
