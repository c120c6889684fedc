/*
 * Callback through which background work reports an integer result code.
 */
package com.velraria.bepatient.bepatientdevice.ui;

public interface AsyncTaskListener {

    void updateResult(int message);
}
