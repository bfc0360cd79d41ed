/*
 * Holds one read's interpreted flow. Each stored slot pairs a base with its fractional run length,
 * a text buffer spells out the rounded bases, and sbIndexes maps each text character back to its
 * slot. Callers mark a window of the text with setBounds, and isSame compares two reads' slot
 * ratios across their windows. An instance built from a record has null arrays and buffer and
 * carries only that record and its bounds.
 */
package com.telvizo.barcodesplitter;

import htsjdk.samtools.SAMRecord;

public final class InterpretedFlow
{
    public final byte[] bases;
    public final float[] ratios;
    private final StringBuffer sb;
    /**
     * Indexed by text position and sized at four entries per slot of capacity.
     */
    private final int[] sbIndexes;
    public int nRatios;
    public int start;
    public int stop;
    public int recordStart;
    private SAMRecord record;
    public int mbcGroup;
    public static final float minRatio = 0.33333334f;
    public static final float ratioTolerance = 0.75f;
    
    InterpretedFlow(final SAMRecord record) {
        this.start = -1;
        this.stop = -1;
        this.recordStart = -1;
        this.nRatios = 0;
        this.bases = null;
        this.ratios = null;
        this.sb = null;
        this.sbIndexes = null;
        this.mbcGroup = -1;
        this.record = record;
    }
    
    InterpretedFlow(final int capacity) {
        this.start = -1;
        this.stop = -1;
        this.recordStart = -1;
        this.nRatios = 0;
        this.bases = new byte[capacity];
        this.ratios = new float[capacity];
        this.sb = new StringBuffer();
        this.sbIndexes = new int[capacity * 4];
        this.mbcGroup = -1;
    }
    
    /**
     * Appends the rounded run of the base to the text, tagging each character with nRatios, the
     * slot the ratio takes if it is stored. Ratios above minRatio are stored while capacity lasts
     * and return their slot, and all others return -1. For example, 2.4 adds two characters and a
     * slot, 0.4 adds a slot with no characters, and 0.3 adds neither.
     */
    public int add(final byte base, final float ratio) {
        for (int nBases = (int)(0.5 + ratio), i = 0; i < nBases; ++i) {
            this.sbIndexes[this.sb.length()] = this.nRatios;
            this.sb.append((char)base);
        }
        if (minRatio < ratio && this.nRatios < this.bases.length) {
            this.bases[this.nRatios] = base;
            this.ratios[this.nRatios] = ratio;
            return this.nRatios++;
        }
        return -1;
    }
    
    public String toString() {
        return this.sb.toString();
    }
    
    public void setBounds(final int start, final int stop, final int recordStart) {
        this.start = start;
        this.stop = stop;
        this.recordStart = recordStart;
    }
    
    /**
     * Gives -1 until both bounds are set to non-negative values.
     */
    public int length() {
        if (0 > this.stop || 0 > this.start) {
            return -1;
        }
        return this.stop - this.start;
    }
    
    /**
     * Gives null when recordStart is 0 or less.
     */
    public byte[] getRecordBeginning() {
        return (0 < this.recordStart) ? this.sb.substring(this.recordStart).getBytes() : null;
    }
    
    public char charAt(final int i) {
        return this.sb.charAt(this.start + i);
    }
    
    /**
     * Gives null for an empty or inverted window.
     */
    public byte[] getBytes() {
        return (this.start < this.stop) ? this.sb.substring(this.start, this.stop).getBytes() : null;
    }
    
    /**
     * Compares the ratio slots behind [start, stop) of each flow. Any aligned pair of slots
     * differing by more than ratioTolerance makes them differ, and an unset, empty or inverted
     * range always compares as different.
     */
    public boolean isSame(final InterpretedFlow that) {
        if (0 > this.start || 0 > that.start || this.stop <= this.start || that.stop <= that.start) {
            return false;
        }
        // Turns the text window into a slot range, which also takes in weak slots that have no
        // characters.
        int thisIndex = this.sbIndexes[this.start];
        int thatIndex = that.sbIndexes[that.start];
        final int thisFinalIndex = this.sbIndexes[this.stop - 1];
        final int thatFinalIndex = that.sbIndexes[that.stop - 1];
        while (thisIndex <= thisFinalIndex && thatIndex <= thatFinalIndex) {
            if (this.bases[thisIndex] != that.bases[thatIndex]) {
                int thisRunIndex;
                int thatRunIndex;
                // On a base mismatch, skips slots below 0.5 in each flow to reach the next solid
                // slot.
                for (thisRunIndex = thisIndex, thatRunIndex = thatIndex; thisRunIndex <= thisFinalIndex && 0.5 > this.ratios[thisRunIndex]; ++thisRunIndex) {}
                while (thatRunIndex <= thatFinalIndex && 0.5 > that.ratios[thatRunIndex]) {
                    ++thatRunIndex;
                }
                // If those solid slots still disagree, one of this flow's skipped weak slots is
                // tried against that flow's solid slot within ratioTolerance, then the reverse,
                // and a match moves both indices there.
                if (this.bases[thisRunIndex] != that.bases[thatRunIndex]) {
                    boolean different = true;
                    for (int i = thisIndex; i < thisRunIndex; ++i) {
                        if (this.bases[i] == that.bases[thatRunIndex] && ratioTolerance >= Math.abs(this.ratios[i] - that.ratios[thatRunIndex])) {
                            thisIndex = i;
                            thatIndex = thatRunIndex;
                            different = false;
                            break;
                        }
                    }
                    if (different) {
                        for (int i = thatIndex; i < thatRunIndex; ++i) {
                            if (this.bases[thisRunIndex] == that.bases[i] && ratioTolerance >= Math.abs(this.ratios[thisRunIndex] - that.ratios[i])) {
                                thisIndex = thisRunIndex;
                                thatIndex = i;
                                different = false;
                                break;
                            }
                        }
                    }
                    if (different) {
                        return false;
                    }
                }
            }
            // Whenever no mismatch ends the walk, the current pair is compared by ratio and both
            // indices advance. For example, G 0.4 against A 1.0 passes because 0.6 is within 0.75.
            if (ratioTolerance < Math.abs(this.ratios[thisIndex++] - that.ratios[thatIndex++])) {
                return false;
            }
        }
        return true;
    }
    
    SAMRecord getRecord() {
        return this.record;
    }
    
    void setRecord(final SAMRecord record) {
        this.record = record;
    }
}
