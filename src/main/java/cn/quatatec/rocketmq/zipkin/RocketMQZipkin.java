/*
 * Interface holding the string constant B3, implicitly public, static and final.
 */
package cn.quatatec.rocketmq.zipkin;

public interface RocketMQZipkin {
    String B3 = "B3";
}
