/*
 * Two rule kinds, Builtin and Sentinel; the enum carries no fields or methods.
 */
package org.ralmemex.cloud.constants;

public enum RuleType {
    Builtin, Sentinel
}
