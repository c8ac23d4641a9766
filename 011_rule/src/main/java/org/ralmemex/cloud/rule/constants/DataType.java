/*
 * Formats that rule content can be read from, each mapped to a Jackson mapper.
 */
package org.ralmemex.cloud.rule.constants;

public enum DataType {

    XML,
    JSON;

}
