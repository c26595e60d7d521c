/*
 * Checked exception whose wrapping constructor keeps only the other exception's toString text, not
 * the exception itself.
 */
package com.tormemex.catcon;

/**
 * 
 * CatCon Exception class.
 *
 */


public class TgConceptException extends Exception 
{

	public TgConceptException() {
	}

	public TgConceptException(String msg)
	{
		super(msg);
	}

	public TgConceptException(Exception e)
	{
		super(e.toString());
	}

	public String getInfo()
	{
		return getMessage();
	}
}
