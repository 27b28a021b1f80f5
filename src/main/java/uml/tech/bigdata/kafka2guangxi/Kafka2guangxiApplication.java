/*
 * Starts the Spring Boot service with scheduled methods enabled and every MyBatis mapper interface
 * in the mapper package registered as a bean.
 */
package uml.tech.bigdata.kafka2guangxi;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@MapperScan("uml.tech.bigdata.kafka2guangxi.mapper")
public class Kafka2guangxiApplication {

    public static void main(String[] args) {
        SpringApplication.run(Kafka2guangxiApplication.class, args);
    }
}
