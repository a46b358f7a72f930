package com.tuya.android.mist.flex;

/**
 * Receives a template's events: apps subclass it, through their Env, with one public method per
 * event handler, each taking the NodeEvent.
 */
public class ItemController {
}
