/*
 * Traces the listener protocol of DynamicRuleProperty through one sequence of adds, updates and a
 * removal, recording each callback as name, kind and value.
 */
package org.ralmemex.cloud.property;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DynamicRulePropertyTest {

    @Test
    void listenersGetFirstValueAndChangesOnly() {
        DynamicRuleProperty<String> property = new DynamicRuleProperty<>();
        List<String> events = new ArrayList<>();
        PropertyListener<String> early = listener("early", events);
        property.addListener(early);
        // No value is set yet, so adding a listener triggers no configLoad.
        assertThat(events).isEmpty();

        assertThat(property.updateValue("a")).isTrue();
        // A value now exists, so late receives "late load a" at once.
        property.addListener(listener("late", events));
        // The same value again returns false and records no event.
        assertThat(property.updateValue("a")).isFalse();
        assertThat(property.updateValue("b")).isTrue();
        property.removeListener(early);
        // early has been removed, so only late sees c.
        assertThat(property.updateValue("c")).isTrue();

        assertThat(events).containsExactly("early update a", "late load a", "early update b", "late update b", "late update c");
    }

    private static PropertyListener<String> listener(String name, List<String> events) {
        return new PropertyListener<>() {
            @Override
            public void configUpdate(String value) {
                events.add(name + " update " + value);
            }

            @Override
            public void configLoad(String value) {
                events.add(name + " load " + value);
            }
        };
    }
}
