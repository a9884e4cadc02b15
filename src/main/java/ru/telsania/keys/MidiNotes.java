/*
 * Turns raw MIDI bytes into note and controller callbacks. It keeps running status between calls,
 * so a message may be split across slices. Status bytes reset the state, system data is skipped,
 * and note on, note off and control change pairs reach the Listener.
 */
package ru.telsania.keys;

/**
 * Just enough of the MIDI wire format (running status, NoteOn with
 * velocity 0 as NoteOff) to pick notes out of a raw byte stream.
 */
final class MidiNotes {

    interface Listener {
        void onNote(int note, boolean on, int velocity);
        void onControl(int controller, int value);
    }

    private final Listener listener;
    private int status;
    private int remaining;
    private boolean sysex;
    private int first = -1;

    MidiNotes(Listener listener) { this.listener = listener; }

    /** Feeds a slice of raw MIDI bytes to the parser, under the lock. */
    synchronized void accept(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) accept(buf[i] & 0xff);
    }

    private void accept(int b) {
        if (b >= 0xF8) return; // realtime bytes never disturb running status
        if (b >= 0x80) {
            first = -1;
            sysex = b == 0xF0;
            // System common and sysex bytes clear status. Data after them is dropped until a new
            // channel status byte arrives.
            status = b < 0xF0 ? b : 0;
            remaining = switch (b) {
                case 0xF1, 0xF3 -> 1;
                case 0xF2 -> 2;
                default -> 0;
            };
            return;
        }
        if (sysex) return;
        // Skips the data bytes of system common messages: one for 0xF1 and 0xF3, two for 0xF2.
        if (remaining > 0) { remaining--; return; }
        switch (status & 0xF0) {
            // Program change and channel pressure carry one data byte and are ignored, as is data
            // with no status. Other two-byte messages are paired but produce no callback.
            case 0x00, 0xC0, 0xD0 -> { return; }
            default -> {}
        }
        if (first < 0) { first = b; return; }
        int data = b;
        int which = first;
        first = -1;
        switch (status & 0xF0) {
            // NoteOn with velocity 0 reports off; 90 3C 00 gives onNote(60, false, 0).
            case 0x90 -> listener.onNote(which, data > 0, data);
            case 0x80 -> listener.onNote(which, false, data);
            case 0xB0 -> listener.onControl(which, data);
            default -> {}
        }
    }
}
