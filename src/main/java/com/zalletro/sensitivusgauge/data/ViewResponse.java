package com.zalletro.sensitivusgauge.data;

/*
total_rows   The total number of rows in the view.
offset       The starting offset used to fetch the current results.
rows         Each row contains the row id, the value and the key being requested.
*/
public class ViewResponse<T> {
	public int total_rows;
	public int offset;
    /**
     * Only rows depends on T; subclasses such as ReleaseResponse fix it.
     */
    public ViewRow<T>[] rows;
}
