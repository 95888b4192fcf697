import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable
{
	GameCanvas canvas;

	Thread thread;

	boolean active;
	int channelCount;
	byte[][] sampleData; // audio data, or null
	int[] sampleIds; // type ID of audio data (determines the player content type)
	Player[] players;
	int volume;
	int[] currentSound;
	int[] priority;
	int[] state;
	int[] volumeLevel;
	int[] loopCounts;
	int[] events;
	int[] eventOut;
	int[] readPos;
	int[] eventCount;
	boolean busy;

	final static int NUM_CHANNELS = 2;

	// sound states
	final static int STATE_IDLE = 0;
	final static int STATE_PREFETCH = 1;
	final static int STATE_PLAYING = 2;
	final static int STATE_PAUSED = 3;

	// sound events
	final static int SOUNDEVENT_PREFETCH = 1;
	final static int SOUNDEVENT_CLOSE = 2;
	final static int SOUNDEVENT_PLAY = 3;
	final static int SOUNDEVENT_STOP = 4;
	final static int SOUNDEVENT_PAUSE = 5;
	final static int SOUNDEVENT_RESUME = 6;
	// number of events per channel queue
	final static int SOUNDEVENT_QUEUESIZE = 7;
	// number of ints per queued event
	final static int SOUNDEVENT_SIZE = 5;

	SoundPlayer(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	// Get a modulo 7 of the event queue index.
	final int wrapIndex(int index)
	{
		while (index >= SOUNDEVENT_QUEUESIZE)
			index -= SOUNDEVENT_QUEUESIZE;
		while (index < 0)
			index += SOUNDEVENT_QUEUESIZE;
		return index;
	}

	// compute event queue index
	final int eventIndex(int channel, int index)
	{
		return channel * SOUNDEVENT_QUEUESIZE * SOUNDEVENT_SIZE
				+ index * SOUNDEVENT_SIZE;
	}

	// Release sound channel resources.
	final void release()
	{
		if (active)
		{
			// Audio resources are now being returned to the OS, so audio must
			// be disabled.
			// After that, all samples can be removed.
			stopAll();
			for (int channel = 0; channel < NUM_CHANNELS; ++channel)
				closePlayer(channel);
			players = null;
			active = false;

			for (int i = 0; i < channelCount; ++i)
				sampleData[i] = null;
			sampleData = null;
			sampleIds = null;

			// dereference remaining objects to free up memory.
			currentSound = null;
			priority = null;
			state = null;
			volumeLevel = null;
			loopCounts = null;
			thread = null;
			events = null;
			readPos = null;
			eventCount = null;
			eventOut = null;

			System.gc();
		}
	}

	// Prefetch sound sample resources and assign them to a certain channel
	final void prepare(int channel, int sound, int priority)
	{
		if (state[channel] == STATE_PLAYING && this.priority[channel] < priority)
			return;
		if (currentSound[channel] == sound && state[channel] != STATE_IDLE)
			return;
		closePlayer(channel);
		// Only create a new player if the channel is free.
		// Normally this is the case because closePlayer
		// has been called on this channel before.
		if (players[channel] == null)
		{
			// No sound data found for the given sound.
			// Abort; sound will not play.
			if (sampleData[sound] == null)
				return;
			try
			{
				// Create a player from the in-memory sample data.
				players[channel] = Manager.createPlayer(new ByteArrayInputStream(
						sampleData[sound]), canvas.playerType(sampleIds[sound]));
			}
			catch (Exception e)
			{
			}
		}
		if (players[channel] != null)
		{
			// "Realize" player state, then "prefetch" resources necessary for
			// playback.
			try
			{
				players[channel].realize();
			}
			catch (Exception e)
			{
			}
			try
			{
				players[channel].prefetch();
			}
			catch (Exception e)
			{
			}
			// mark sound as in prefetch state.
			state[channel] = STATE_PREFETCH;
			currentSound[channel] = sound;
		}
	}

	// Queue "play" event.
	final void queuePlay(int channel, int sound, int loopCount, int volume,
			int priority)
	{
		if (sound >= 0 && volume != 0)
			sendEvent(channel, SOUNDEVENT_PLAY, sound, priority, volume,
					loopCount);
	}

	// Schedule an audio event for a certain channel.
	final void addEvent(int channel, int code, int sound, int priority,
			int volume, int loopCount)
	{
		if (!active)
			return;
		// flush other events of same priority or lower
		// but not with a higher priority.
		int offset = readPos[channel];
		int count = eventCount[channel];
		int idx = wrapIndex(offset + count);
		for (int i = 0; i < count; ++i)
		{
			int index = wrapIndex(idx - i - 1);
			index = eventIndex(channel, index);
			if (events[index
					+ 0] == code
					&& (code != SOUNDEVENT_PLAY && code != SOUNDEVENT_PREFETCH || events[index
							+ 2] >= priority))
			{
				// remove event from queue
				events[index + 0] = 0;
			}
		}
		// a full queue drops its oldest event, whose slot the new one takes
		if (count >= SOUNDEVENT_QUEUESIZE)
		{
			readPos[channel] = wrapIndex(offset + 1);
			eventCount[channel]--;
		}
		// add event to queue
		int index = eventIndex(channel, idx);
		events[index + 0] = code;
		events[index + 1] = sound;
		events[index + 2] = priority;
		events[index + 3] = volume;
		events[index + 4] = loopCount;

		eventCount[channel]++;
	}

	// Retrieve next scheduled event from a certain audio channel
	final void pollEvent(int channel, int[] data)
	{
		data[5] = eventCount[channel];
		if (eventCount[channel] > 0)
		{
			int index = eventIndex(channel, readPos[channel]);
			System.arraycopy(events, index, data, 0, SOUNDEVENT_SIZE);
			readPos[channel] = wrapIndex(readPos[channel] + 1);
			eventCount[channel]--;
		}
	}

	// Set audio sample data.
	final void setSample(byte[] data, int sampleId)
	{
		setSampleWithFlag(data, sampleId, false);
	}

	// Set audio sample data.
	final void setSampleWithFlag(byte[] data, int sampleId, boolean flag)
	{
		if (active)
		{
			sampleData[sampleId] = data;
			sampleIds[sampleId] = canvas.sampleIdFor(sampleId);
		}
	}

	// Start audio playback thread.
	final void startThread()
	{
		if (thread != null && !thread.isAlive())
		{
			thread.start();
		}
	}

	// Initialize sound channels.
	final void init(int channels)
	{
		players = new Player[NUM_CHANNELS];
		currentSound = new int[NUM_CHANNELS];
		priority = new int[NUM_CHANNELS];
		state = new int[NUM_CHANNELS];
		volumeLevel = new int[NUM_CHANNELS];
		loopCounts = new int[NUM_CHANNELS];
		events = new int[NUM_CHANNELS * SOUNDEVENT_QUEUESIZE
				* SOUNDEVENT_SIZE];
		readPos = new int[NUM_CHANNELS];
		eventCount = new int[NUM_CHANNELS];
		eventOut = new int[6];

		for (int channel = 0; channel < NUM_CHANNELS; ++channel)
		{
			currentSound[channel] = -1;
			readPos[channel] = 0;
			eventCount[channel] = 0;
		}

		channelCount = channels;
		sampleData = new byte[channelCount][];
		sampleIds = new int[channelCount];
		volume = 100;
		active = true;

		// Create and start audio thread.
		thread = new Thread(this);
		thread.start();
	}

	// Queue control command.
	final void sendCommand(int channel, int cmd)
	{
		sendEvent(channel, cmd, -1, -1, -1, -1);
	}

	// Plays sound. Must be called inside audio thread.
	final void playSound(int channel, int sound, int priority, int loopCount,
			int volume)
	{
		if(GameCanvas.muted) return;
		prepare(channel, sound, priority);
		if (GameCanvas.muted || state[channel] != STATE_PREFETCH
				|| players[channel] == null)
			return;

		// Yield to other threads before starting playback.
		Thread.yield();
		Thread.yield();
		if (loopCount == 0)
			players[channel].setLoopCount(-1);
		else
			players[channel].setLoopCount(loopCount);

		VolumeControl vctrl = (VolumeControl) players[channel]
				.getControl("VolumeControl");
		int vol = (volume * this.volume) * 70 / 10000;
		vctrl.setLevel(vol);
		Thread.yield();

		// Rewind the audio content to start at position time zero...
		try
		{
			players[channel].setMediaTime(0);
		}
		catch (Exception e)
		{
		}
		// ... then play it.
		try
		{
			players[channel].start();
		}
		catch (Exception e)
		{
		}
		Thread.yield();
		// Mark channel as in playing state.
		state[channel] = STATE_PLAYING;
		volumeLevel[channel] = volume;
		loopCounts[channel] = loopCount;
		this.priority[channel] = priority;
		currentSound[channel] = sound;
	}

	// Thread-safe wrapper that queues an audio event.
	final synchronized void scheduleEvent(int channel, int cmd, int data1,
			int data2, int data3, int data4)
	{
		addEvent(channel, cmd, data1, data2, data3, data4);
	}

	final synchronized void pollEventSync(int channel, int[] data)
	{
		pollEvent(channel, data);
	}

	// Read all queued audio events and process them.
	final void processEvents()
	{
		if (busy)
			return;
		busy = true;
		if (!active)
			return;
		for (int channel = 0; channel < NUM_CHANNELS; ++channel)
		{
			readEvent(channel, eventOut);
			if (eventOut[5] > 0)
			{
				if (state[channel] == STATE_PLAYING)
				{
					boolean playing = false;
					try
					{
						playing = isPlaying(channel);
					}
					catch (Exception e)
					{
					}
					// If the player has stopped playing, and it was marked
					// as playing, then set the state to ready.
					if (!playing)
						state[channel] = STATE_PREFETCH;
				}
				
				while (eventOut[5] > 0)
				{
					try
					{
						switch (eventOut[0])
						{
							case SOUNDEVENT_PLAY:
								playSound(channel, eventOut[1], eventOut[2],
										eventOut[4], eventOut[3]);
								break;
							case SOUNDEVENT_PAUSE:
								pausePlayer(channel);
								break;
							case SOUNDEVENT_RESUME:
								resumePlayer(channel);
								break;
							case SOUNDEVENT_STOP:
								stopPlayer(channel);
								break;
							case SOUNDEVENT_PREFETCH:
								prepare(channel, eventOut[1], eventOut[2]);
								break;
							case SOUNDEVENT_CLOSE:
								closePlayer(channel);
								break;
						}
					}
					catch (Exception e)
					{
					}
					readEvent(channel, eventOut);
				}
			}
		}

		busy = false;
	}

	// Queue a stop command.
	final void stopChannel(int channel)
	{
		sendCommand(channel, SOUNDEVENT_STOP);
	}

	// Queue control command.
	final void sendEvent(int channel, int cmd, int data1, int data2, int data3,
			int data4)
	{
		scheduleEvent(channel, cmd, data1, data2, data3, data4);
	}

	// Retrieve next scheduled event from a certain audio channel.
	final void readEvent(int channel, int[] data)
	{
		pollEventSync(channel, data);
	}

	final void stopAll()
	{
		for (int i = 0; i < NUM_CHANNELS; ++i)
			stopChannel(i);
		if (GameCanvas.muted)
		{
			processEvents();
		}
	}

	// Queue a pause command.
	final void pauseChannel(int channel)
	{
		sendCommand(channel, SOUNDEVENT_PAUSE);
	}

	final void resumeChannel(int channel)
	{
		sendCommand(channel, SOUNDEVENT_RESUME);
	}

	final void stopPlayer(int channel)
	{
		if (players[channel] != null)
		{
			try
			{
				players[channel].stop();
			}
			catch (Exception e)
			{
			}
			state[channel] = STATE_PREFETCH;
			currentSound[channel] = -1;
		}
	}

	final void pausePlayer(int channel)
	{
		if (state[channel] == STATE_PLAYING && players[channel] != null)
		{
			try
			{
				players[channel].stop();
			}
			catch (Exception e)
			{
			}
			state[channel] = STATE_PAUSED;
		}
	}

	final void resumePlayer(int channel)
	{
		if (state[channel] == STATE_PAUSED && players[channel] != null)
		{
			try
			{
				players[channel].start();
			}
			catch (Exception e)
			{
			}
			state[channel] = STATE_PLAYING;
		}
	}

	protected final boolean isPlaying(int channel)
	{
		return active && channel < NUM_CHANNELS && players[channel] != null
				&& players[channel].getState() == Player.STARTED;
	}

	// Close scheduled audio sample.
	final void closePlayer(int channel)
	{
		if (!active)
			return;
		if (players[channel] != null)
		{
			try
			{
				players[channel].stop();
			}
			catch (Exception e)
			{
			}
			try
			{
				players[channel].deallocate();
			}
			catch (Exception e)
			{
			}
			try
			{
				players[channel].close();
			}
			catch (Exception e)
			{
			}
			players[channel] = null;
			System.gc();
		}
		state[channel] = STATE_IDLE;
		currentSound[channel] = -1;
	}

	// Get current sound from a certain audio channel.
	final int getCurrentSound(int channel)
	{
		return active ? (currentSound != null ? currentSound[channel] : -1)
				: -1;
	}

	// Check whether an endlessly looping channel has stopped and needs to be
	// restarted.
	final boolean shouldReplay(int channel)
	{
		if (loopCounts[channel] == 0 && currentSound[channel] >= 0)
		{
			boolean playing = false;
			try
			{
				playing = isPlaying(channel);
			}
			catch (Exception e)
			{
			}
			if (!playing)
			{
				return true;
			}
		}
		return false;
	}

	public final void run()
	{
		while (thread != null)
		{
			processEvents();

			// Adjust sleep time.
			// 12 fps equals 83 milliseconds per frame.
			long startTime = System.currentTimeMillis();
			long time = System.currentTimeMillis();
			if (startTime >= time)
				startTime = time;

			time = Math.max(1, 83 - (time - startTime));
			try
			{
				Thread.sleep(time);
			}
			catch (Exception e)
			{
			}
		}
	}
}
