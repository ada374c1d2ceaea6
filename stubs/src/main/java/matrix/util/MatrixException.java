// Stand-in for the PLM server's own class (stubs/: the server is a host program and is not rebuilt).
package matrix.util;

/** The checked exception that the server's API throws when a command fails. */
public class MatrixException extends Exception
{
    public MatrixException(String message)
    {
        super(message);
    }
}
