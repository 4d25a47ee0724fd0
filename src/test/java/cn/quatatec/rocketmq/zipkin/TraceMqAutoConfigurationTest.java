/*
 * Spring Boot tests for the consumer tracing auto-configuration. Two listeners are called directly
 * on their beans: the example application's succeeding concurrent listener and an orderly listener
 * here that always throws. Finished spans are captured through a reporter bean into a shared
 * static list. A separate context run checks that disabling the consumer property removes the
 * aspect.
 */
package cn.quatatec.rocketmq.zipkin;

import brave.Tracing;

import cn.quatatec.rocketmq.zipkin.aspect.TraceMqConsumerAspect;
import cn.quatatec.rocketmq.zipkin.example.ExampleApplication;
import cn.quatatec.rocketmq.zipkin.properties.TraceMqConsumerProperties;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.consumer.listener.*;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import zipkin2.Span;
import zipkin2.reporter.Reporter;

import static org.assertj.core.api.Assertions.*;

@SpringBootTest(classes = {ExampleApplication.class, TraceMqAutoConfigurationTest.Listeners.class})
class TraceMqAutoConfigurationTest {

    // Static so the reporter bean and the test methods see the same list; the copy-on-write list
    // tolerates adds from any thread.
    static final List<Span> spans = new CopyOnWriteArrayList<>();
    // One shared instance, so isSameAs can prove the listener's exception reaches the caller
    // unchanged rather than being wrapped.
    static final RuntimeException failure = new IllegalStateException();

    static class Listeners {
        @Bean
        Reporter<Span> keepingReporter() {
            // Collects every finished span so tests can assert on names, kinds, ids and tags.
            return spans::add;
        }

        @Bean
        MessageListenerOrderly failingOrderly() {
            return new MessageListenerOrderly() {
                public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                    throw failure;
                }
            };
        }
    }

    @Autowired
    MessageListenerConcurrently listener;
    @Autowired
    MessageListenerOrderly failingOrderly;

    @BeforeEach
    void clearSpans() {
        // The static list outlives each test, so it is emptied to keep one test's spans out of the
        // next one's counts.
        spans.clear();
    }

    static List<MessageExt> message(String b3) {
        MessageExt message = new MessageExt();
        message.setTopic("topic");
        message.setTags("tag");
        message.setBody(new byte[0]);
        // A null argument leaves the B3 user property off entirely, giving the no-header case.
        if (b3 != null) {
            message.putUserProperty(RocketMQZipkin.B3, b3);
        }
        return Collections.singletonList(message);
    }

    @Test
    void continuesTheTraceOfTheB3Header() {
        assertThat(listener.consumeMessage(message("463ac35c9f6413ad48485a3953bb6124-a2fb4a1d1a96d312-1"), null))
                .isEqualTo(ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        // After the call returns, no span may remain current on this thread.
        assertThat(Tracing.currentTracer().currentSpan()).isNull();
        // The consumer span is expected to keep the header's trace id and to have the header's
        // span id as its parent.
        assertThat(spans).extracting(Span::name, Span::kind, Span::traceId, Span::parentId).containsExactly(tuple(
                "rocketmq-consumer[topic][tag][0]", Span.Kind.CONSUMER, "463ac35c9f6413ad48485a3953bb6124", "a2fb4a1d1a96d312"));
        assertThat(spans.get(0).duration()).isNotNull();
        assertThat(spans.get(0).tags()).containsEntry("topic", "topic").containsEntry("tags", "tag").containsEntry("reconsumeCount", "0");
    }

    @Test
    void startsNewTracesWithoutAValidB3HeaderAndTagsTheListenersError() {
        assertThatThrownBy(() -> failingOrderly.consumeMessage(message(null), null)).isSameAs(failure);
        // A value that is not B3 must behave like a missing header: a new root trace, not a
        // failure.
        assertThatThrownBy(() -> failingOrderly.consumeMessage(message("not-b3"), null)).isSameAs(failure);
        // Each of the two calls yields one root span tagged with the listener's error.
        assertThat(spans).hasSize(2).allMatch(span -> span.parentId() == null && span.tags().containsKey("error"));
    }

    @Test
    void registersNoAspectWhenTheConsumerIsDisabled() {
        // Only the auto-configuration is loaded; with the aspect disabled its factory method never
        // runs, so no Tracer or ErrorParser bean is needed.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(TraceMqAutoConfiguration.class))
                .withPropertyValues("quatatec.sleuth.mq.consumer.enabled=false").run(context -> {
                    assertThat(context).doesNotHaveBean(TraceMqConsumerAspect.class);
                    // The properties bean is still registered and is expected to reflect the same
                    // false setting.
                    assertThat(context.getBean(TraceMqConsumerProperties.class).isEnabled()).isFalse();
                });
    }

}
