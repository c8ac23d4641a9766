package org.ralmemex.cloud.strategy.sentinel.skywalking;

import com.alibaba.csp.sentinel.context.Context;
import com.alibaba.csp.sentinel.node.DefaultNode;
import com.alibaba.csp.sentinel.slotchain.ProcessorSlotEntryCallback;
import com.alibaba.csp.sentinel.slotchain.ResourceWrapper;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import org.apache.skywalking.apm.toolkit.trace.ActiveSpan;

/**
 * Marks an entry that Sentinel blocked on the active SkyWalking span: the resource and the rule's
 * kind as tags, and the block as the span's error. A passed entry leaves the span alone.
 */
public class SkyWalkingSentinelProcessorSlotEntryCallback implements ProcessorSlotEntryCallback<DefaultNode> {

    /**
     * A passed entry must leave the span untouched; the test checks for no ActiveSpan interaction
     * at all.
     */
    @Override
    public void onPass(Context context, ResourceWrapper resourceWrapper, DefaultNode node, int count, Object... args) {
    }

    @Override
    public void onBlocked(BlockException e, Context context, ResourceWrapper resourceWrapper, DefaultNode node, int count, Object... args) {
        ActiveSpan.tag("sentinel.resource", resourceWrapper.getName());
        // The simple class name of the BlockException subclass names the kind of rule, e.g.
        // FlowException for a flow rule.
        ActiveSpan.tag("sentinel.blocked", e.getClass().getSimpleName());
        // Marks the active span as failed.
        ActiveSpan.error(e);
    }
}
