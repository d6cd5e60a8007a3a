/*
 * Pins ViewResponse's type argument to Release so Gson has a concrete class whose rows it can map.
 */
package com.zalletro.sensitivusgauge.data;

public class ReleaseResponse extends ViewResponse<Release> {
}
