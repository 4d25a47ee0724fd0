/*
 * Holds producer settings bound by Spring Boot from properties under the
 * quatatec.sleuth.mq.producer prefix.
 */
package cn.quatatec.rocketmq.zipkin.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Lombok generates the setters that Spring's property binding calls.
 */
@Data
@ConfigurationProperties("quatatec.sleuth.mq.producer")
public class TraceMqProducerProperties {
    private boolean enabled = true;
    private String skipPattern = "";

}
