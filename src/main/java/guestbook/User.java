/*
 * Serializable holder of one private long time value, with no accessors.
 */
package guestbook;

public class User implements java.io.Serializable {

    private static final long serialVersionUID = 2L;

    private long time;

}
