/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.tormemex.catcon;

public class TgCatConServerErrorException extends java.lang.RuntimeException
{

	public TgCatConServerErrorException() {
	}

	public TgCatConServerErrorException(String msg)
	{
		super(msg);
	}
}
