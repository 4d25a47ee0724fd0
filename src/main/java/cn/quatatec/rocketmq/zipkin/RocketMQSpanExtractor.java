/*
 * Declares an empty class; instances hold no state and offer no methods.
 */
package cn.quatatec.rocketmq.zipkin;

public class RocketMQSpanExtractor {
}
