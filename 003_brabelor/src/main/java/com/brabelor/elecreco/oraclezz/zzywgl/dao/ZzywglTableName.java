/*
 * Maps each logical table key to its physical table name, which toString returns.
 */
package com.brabelor.elecreco.oraclezz.zzywgl.dao;

/**
 * 相关表名称
 * 
 */
public enum ZzywglTableName {
    corporg("T_V_BI_PORT_REAL"),
    recycle("R_V_BI_PORT_REAL_R");

    private String value;

    ZzywglTableName(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
