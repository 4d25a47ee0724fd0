/*
 * Wraps RocketMQ orderly and concurrent listener calls in a Zipkin consumer span. The parent trace
 * comes from a B3 single-format user property on the first message in the batch. The span is named
 * and tagged from that message, marked CONSUMER, and finished after the listener returns or
 * throws.
 */
package cn.quatatec.rocketmq.zipkin.aspect;

import brave.ErrorParser;
import brave.ScopedSpan;
import brave.Span;
import brave.Tracer;
import brave.propagation.B3SingleFormat;
import brave.propagation.TraceContextOrSamplingFlags;

import cn.quatatec.rocketmq.zipkin.RocketMQZipkin;

import java.util.List;
import java.util.Optional;

import org.apache.rocketmq.common.message.MessageExt;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

@Aspect
public class TraceMqConsumerAspect extends AbstractTraceAspect implements RocketMQZipkin {

	private static final Logger log = LoggerFactory.getLogger(TraceMqConsumerAspect.class);

	static final String ORDER_MESSAGE_ASPECT = "execution(* org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly.consumeMessage(..))";

	static final String CONCURRENT_MESSAGE_ASPECT = "execution(* org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently.consumeMessage(..))";

	/**
	 * Matches consumeMessage on either listener type and binds its first argument to the msgs
	 * parameter of around.
	 */
	static final String ASPECT = "(" + ORDER_MESSAGE_ASPECT + " || " + CONCURRENT_MESSAGE_ASPECT + ") && args(msgs,..)";

	public TraceMqConsumerAspect(Tracer tracer, ErrorParser errorParser) {
		super(tracer, errorParser);
	}

	@Around(ASPECT)
	public Object around(ProceedingJoinPoint pjp, List<MessageExt> msgs) throws Throwable {
		// Only the first message is read, so every message in the batch shares its span; an empty
		// list throws before any span starts.
		MessageExt message = msgs.get(0);

		ScopedSpan scopedSpan = null;
		Span span = null;
		try {

			TraceContextOrSamplingFlags extracted = null;
			String b3 = message.getUserProperty(B3);
			if (StringUtils.hasText(b3)) {
				extracted = B3SingleFormat.parseB3SingleFormat(b3);
			}
			// A missing, blank or unparsable header leaves EMPTY, whose context is null, so the
			// span starts a new trace.
			extracted = Optional.ofNullable(extracted).orElseGet(() -> TraceContextOrSamplingFlags.EMPTY);


			String name = String.format("rocketmq-consumer[%s][%s][%s]", message.getTopic(), message.getTags(), message.getReconsumeTimes());
			scopedSpan = tracer.startScopedSpanWithParent(name, extracted.context());

			// ScopedSpan cannot set a kind, so a Span view of the same context is used for tags
			// and kind.
			span = tracer.toSpan(scopedSpan.context());

			span.tag("topic", message.getTopic());
			span.tag("keys", String.valueOf(message.getKeys()));
			span.tag("tags", String.valueOf(message.getTags()));
			span.tag("reconsumeCount", String.valueOf(message.getReconsumeTimes()));
			span.kind(Span.Kind.CONSUMER);


			return pjp.proceed();

		} catch (Throwable e) {
			// Both stay null if setup failed before them, so nothing is tagged or finished.
			Optional.ofNullable(span).ifPresent(s -> s.error(e));
			throw e;
		} finally {
			// Runs on success and failure alike, closing the scope and recording the span.
			Optional.ofNullable(scopedSpan).ifPresent(ScopedSpan::finish);
		}
	}

}
