/*
 * Runnable demo application whose concurrent listener logs each message body and whose reporter
 * logs spans instead of shipping them. For each command-line argument, main starts a "send" span,
 * writes its context into the message's B3 user property, and hands the message straight to the
 * listener bean, so the consumer side can continue that trace. The send span is finished only
 * after the listener returns.
 */
package cn.quatatec.rocketmq.zipkin.example;

import brave.Span;
import brave.Tracer;
import brave.propagation.B3SingleFormat;

import cn.quatatec.rocketmq.zipkin.RocketMQZipkin;

import java.util.Collections;
import java.util.List;

import org.apache.rocketmq.client.consumer.listener.*;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import zipkin2.reporter.Reporter;

@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Bean
    public MessageListenerConcurrently listener() {
        return new MessageListenerConcurrently() {
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                msgs.forEach(msg -> log.info("consumed: {}", new String(msg.getBody())));
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        };
    }

    @Bean
    public Reporter<zipkin2.Span> reporter() {
        // Logs each finished span; tests may supply their own reporter bean to capture spans
        // instead.
        return span -> log.info("reported: {}", span);
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        for (String arg : args) {
            // With no current span, nextSpan begins a new trace, so each argument gets its own
            // trace.
            Span send = context.getBean(Tracer.class).nextSpan().name("send").start();
            MessageExt message = new MessageExt();
            message.setTopic("example");
            message.setTags("demo");
            message.setBody(arg.getBytes());
            // Single-header B3 form of the send span's context, read back on the consumer side to
            // continue the trace.
            message.putUserProperty(RocketMQZipkin.B3, B3SingleFormat.writeB3SingleFormat(send.context()));
            // The listener is fetched from the context rather than constructed, so the
            // auto-configured aspect can wrap the call.
            context.getBean(MessageListenerConcurrently.class).consumeMessage(Collections.singletonList(message),
                    new ConsumeConcurrentlyContext(new MessageQueue("example", "broker", 0)));
            // Finishing after consumption makes the send span's duration cover the listener call.
            send.finish();
        }
        context.close();
    }

}
