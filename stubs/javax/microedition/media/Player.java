// Stand-in for the MIDP API of a device: javax.microedition.media.Player.
package javax.microedition.media;

/**
 * Declares only part of MIDP's Player methods.
 */
public interface Player {

	int CLOSED = 0;
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void deallocate();

	void close();

	int getState();

	void setLoopCount(int count);

	long setMediaTime(long now) throws MediaException;

	Control getControl(String controlType);
}
