/*
 * Empty marker interface with no methods; BleServiceHolder implements it.
 */
package com.zalletro.sensitivusgauge.btsmart;

interface BleComponent {}
