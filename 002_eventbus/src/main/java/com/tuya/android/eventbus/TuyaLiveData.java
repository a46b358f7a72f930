package com.tuya.android.eventbus;

import androidx.lifecycle.MutableLiveData;

/**
 * The value holder of one bus channel: observing and posting are LiveData's own.
 */
public class TuyaLiveData<T> extends MutableLiveData<T> {
}
