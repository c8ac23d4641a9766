/*
 * Runs Sentinel's init functions and checks that the SkyWalking entry callback is among the
 * registered entry callbacks. A flow rule with a count of zero then blocks every entry of
 * "guarded", while "open" has no rule and passes. ActiveSpan's static methods are mocked inside
 * try-with-resources, so calls are recorded instead of reaching a tracer, and the mock is lifted
 * when the block ends. A passed entry must leave the span untouched; a blocked one must be tagged
 * with its resource and recorded as an error.
 */
package org.ralmemex.cloud.strategy.sentinel.skywalking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;

import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.init.InitExecutor;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.csp.sentinel.slots.statistic.StatisticSlotCallbackRegistry;

import java.util.List;

import org.apache.skywalking.apm.toolkit.trace.ActiveSpan;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

class SkyWalkingSentinelInitFuncTest {

    @Test
    void blockedEntryIsMarkedOnTheActiveSpan() throws Exception {
        InitExecutor.doInit();
        assertThat(StatisticSlotCallbackRegistry.getEntryCallbacks())
                .hasAtLeastOneElementOfType(SkyWalkingSentinelProcessorSlotEntryCallback.class);

        FlowRule rule = new FlowRule("guarded");
        rule.setCount(0);
        FlowRuleManager.loadRules(List.of(rule));
        try (MockedStatic<ActiveSpan> span = Mockito.mockStatic(ActiveSpan.class)) {
            SphU.entry("open").exit();
            span.verifyNoInteractions();

            assertThatThrownBy(() -> SphU.entry("guarded")).isInstanceOf(BlockException.class);
            span.verify(() -> ActiveSpan.tag("sentinel.resource", "guarded"));
            span.verify(() -> ActiveSpan.error(any(BlockException.class)));
        }
    }
}
