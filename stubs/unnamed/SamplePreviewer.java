package unnamed;

/**
 * Stand-in for the audio output that auditions a sample (the sample editor, the file browsers'
 * preview): it keeps the sample and runs through its frames in real time on a thread of its own,
 * from the start to the end or round and round while looping, until stopped. Nothing is heard.
 */
public class SamplePreviewer {
    public SampleData sample;
    public volatile int position;
    public volatile boolean looping;
    public Thread thread;

    public void play(SampleData data) {
        play(data, false);
    }

    public synchronized void play(final SampleData data, boolean loop) {
        stop();
        if (data == null) {
            return;
        }
        sample = data;
        looping = loop;
        position = 0;
        thread = new Thread("SamplePreviewer") {
            @Override
            public void run() {
                int block = Math.max(1, data.sampleRate / 100);
                while (!isInterrupted()) {
                    if (position >= data.frames()) {
                        if (!looping) {
                            break;
                        }
                        position = 0;
                    }
                    position += block;
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                synchronized (SamplePreviewer.this) {
                    if (thread == this) {
                        thread = null;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized boolean isPlaying() {
        return thread != null;
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
