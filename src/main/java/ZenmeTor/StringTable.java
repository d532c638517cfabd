package ZenmeTor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The game's strings, read from a UTF-8 resource with one string a line. Line index holds
 * string index; a missing string is the word NULL.
 */
public class StringTable {
    Vector strings;

    public StringTable( String resourceName) {
        this.strings = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            Reader reader = new InputStreamReader( this.getClass().getResourceAsStream( resourceName), "UTF-8");
            int read;
            while( (read = reader.read()) != -1 ) {
                if( read == '\n' ) {
                    this.strings.addElement( line.toString());
                    line.setLength( 0);
                } else if( read != '\r' ) {
                    line.append( (char) read);
                }
            }
            reader.close();
        } catch( IOException e ) {
            System.out.println( new StringBuffer().append("Error reading strings: ").append(resourceName).toString());
        }
        if( line.length() > 0 )
            this.strings.addElement( line.toString());
    }

    public String getString( int index) {
        return (String) this.strings.elementAt( index);
    }
}
