/*
 * Stand-in for the maker's service framework base class, which can't be had here. The two
 * abstract services of 001_dynamicresourceapi extend it; it holds nothing of its own.
 */
package com.tuya.smart.api.service;

public abstract class MicroService {
}
