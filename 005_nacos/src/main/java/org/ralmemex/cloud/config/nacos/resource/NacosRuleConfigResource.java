/*
 * Keeps a rule value in sync with one Nacos config entry, identified by data id and group. The
 * constructor reads the current content once and passes it to the inherited updateValue. It then
 * registers a listener whose change callbacks also go to updateValue, running on a private
 * single-thread executor. close removes that listener and stops the executor.
 */
package org.ralmemex.cloud.config.nacos.resource;

import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.config.rule.processor.RuleConverter;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;
import org.ralmemex.exception.CattleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosRuleConfigResource<T> extends BaseRuleConfigResource<T> {

    private final static Logger logger = LoggerFactory.getLogger(NacosRuleConfigResource.class);

    private final Listener configListener;
    private final String groupId;
    private final String dataId;
    private final ConfigService configService;
    private final ExecutorService executor;

    public NacosRuleConfigResource(NacosConfigManager nacosConfigManager, ThreadFactory threadFactory,
                                   String groupId, String dataId, long readTimeout,
                                   RulePropertyDelegate<T, ?> rulePropertyDelegate, RuleConverter<T> ruleConverter) {
        super(rulePropertyDelegate, ruleConverter);
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(dataId)) {
            throw new CattleException(String.format("错误参数:groupId=[%s],dataId=[%s]", groupId, dataId));
        }
        // Uses one worker, a one-slot queue and discard-oldest. If update A is running, B is
        // waiting and C arrives, B is dropped and C waits, so bursts collapse to the newest
        // content.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(1), threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

        this.groupId = groupId;
        this.dataId = dataId;
        configService = nacosConfigManager.getConfigService();
        configListener = new Listener() {
            @Override
            public Executor getExecutor() {
                return executor;
            }

            @Override
            public void receiveConfigInfo(String configInfo) {
                updateValue(configInfo);
            }
        };

        // Blank or missing content is skipped, so the value stays as the base class left it. Read
        // failures are only logged, so construction still goes on to register the listener.
        try {
            String content = configService.getConfig(dataId, groupId, readTimeout);
            if (StringUtils.isNotBlank(content)) {
                updateValue(content);
            }
        } catch (NacosException e) {
            logger.error(String.format("获得Nacos规则配置资源(Data ID:%s,Group:%s)时,发生异常:%s", dataId, groupId, e.getMessage()), e);
        }
        // A failed registration is logged rather than thrown, so the resource keeps whatever the
        // initial read produced and gets no later updates.
        try {
            logger.debug("建立Nacos规则配置资源(dataId:{},groupId:{})", dataId, groupId);
            configService.addListener(dataId, groupId, configListener);
        } catch (NacosException e) {
            logger.error(String.format("建立Nacos规则配置资源(Data ID:%s,Group:%s)时,发生异常:%s", dataId, groupId, e.getMessage()), e);
        }
    }

    @Override
    public void close() {
        // The listener is removed before the executor stops. shutdownNow then interrupts a running
        // update and drops a queued one.
        if (configService != null) {
            configService.removeListener(dataId, groupId, configListener);
        }
        executor.shutdownNow();
        logger.debug("关闭Nacos规则配置资源(Data ID:{},Group:{})", dataId, groupId);
    }

}
