package com.tormemex.catcon;

/**
 * This class is for the exceptions in predicates evaluation routines
 */
public class TgPredicateException extends Exception {
	public TgPredicateException() {
	}

	public TgPredicateException(final String pred) {
		super(pred);
	}

	/**
	 * Keeps only the wrapped exception's text; the cause is not chained.
	 */
	public TgPredicateException(final Exception e) {
		super(e.toString());
	}

	/**
	 * Returns null after the no-argument constructor.
	 */
	public String getInfo() {
		return this.getMessage();
	}

};
