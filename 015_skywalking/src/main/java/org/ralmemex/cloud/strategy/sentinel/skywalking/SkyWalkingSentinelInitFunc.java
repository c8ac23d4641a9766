/*
 * Hooks a SkyWalking Sentinel entry callback into Sentinel's statistic slot when Sentinel runs its
 * init functions.
 */
package org.ralmemex.cloud.strategy.sentinel.skywalking;

import com.alibaba.csp.sentinel.init.InitFunc;
import com.alibaba.csp.sentinel.slots.statistic.StatisticSlotCallbackRegistry;

public class SkyWalkingSentinelInitFunc implements InitFunc {

    @Override
    public void init() throws Exception {
        // The callback is registered under its own class name.
        StatisticSlotCallbackRegistry.addEntryCallback(SkyWalkingSentinelProcessorSlotEntryCallback.class.getName(), new SkyWalkingSentinelProcessorSlotEntryCallback());
    }

}
