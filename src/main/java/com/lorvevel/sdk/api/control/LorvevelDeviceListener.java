package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * Receives a control's results: onRead for what a read returns, onChanged for what a write or the
 * device changed.
 */
public interface LorvevelDeviceListener {

    void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg);

    void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg);
}
