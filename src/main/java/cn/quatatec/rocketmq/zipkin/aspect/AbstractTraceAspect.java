/*
 * Base class giving subclasses a Brave tracer and error parser, both fixed at construction.
 */
package cn.quatatec.rocketmq.zipkin.aspect;

import brave.ErrorParser;
import brave.Tracer;

import cn.quatatec.rocketmq.zipkin.RocketMQSpanExtractor;
import cn.quatatec.rocketmq.zipkin.RocketMQSpanInjector;

public abstract class AbstractTraceAspect {

    /**
     * Each instance gets its own injector and extractor; these fields are not final, so subclasses
     * may reassign them.
     */
    protected RocketMQSpanInjector injector = new RocketMQSpanInjector();
    protected RocketMQSpanExtractor extractor = new RocketMQSpanExtractor();
    protected final Tracer tracer;
    protected final ErrorParser errorParser;

    public AbstractTraceAspect(Tracer tracer, ErrorParser errorParser) {
        this.tracer = tracer;
        this.errorParser = errorParser;
    }

}
