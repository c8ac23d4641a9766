/*
 * Holds the strategy module's switches and settings. Spring Boot binds them from properties under
 * cattle.cloud.strategy using relaxed names, e.g. zoneAffinityEnabled from
 * cattle.cloud.strategy.zone-affinity-enabled. StrategyAutoConfiguration enables this binding and
 * passes the one bound instance to most filters, the client interceptors, the logger and the
 * alarm. Properties that are not set keep the field initial values.
 */
package org.ralmemex.cloud.strategy.configure;

import java.util.Collections;
import java.util.Set;

import org.ralmemex.cloud.strategy.constants.WeightRandomType;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 策略配置属性
 */
@ConfigurationProperties("cattle.cloud.strategy")
public class StrategyProperties {

    // 是否启用策略请求拦截调试，默认为false
    private boolean interceptDebugEnabled = false;

    // 是否启用feign的核心头的传递，默认为true
    private boolean feignCoreHeaderTransmissionEnabled = true;

    // 是否启用rest-template的核心头的传递，默认为true
    private boolean restTemplateCoreHeaderTransmissionEnabled = true;

    // 是否启用web-client的核心头的传递，默认为true
    private boolean webClientCoreHeaderTransmissionEnabled = true;

    // 是否启用分区亲和，默认为false
    private boolean zoneAffinityEnabled = false;

    // 是否启用分区故障转移，默认为false
    private boolean zoneFailoverEnabled = false;

    // 设置自定义头，默认为空
    private Set<String> customHeaders = Collections.emptySet();

    // 设置权重随机类型，默认为MapWeightRandom
    private WeightRandomType weightRandomType = WeightRandomType.MapWeightRandom;

    // 是否启用地址故障转移，默认为false
    private boolean addressFailoverEnabled = false;

    // 是否启用区域故障转移，默认为false
    private boolean regionFailoverEnabled = false;

    // 是否启用区域迁移，默认为false
    private boolean regionTransferEnabled = false;

    // 是否启用版本偏好，默认为false
    private boolean versionPreferEnabled = false;

    // 是否启用版本故障转移，默认为false
    private boolean versionFailoverEnabled = false;

    // 是否启用版本稳定故障转移，默认为false
    private boolean versionFailoverStableEnabled = false;

    // 是否启用消费者隔离，默认为false
    private boolean consumerIsolationEnabled = false;

    // 是否启用追踪器，默认为false
    private boolean tracerEnabled = false;

    // 设置追踪跨度值，默认为CATTLE
    private String tracerSpanValue = "CATTLE";

    // 设置追踪跨度平台值，默认为Cattle Cloud
    private String tracerSpanPlatformValue = "Cattle Cloud";

    // 是否启用分离跨度，默认为true
    private boolean tracerSeparateSpanEnabled = true;

    // 是否启用追踪规则输出，默认为true
    private boolean tracerRuleOutputEnabled = true;

    // 是否启用日志，默认为false
    private boolean loggerEnabled = false;

    // 是否在日志中显示MDC关键字，默认为true
    private boolean loggerMdcKeyShown = true;

    // 是否启用日志调试，默认为false
    private boolean loggerDebugEnabled = false;

    // 是否启用警报，默认为false
    private boolean alarmEnabled = false;

    // 是否启用追踪异常详细信息输出，默认为false
    private boolean tracerExceptionDetailOutputEnabled = false;

    // Getter和Setter方法
    public boolean isInterceptDebugEnabled() {
        // Bound from cattle.cloud.strategy.intercept-debug-enabled.
        return interceptDebugEnabled;
    }

    public void setInterceptDebugEnabled(boolean interceptDebugEnabled) {
        this.interceptDebugEnabled = interceptDebugEnabled;
    }

    /**
     * Bound from feign-core-header-transmission-enabled. FeignStrategyInterceptor is built with
     * this object, and the Feign, RestTemplate and WebClient switches are independent of one
     * another.
     */
    public boolean isFeignCoreHeaderTransmissionEnabled() {
        return feignCoreHeaderTransmissionEnabled;
    }

    public void setFeignCoreHeaderTransmissionEnabled(boolean feignCoreHeaderTransmissionEnabled) {
        this.feignCoreHeaderTransmissionEnabled = feignCoreHeaderTransmissionEnabled;
    }

    /**
     * Bound from rest-template-core-header-transmission-enabled; RestTemplateStrategyInterceptor
     * is built with this object.
     */
    public boolean isRestTemplateCoreHeaderTransmissionEnabled() {
        return restTemplateCoreHeaderTransmissionEnabled;
    }

    public void setRestTemplateCoreHeaderTransmissionEnabled(boolean restTemplateCoreHeaderTransmissionEnabled) {
        this.restTemplateCoreHeaderTransmissionEnabled = restTemplateCoreHeaderTransmissionEnabled;
    }

    /**
     * Bound from web-client-core-header-transmission-enabled; WebClientStrategyInterceptor is
     * built with this object.
     */
    public boolean isWebClientCoreHeaderTransmissionEnabled() {
        return webClientCoreHeaderTransmissionEnabled;
    }

    public void setWebClientCoreHeaderTransmissionEnabled(boolean webClientCoreHeaderTransmissionEnabled) {
        this.webClientCoreHeaderTransmissionEnabled = webClientCoreHeaderTransmissionEnabled;
    }

    /**
     * ZoneStrategyFilter is built with this object; zone affinity and zone failover are separate
     * switches.
     */
    public boolean isZoneAffinityEnabled() {
        return zoneAffinityEnabled;
    }

    public void setZoneAffinityEnabled(boolean zoneAffinityEnabled) {
        this.zoneAffinityEnabled = zoneAffinityEnabled;
    }

    public boolean isZoneFailoverEnabled() {
        return zoneFailoverEnabled;
    }

    public void setZoneFailoverEnabled(boolean zoneFailoverEnabled) {
        this.zoneFailoverEnabled = zoneFailoverEnabled;
    }

    /**
     * Returns the stored set itself, so with the initial immutable empty set, adding to the result
     * throws UnsupportedOperationException. A configured value such as a,b binds as a set of two
     * names, and a,a collapses to one.
     */
    public Set<String> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * Keeps the given reference without copying, so later changes to that set show through the
     * getter; passing null stores null.
     */
    public void setCustomHeaders(Set<String> customHeaders) {
        this.customHeaders = customHeaders;
    }

    /**
     * Read once by StrategyAutoConfiguration when it creates the routeWeightRandomProcess bean.
     * Only MapWeightRandom and ArrayWeightRandom produce a processor, and a later setter call does
     * not replace the one already built.
     */
    public WeightRandomType getWeightRandomType() {
        return weightRandomType;
    }

    public void setWeightRandomType(WeightRandomType weightRandomType) {
        this.weightRandomType = weightRandomType;
    }

    /**
     * Bound from address-failover-enabled; AddressStrategyFilter is built with this object.
     */
    public boolean isAddressFailoverEnabled() {
        return addressFailoverEnabled;
    }

    public void setAddressFailoverEnabled(boolean addressFailoverEnabled) {
        this.addressFailoverEnabled = addressFailoverEnabled;
    }

    /**
     * Bound from region-failover-enabled, independent of the region transfer switch.
     */
    public boolean isRegionFailoverEnabled() {
        return regionFailoverEnabled;
    }

    public void setRegionFailoverEnabled(boolean regionFailoverEnabled) {
        this.regionFailoverEnabled = regionFailoverEnabled;
    }

    /**
     * Bound from region-transfer-enabled; setting it leaves regionFailoverEnabled unchanged.
     */
    public boolean isRegionTransferEnabled() {
        return regionTransferEnabled;
    }

    public void setRegionTransferEnabled(boolean regionTransferEnabled) {
        this.regionTransferEnabled = regionTransferEnabled;
    }

    /**
     * Bound from version-prefer-enabled; VersionStrategyFilter is built with this object.
     */
    public boolean isVersionPreferEnabled() {
        return versionPreferEnabled;
    }

    public void setVersionPreferEnabled(boolean versionPreferEnabled) {
        this.versionPreferEnabled = versionPreferEnabled;
    }

    /**
     * Bound from version-failover-enabled; turning it on does not turn on the stable variant
     * below.
     */
    public boolean isVersionFailoverEnabled() {
        return versionFailoverEnabled;
    }

    public void setVersionFailoverEnabled(boolean versionFailoverEnabled) {
        this.versionFailoverEnabled = versionFailoverEnabled;
    }

    /**
     * Bound from version-failover-stable-enabled; it stays false unless set, even when
     * versionFailoverEnabled is true.
     */
    public boolean isVersionFailoverStableEnabled() {
        return versionFailoverStableEnabled;
    }

    public void setVersionFailoverStableEnabled(boolean versionFailoverStableEnabled) {
        this.versionFailoverStableEnabled = versionFailoverStableEnabled;
    }

    public boolean isConsumerIsolationEnabled() {
        return consumerIsolationEnabled;
    }

    public void setConsumerIsolationEnabled(boolean consumerIsolationEnabled) {
        this.consumerIsolationEnabled = consumerIsolationEnabled;
    }

    /**
     * Bound from tracer-enabled; the span, separate-span and rule-output settings below are held
     * regardless of this switch.
     */
    public boolean isTracerEnabled() {
        return tracerEnabled;
    }

    public void setTracerEnabled(boolean tracerEnabled) {
        this.tracerEnabled = tracerEnabled;
    }

    /**
     * Stored as given, so a blank or null configured value replaces the initial one.
     */
    public String getTracerSpanValue() {
        return tracerSpanValue;
    }

    public void setTracerSpanValue(String tracerSpanValue) {
        this.tracerSpanValue = tracerSpanValue;
    }

    /**
     * Stored as given, like tracerSpanValue; a configured value containing spaces binds as-is.
     */
    public String getTracerSpanPlatformValue() {
        return tracerSpanPlatformValue;
    }

    public void setTracerSpanPlatformValue(String tracerSpanPlatformValue) {
        this.tracerSpanPlatformValue = tracerSpanPlatformValue;
    }

    public boolean isTracerSeparateSpanEnabled() {
        return tracerSeparateSpanEnabled;
    }

    public void setTracerSeparateSpanEnabled(boolean tracerSeparateSpanEnabled) {
        this.tracerSeparateSpanEnabled = tracerSeparateSpanEnabled;
    }

    public boolean isTracerRuleOutputEnabled() {
        return tracerRuleOutputEnabled;
    }

    public void setTracerRuleOutputEnabled(boolean tracerRuleOutputEnabled) {
        this.tracerRuleOutputEnabled = tracerRuleOutputEnabled;
    }

    /**
     * Separate from cattle.cloud.strategy.monitor.enabled. StrategyAutoConfiguration reads that
     * property to decide whether the logger, alarm and monitor context beans exist at all, and
     * this class holds no field for it.
     */
    public boolean isLoggerEnabled() {
        return loggerEnabled;
    }

    public void setLoggerEnabled(boolean loggerEnabled) {
        this.loggerEnabled = loggerEnabled;
    }

    public boolean isLoggerMdcKeyShown() {
        return loggerMdcKeyShown;
    }

    public void setLoggerMdcKeyShown(boolean loggerMdcKeyShown) {
        this.loggerMdcKeyShown = loggerMdcKeyShown;
    }

    public boolean isLoggerDebugEnabled() {
        return loggerDebugEnabled;
    }

    public void setLoggerDebugEnabled(boolean loggerDebugEnabled) {
        this.loggerDebugEnabled = loggerDebugEnabled;
    }

    /**
     * Bound from alarm-enabled; unrelated to the monitor property that decides whether the alarm
     * bean is created.
     */
    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public void setAlarmEnabled(boolean alarmEnabled) {
        this.alarmEnabled = alarmEnabled;
    }

    /**
     * Bound from tracer-exception-detail-output-enabled, independent of tracerRuleOutputEnabled.
     */
    public boolean isTracerExceptionDetailOutputEnabled() {
        return tracerExceptionDetailOutputEnabled;
    }

    public void setTracerExceptionDetailOutputEnabled(boolean tracerExceptionDetailOutputEnabled) {
        this.tracerExceptionDetailOutputEnabled = tracerExceptionDetailOutputEnabled;
    }
}
