/*
 * Callback that receives the Subscription whose assign button was tapped.
 */
package com.zalletro.sensitivusgauge.UI.adapters;

import com.zalletro.sensitivusgauge.license.model.Subscription;

public interface AssignListener {
    void onAssign(Subscription subscription);
}
