/*
 * Four constants, ADD, UPDATE, EXIST and FAIL, with no fields or behaviour.
 */
package com.tuya.android.mist.api;

public enum TemplateStatus {
    ADD, UPDATE, EXIST, FAIL
}
