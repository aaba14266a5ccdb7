/*
 * Pairs a text label with an integer count, starting as empty text and zero.
 */
package com.dalraro.infofleet.model;

public class Counter {
	public String label = "";
	public Integer count = 0;
}
