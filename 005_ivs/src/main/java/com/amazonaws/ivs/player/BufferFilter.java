package com.amazonaws.ivs.player;

import android.os.Handler;

import java.util.ArrayList;

/**
 * The BufferFilter buffers media samples and hands itself to its output as a Pullable
 */
class BufferFilter implements Filter<MediaSample, Pullable<MediaSample>>, Pullable<MediaSample> {

    final String TAG = "BufferFilter";
    private final Buffer buffer;

    BufferFilter() {
        this.buffer = new Buffer();
    }

    @Override
    public long bufferDurationMs() {
        // Integer division truncates, e.g. 1,999 us gives 1 ms.
        return buffer.bufferDurationUs() / 1000;
    }

    @Override
    public void endOfStream() {
        buffer.markLastEnded();
    }

    @Override
    public void setOutput(Filter<Pullable<MediaSample>, ?> pub) {
        // The output pulls samples from this filter through take() instead of having them pushed.
        pub.receive(this);
    }

    //from input interface, just add to the input list
    @Override
    public void receive(MediaSample sample) {
        buffer.add(sample);
    }

    @Override
    public void release(Handler handler) {
        if (handler != null) {
            handler.post(this::reset);
        } else {
            reset();
        }
    }

    @Override
    public void seekTo(long target) {
        buffer.seekTo(target);
    }

    @Override
    public void remove(long low, long high) {
        buffer.remove(low, high);
    }

    @Override
    public void reset() {
        buffer.clear();
    }

    @Override
    public MediaSample take() {
        MediaSample sample = buffer.takeNextSample();
        if (sample != null) {
            // This is true when the decode time reaches the play head, which then advances to it.
            // Samples behind it, such as those from the sync sample before a seek target, get
            // false.
            sample.isDecodeOnlySeek = buffer.updatePlayHead(sample.decodeTimeUs);
        }
        return sample;
    }

    public boolean hasEOS() {
        return buffer.hasEOS();
    }

    /**
     * Holds the received samples in decode order and keeps the index of the next sample
     * to hand out, moving it to the last sync sample at or before a seek target
     */
    static class Buffer {
        private final ArrayList<MediaSample> inputSamples;
        private int decodeIndex = 0;

        private long playHeadPts = 0;

        Buffer() {
            this.inputSamples = new ArrayList<>();
        }

        synchronized boolean updatePlayHead(long ts) {
            if (ts >= (playHeadPts)) {
                playHeadPts = ts;
                return true;
            }
            return false;
        }

        synchronized void seekTo(long pos) {
            playHeadPts = pos;
            decodeIndex = 0;
            // Samples must be in decode order. The scan stops at the first one past pos and keeps
            // the last sync sample at or before it, or index 0. E.g. with sync samples at 0 and
            // 2,000,000 us, seeking to 3,000,000 picks the one at 2,000,000.
            for (int i = 0; i < inputSamples.size(); i ++) {
                if (inputSamples.get(i).decodeTimeUs > pos) {
                    break;
                }
                if (inputSamples.get(i).isSyncSample) {
                    decodeIndex = i;
                }
            }
        }

        synchronized void add(MediaSample sample) {
            inputSamples.add(sample);
            //keep me at the current location
            if (decodeIndex == 0 && sample.presentationTimeUs >= playHeadPts) {
                // While the index is 0, each new sample repeats the seek, so the start follows
                // sync samples as they arrive.
                seekTo(playHeadPts);
            }
        }

        synchronized void remove(long start, long end) {
            for (int i = 0; i < inputSamples.size(); ) {
                MediaSample sample = inputSamples.get(i);
                // The range is [start, end) on decode time; removed samples are released.
                if (sample.decodeTimeUs >= start && sample.decodeTimeUs < end) {
                    inputSamples.remove(i);
                    sample.release();
                    // Keeps the index on the same next sample; removing the sample at the index
                    // lets its successor take that slot.
                    if (i < decodeIndex) {
                        decodeIndex--;
                    }
                } else {
                    i++; //don't move on if we removed a value and stay on same index
                }
            }
        }

        synchronized MediaSample takeNextSample() {
            if (decodeIndex >= inputSamples.size()) {
                return null;
            }
            // Taken samples stay in the list, so a later seek can return to them.
            MediaSample s = inputSamples.get(decodeIndex ++);
            return s;
        }

        //this will mark the next frame to be taken to indicate end of stream
        //then it will remove all frames that exist in the queue beyond this frame
        synchronized void markNextEnded() {
            //if no frames, then fail fast and do nothing as we can wait for the add operation
            if (inputSamples.isEmpty()) {
                return;
            }

            // The +1 below keeps the marked sample and drops only later decode times.
            if (decodeIndex < inputSamples.size()) {
                inputSamples.get(decodeIndex).isEndOfStream = true;
            } else {
                return;
            }

            //now remove everything decoded after inputSamples.get(decodeIndex)
            remove(inputSamples.get(decodeIndex).decodeTimeUs + 1, Long.MAX_VALUE);
        }

        synchronized void markLastEnded() {
            //if no frames, then fail fast and do nothing as we can wait for the add operation
            if (inputSamples.isEmpty()) {
                return;
            }

            // Only the sample present now is flagged; samples added later are not marked.
            inputSamples.get(inputSamples.size() - 1).isEndOfStream = true;
        }

        synchronized boolean hasEOS() {
            //if no frames, then fail fast and just return false as we can wait for the add operation
            if (inputSamples.isEmpty()) {
                return false;
            }
            return inputSamples.get(inputSamples.size() - 1).isEndOfStream;
        }

        synchronized long bufferDurationUs() {
            if (decodeIndex >= inputSamples.size()) {
                return 0;
            } else {
                // This spans from the next sample's decode time to the end of the last one. E.g.
                // next at 1,000,000 us, last at 3,000,000 us lasting 33,333 gives 2,033,333 us.
                return (inputSamples.get(inputSamples.size() - 1).decodeTimeUs +
                    inputSamples.get(inputSamples.size() - 1).durationUs -
                    inputSamples.get(decodeIndex).decodeTimeUs);
            }
        }

        void clear() {
            // Releases every sample with decode time from 0 up, then rewinds the play head and the
            // index to 0.
            remove(0, Long.MAX_VALUE);
            playHeadPts = 0;
            decodeIndex = 0;
        }
    }
}
