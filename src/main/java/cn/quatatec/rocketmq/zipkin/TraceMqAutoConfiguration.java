/*
 * Registers Spring configuration-properties beans for the MQ consumer and producer settings and,
 * unless switched off, a consumer aspect built from the application's Brave tracer and error
 * parser.
 */
package cn.quatatec.rocketmq.zipkin;

import brave.ErrorParser;
import brave.Tracer;

import cn.quatatec.rocketmq.zipkin.aspect.TraceMqConsumerAspect;
import cn.quatatec.rocketmq.zipkin.properties.TraceMqConsumerProperties;
import cn.quatatec.rocketmq.zipkin.properties.TraceMqProducerProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({TraceMqConsumerProperties.class, TraceMqProducerProperties.class})
public class TraceMqAutoConfiguration {

    @Bean
    @ConditionalOnProperty(name = "quatatec.sleuth.mq.consumer.enabled", matchIfMissing = true)
    public TraceMqConsumerAspect traceMqConsumerAspect(Tracer tracer, ErrorParser errorParser) {
        return new TraceMqConsumerAspect(tracer, errorParser);
    }

}
