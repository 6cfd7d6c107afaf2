package com.welletro.filebrowserfull.fileoperations;

/**
 * Immutable pair; the breadcrumb bar keeps (path, label) in it.
 */
public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
