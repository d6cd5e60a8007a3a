/*
 * Receives completion as a percentage; ScaledProgress maps sub-step progress into a slice of a
 * parent listener.
 */
package com.zalletro.sensitivusgauge.util;

public interface ProgressListener {
    void onProgress(int percentage);
}
