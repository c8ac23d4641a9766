/*
 * Wraps a string-to-string alarm map and hands back the same map reference it was given.
 */
package org.ralmemex.cloud.strategy.event;

import java.util.Map;

public class StrategyAlarmEvent {

  private Map<String, String> alarmMap;

  public StrategyAlarmEvent(Map<String, String> alarmMap) {
    this.alarmMap = alarmMap;
  }

  public Map<String, String> getAlarmMap() {
    return alarmMap;
  }
}
