/*
 * Unchecked exception with an optional message; wrapping another exception keeps only its
 * toString() text.
 */
package com.tormemex.catcon;

public class TgMCatException extends RuntimeException
{
	public TgMCatException()
	{
        super();
    }
    
    public TgMCatException(String msg)
    {
        super(msg);
    }
    
    public TgMCatException(Exception ex)
    {
    	// The message is ex.toString(), class name plus message; getCause() returns null here.
    	super(ex.toString());
    }
}
