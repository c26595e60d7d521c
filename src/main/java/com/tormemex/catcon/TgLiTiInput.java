package com.tormemex.catcon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * TgLiTiInput objects have to be specified before calling concept recognition:
 * 
 * Required:
 * - set one matching project
 * - set the text to process
 * - set the format of text
 * Optional:
 * - set the document name
 * - set the number of word concordance arround the matched concept
 * - set the number of character concordance arround the matched concept
  */

public class TgLiTiInput {
    
  /**
  * Initializes a new empty TgLiTiInput object
  */
    public TgLiTiInput() {
        // Default values
        mProjectList = new Vector();
        // With these defaults, an input holds empty text in "text" format and no projects until
        // some are added.
        mText = new String();
        mFormat = "text";
        mDocName = null;
        mMatchType = 0;
        mMatchTypeSet = false;
        mWordConcordance = 0;
        mCharConcordance = 0;
        mLongestMatch = true;
        mRemoveDuplicates = false;
        mWithConcordance = true;
        mCanonicalLabel = false;
        mGetOrigTerms = false;
    }

  /**
  * add a project to the current list of project
  * @param aprojectName the name of the project
  */
    public void addToProjectList( String aprojectName ) {
        // Duplicates are not filtered, and insertion order is kept.
        mProjectList.add( aprojectName );
    }

   /**
  * add the given projects to the current list of projects
  * @param aprojectNames the names of projects
  */
    public void setProjectList( String[] aprojectNames ) {
        // This appends to the existing list rather than replacing it, so call clearProjectList
        // first to start over.
        for( int i=0; i<aprojectNames.length; i++ ){
            addToProjectList( aprojectNames[i] );
        }
    }

    /**
  * @return the current list of projects (null if empty)
  */
    public String[] getProjectList( ) {
        // An empty list gives null, not an empty array.
        int length = mProjectList.size();
        if ( length == 0 ) {
            return null;
        }
        String[] list = new String[length];
        for( int i=0; i<length; i++ ) {
            list[i] = (String) mProjectList.get(i);
        }
        return list;
    }

    /**
  * clear the current list of projects
  */
    public void clearProjectList(){
        mProjectList.clear();
    }

   /**
  * set the text to process
  * @param text the text to process
  */
    public void setText( String text ) {
        mText = text;
    }

    /**
  * set the text to process
  * @param text a stream containing text to process
  */
    public void setText( InputStream text ) throws Exception {
        setText( text, null);
    }

    /**
  * set the text to process
  * @param text a stream containing text to process
  * @param enc the encoding to use
  */
    public void setText( InputStream text, String enc ) throws Exception {
        if (enc != null) {
            // With no encoding given, the reader uses the platform default charset.
            setText(new InputStreamReader(text, enc));
        } else {
            setText(new InputStreamReader(text));
        }
    }

    /**
  * set the text to process
  * @param r a reader containing the text to process
  */
    public void setText( Reader r ) throws Exception {
        // The reader is read to its end and is not closed here.
        BufferedReader in = new BufferedReader(r);
        StringBuffer textBuf = new StringBuffer();
        String line;
        // readLine drops "\n", "\r\n" or "\r", and "\n" is appended to every line. So "a\r\nb"
        // becomes "a\nb\n", and the text always ends with a newline when it is not empty.
        while ((line = in.readLine()) != null) {
            textBuf.append(line+"\n");
        }
        mText = new String(textBuf);
    }

    /**
  * set the text to process
  * @param f the file to use
  */
    public void setFile( File f ) throws Exception {
        // FileReader decodes with the platform default charset. The name is set only after the
        // text has been read, so a failed read leaves the previous name.
        try (FileReader reader = new FileReader(f)) {
            setText(reader);
        }
        setName(f.getAbsolutePath());
    }

    /**
  * set the text to process
  * @param fname the file to use
  */
    public void setFile( String fname ) throws Exception {
        setFile(new File(fname));
    }

     /**
  * @return the text to process
  */
    public String getText( ) {
        return mText;
    }

    /**
  * set the format of the text
  * @param format the format of text (can be "text", "xml" or "html")
  */
    public void setFormat( String format ) throws Exception {
        // The check ignores case, and the value is stored in lower case. For example, "HTML" is
        // stored as "html".
        if ( (!format.equalsIgnoreCase("text")) &&
             (!format.equalsIgnoreCase("xml")) &&
             (!format.equalsIgnoreCase("html"))
           ) {
            throw new TgLiTiException( "Unknown format: '" + format + "'" );
        }
        mFormat = format.toLowerCase();
    }

  /**
  * set the name of the document
  * @param name the document's name
  */
    public void setName( String name ) {
        mDocName = new String( name );
    }

     /**
  * @return the name of the document (null if none was set before)
  */
    public String getName( ) {
        return mDocName;
    }

    /**
  * set the number of word concordance arround the matched term
  * @param size the number of word before and after a matched term
  */
    public void setNBWordConcordance( int size ) {
        mWordConcordance = size;
    }

    /**
  * @return the number of word concordance arround the matched term
  */
    public int getNBWordConcordance( ) {
        return mWordConcordance;
    }

    /**
  * set the number of character concordance arround the matched term
  * @param size the number of character before and after a matched term
  */
    public void setNBCharConcordance( int size ) {
        mCharConcordance = size;
    }

    /**
  * @return the number of character concordance arround the matched term
  */
    public int getNBCharConcordance( ) {
        return mCharConcordance;
    }

    /**
  * set the type of match (longest or shortest)
  * @param longestMatch true for longest match, false otherwise
  */
    public void setLongestMatchType( boolean longestMatch ){
        mLongestMatch = longestMatch;
    }

     /**
  * @return the type of match (longest or shortest)
  */
    public boolean getLongestMatchType( ) {
        return mLongestMatch;
    }

  /**
  * set the flag to retrieve the concordance information (word and character concordance)
  * @param withConcordance the boolean value (true means concordance will be returned, false otherwise)
  */
    public void setWithConcordance( boolean withConcordance ){
        mWithConcordance = withConcordance;
    }

     /**
  * @return true if concordance information was set to be returned  (word and character concordance), false otherwise
  */
    public boolean getWithConcordance( ) {
        return mWithConcordance;
    }

    /**
  * set the flag to use the canonical label (if specified) as the output term instead of the matching term
  * @param useCanonicalLabel the boolean value (true means the canonical label will be returned, false otherwise)
  */
    public void setUseCanonicalLabel( boolean useCanonicalLabel ){
        mCanonicalLabel = useCanonicalLabel;
    }

     /**
  * @return true if canonical labels were set to be returned, false otherwise
  */
    public boolean getUseCanonicalLabel( ) {
        return mCanonicalLabel;
    }

    /**
  * set the type of matching; accepted values are 0 (default), 1 and 2,
  * other values are ignored
  * @param amatchType the type of match to perform
  */

    public void setMatchType( int amatchType ) {
        // An out-of-range value leaves the previous match type in place without any error.
        if ((amatchType >= 0) && (amatchType < 3)) {
            mMatchType = amatchType;
        }
    }

    /**
  * @return the type of matching set
  */
    public int getMatchType( ) {
        return mMatchType;
    }

    /**
  * set the flag to remove duplicates
  * @param removeDuplicates the boolean value (true means duplicates will be removed, false otherwise)
  */
    public void setRemoveDuplicates( boolean removeDuplicates ){
        mRemoveDuplicates = removeDuplicates;
    }

     /**
  * @return true if duplicates are removed, false otherwise
  */
    public boolean getRemoveDuplicates( ) {
        return mRemoveDuplicates;
    }

    /**
  * set the flag to retrieve the matching terms as they appeared in the original text.
  * this may or may not be the same as the 'string' output
  * which may return the term in the dictionnary when canonical labels are used
  * @param getOrigTerms the boolean value (true means original terms will be returned, false otherwise)
  */
    public void setGetOriginalTerms( boolean getOrigTerms ){
        mGetOrigTerms = getOrigTerms;
    }

     /**
  * @return true if original terms shall be returned, false otherwise
  */
    public boolean getGetOriginalTerms( ) {
        return mGetOrigTerms;
    }

    Vector  mProjectList;
    String  mText;
    String  mFormat;
    String  mDocName;
    int     mMatchType; // 0 by default
    boolean mMatchTypeSet;
    int     mWordConcordance;
    int     mCharConcordance;
    boolean mLongestMatch;
    boolean mRemoveDuplicates;
    boolean mWithConcordance;
    boolean mCanonicalLabel;
    boolean mGetOrigTerms;

}
