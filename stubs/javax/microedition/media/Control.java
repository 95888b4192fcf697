// Stand-in for the MIDP API of a device: javax.microedition.media.Control.
package javax.microedition.media;

public interface Control {
}
