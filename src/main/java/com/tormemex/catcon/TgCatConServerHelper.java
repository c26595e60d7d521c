/*
 * Replaces backslash escape sequences in a string with the characters they denote, working on its
 * UTF-8 bytes and decoding the result back into a string. Unrecognised escapes are copied
 * unchanged with their backslash, and any encoding failure returns the input as is.
 */
package com.tormemex.catcon;

class TgCatConServerHelper
{
    public static final String NO_ORIG_TERM = "__TG_ZQX__" ;

    static String unescapeString(String InString)
    {
	if (InString.length() == 0) {
	    return "" ;
	}
	byte[] ByteVec = null ;
	try {
	    ByteVec = InString.getBytes("UTF-8") ;
	} catch (Exception e) {
	    System.err.println("System does not support UTF-8 encoding") ;
	    System.err.println(e.getStackTrace()) ;
	    return InString ;
	}
	// The output never outgrows the input, since each escape writes at most as many bytes as it
	// consumes.
	byte[] NewByteVec = new byte[ByteVec.length] ;

	int NewPos = 0 ;
	// Bytes of multi-byte UTF-8 characters are all above 0x7F, so only ASCII characters can match
	// a backslash or an escape letter.
	for (int Pos=0 ; Pos < ByteVec.length ; Pos++) {
	    // A backslash that ends the input escapes nothing and is kept as is.
	    if (ByteVec[Pos] != '\\' || Pos + 1 == ByteVec.length) {
		NewByteVec[NewPos++] = ByteVec[Pos] ;
	    } else {
		switch (ByteVec[Pos+1]) {
		case '\'':
		case '\"':
		case '\\':
		    NewByteVec[NewPos++] = ByteVec[Pos+1] ;
		    // This step plus the loop increment consumes both bytes of the escape.
		    Pos++ ;
		    break ;
		case 'n':
		    NewByteVec[NewPos++] = (byte)0x0A ;
		    Pos++ ;
		    break ;
		case 'r':
		    NewByteVec[NewPos++] = (byte)0x0D ;
		    Pos++ ;
		    break ;
		case 't':
		    NewByteVec[NewPos++] = (byte)0x09 ;
		    Pos++ ;
		    break ;
		case 'f':
		    NewByteVec[NewPos++] = (byte)0x0C ;
		    Pos++ ;
		    break ;
		case 'x':
		    // \xHH: two hex digits; left as is if they cannot be parsed
		    try {
			StringBuffer Hex = new StringBuffer("00") ;
			// With fewer than two bytes after the x, indexing throws and the catch keeps both
			// bytes; for example "\x4" stays "\x4".
			Hex.setCharAt(0, (char)ByteVec[Pos+2]) ;
			Hex.setCharAt(1, (char)ByteVec[Pos+3]) ;
			Integer Res = Integer.valueOf(Hex.toString(), 16) ;
			NewByteVec[NewPos++] = (byte)(Res.intValue()) ;
			// Plus the loop increment, this skips the backslash, the x and both digits, so "\x0A"
			// becomes one byte of value 10.
			Pos+=3 ;
		    } catch (Exception e) {
			NewByteVec[NewPos++] = ByteVec[Pos] ;
			NewByteVec[NewPos++] = ByteVec[Pos+1] ;
			Pos++ ;
		    }
		    break ;
		default:
		    NewByteVec[NewPos++] = ByteVec[Pos] ;
		    NewByteVec[NewPos++] = ByteVec[Pos+1] ;
		    Pos++ ;

		}
	    }
	}
	String UnescapedString = InString ;
	try {
	    // Only the first NewPos bytes hold output.
	    UnescapedString = new String(NewByteVec, 0, NewPos, "UTF-8") ;
	} catch (Exception e) {
	    System.err.println("Could not transform byte array to unicode string") ;
	    System.err.println(e.getStackTrace()) ;
	}
	return UnescapedString ;
    }

}
