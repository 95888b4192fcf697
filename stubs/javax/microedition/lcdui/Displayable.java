// Stand-in for the MIDP API of a device: javax.microedition.lcdui.Displayable, what a Display shows.
package javax.microedition.lcdui;

public abstract class Displayable {
}
