/*
 * Declares an empty, package-private interface that has no methods.
 */
package com.zalletro.sensitivusgauge.UI;

interface Callback { }
