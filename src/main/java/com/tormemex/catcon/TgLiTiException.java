/*
 * Checked exception carrying only a message; the Exception constructor keeps the cause's
 * toString() text, and getInfo returns the message.
 */
package com.tormemex.catcon;

public class TgLiTiException extends Exception {

    public TgLiTiException() {
        super();
    }

    public TgLiTiException( String s ) {
        super( s );
    }

    public TgLiTiException( Exception e ) {
        super( e.toString() );
    }

    public String getInfo() {
        return getMessage();
    }

}
