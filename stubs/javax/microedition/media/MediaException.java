// Stand-in for the MIDP API of a device: javax.microedition.media.MediaException.
package javax.microedition.media;

public class MediaException extends Exception {
}
