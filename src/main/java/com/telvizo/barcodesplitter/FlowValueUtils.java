/*
 * Converts between base sequences and flow signals, where each flow reads one base from a flow
 * order array and its value is flowOffset plus oneMerFlow per base of the homopolymer run it
 * reads. flowSimulator builds such values from a sequence. flowComputeDistance and
 * numBasesFromRecord compare or read run lengths back from them, and the two reconstruct methods
 * turn values back into bases by rounding. The debug arrays and safetyLength are mutable statics
 * shared by every caller.
 */
package com.telvizo.barcodesplitter;

import java.util.Arrays;

public class FlowValueUtils {
    public static final short oneMerFlow = 230;
    public static final short flowOffset = 22;
    public static final int base4Mask = 0x07;
    /**
     * Indexed with base4Mask applied to a base byte, fourBase gives the 0..3 slot used to track
     * the previous base and reset marks.
     */
    public static final int[] fourBase = {0, 0, 0, 1, 3, 0, 0, 2};
    public static int nBins = 1;
    public static double[] dbgValues = new double[nBins], dbgVSqrs = new double[nBins], dbgCounts = new double[nBins];
    public static int safetyLength = 5;
    /**
     * Walks the flow order and the sequence together, so bases must cover every flow reached
     * before the sequence is used up. For example, "AAG" against an order starting A, C, G gives
     * 482, 22, 252: the A flow takes 22+230+230 and the C flow only the offset. The result is
     * trimmed to the flows actually used.
     */
    static short[] flowSimulator(final String sequence, final byte[] bases) {
        short[] flows = new short[sequence.length() * 4];
        int offset = 0;
        int flowIndex;
        // each flow absorbs the whole homopolymer run of its base
        for (flowIndex = 0; flowIndex < flows.length && offset < sequence.length(); ++flowIndex) {
            if (bases[flowIndex] == (byte) sequence.charAt(offset)) {
                ++offset;
                flows[flowIndex] = (short)(FlowValueUtils.flowOffset + FlowValueUtils.oneMerFlow);
                while (offset < sequence.length() && bases[flowIndex] == (byte)sequence.charAt(offset)) {
                    ++offset;
                    flows[flowIndex] += FlowValueUtils.oneMerFlow;
                }
            }
            else {
                flows[flowIndex] = FlowValueUtils.flowOffset;
            }
        }
        return Arrays.copyOf(flows, flowIndex);
    }
    /**
     * Sums the absolute difference of rounded base counts over every shared position but the last.
     * At that last position only an excess in vector2 is added, so a longer tail in vector1 costs
     * nothing. For example, 482 and 252 round to 2 and 1 and add 1.
     */
    static int flowComputeDistance(final short[] vector1, final short[] vector2) {
        int distance = 0;
        int offset;
        for (offset = 0; offset < vector1.length - 1 && offset < vector2.length - 1; ++offset) {
            final int nBases2 = (int)(0.5 + (vector2[offset] - FlowValueUtils.flowOffset) / (float)FlowValueUtils.oneMerFlow);
            final int nBases1 = (int)(0.5 + (vector1[offset] - FlowValueUtils.flowOffset) / (float)FlowValueUtils.oneMerFlow);
            distance += ((nBases1 > nBases2) ? (nBases1 - nBases2) : (nBases2 - nBases1));
        }
        if (vector2[offset] > vector1[offset]) {
            distance += (int)(0.5 + (vector2[offset] - FlowValueUtils.flowOffset) / (float)FlowValueUtils.oneMerFlow) - (int)(0.5 + (vector1[offset] - FlowValueUtils.flowOffset) / (float)FlowValueUtils.oneMerFlow);
        }
        return distance;
    }
    /**
     * Skips the read's first homopolymer run, then, from one flow past startOffset, matches each
     * later run to the next flow carrying its base while tracking the largest value among flows
     * passed over. A flow exactly equal to targetFlow returns its run length at once. Otherwise 0
     * is returned if targetFlow does not exceed that skipped maximum, then the closest flow's run
     * length if within 28, and failing both targetFlow is rounded on its own, so 482 gives 2.
     */
    static int numBasesFromRecord(final byte targetBase, final short targetFlow, final byte[] bases, final short[] flows, final byte[] readBases, final int startOffset) {
        short maxNonMatchValue = 0;
        short bestMatchValue = 0;
        int bestMatchBases = -1;
        int bestBaseMatchDelta = 1073741824;
        int offset = 0;
        for (offset = 1; offset < readBases.length && readBases[offset] == readBases[0]; ++offset) {}
        int flowIndex = startOffset + 1;
        while (offset < readBases.length) {
            final byte runBase = readBases[offset];
            for (; flowIndex < flows.length && bases[flowIndex] != runBase; ++flowIndex) {
                if (maxNonMatchValue < flows[flowIndex]) {
                    maxNonMatchValue = flows[flowIndex];
                }
            }
            int nBases = 0;
            while (offset < readBases.length && runBase == readBases[offset]) {
                ++offset;
                ++nBases;
            }
            final int deltaFlow = Math.abs(flows[flowIndex] - targetFlow);
            if (0 == deltaFlow) {
                return nBases;
            }
            if (deltaFlow < bestBaseMatchDelta) {
                bestBaseMatchDelta = deltaFlow;
                bestMatchBases = nBases;
                bestMatchValue = flows[flowIndex];
            }
            ++flowIndex;
        }
        if (targetFlow <= maxNonMatchValue) {
            return 0;
        }
        if (Math.abs(bestMatchValue - targetFlow) < 28) {
            return bestMatchBases;
        }
        return (int)(0.5 + (targetFlow - FlowValueUtils.flowOffset) / (float)FlowValueUtils.oneMerFlow);
    }
    /**
     * Rounds each flow to a run length and appends that many copies of its base, stopping once
     * nBases characters are out. A positive flow is dropped if its base repeats the last accepted
     * base or has had a zero flow since then, and accepting a flow clears every zero mark. For
     * example, A positive, C zero, C positive appends only the A run.
     */
    static String reconstructSequenceFromFlow(final byte[] bases, final short[] flows, final int nBases) {
        final StringBuffer sb = new StringBuffer();
        int basesAppended = 0;
        int[] flowRange = null;
        int previousBaseIndex = -1;
        final boolean[] baseReset = new boolean[4];
        for (int recordOffset = 0; recordOffset < flows.length; ++recordOffset) {
            int nBasesThisFlow = 0;
            final int baseIndex = FlowValueUtils.fourBase[FlowValueUtils.base4Mask & bases[recordOffset]];
            if (null != flowRange) {
                nBasesThisFlow = (int)(0.5 + (flows[recordOffset] - flowRange[0]) / (double)(flowRange[1] - flowRange[0]));
            }
            else {
                nBasesThisFlow = (int)(0.5 + (flows[recordOffset] - FlowValueUtils.flowOffset) / (float)FlowValueUtils.oneMerFlow);
            }
            if (0 < nBasesThisFlow) {
                if (baseIndex == previousBaseIndex || baseReset[baseIndex]) {
                    continue;
                }
                previousBaseIndex = baseIndex;
                for (int resetIndex = 0; resetIndex < 4; ++resetIndex) {
                    baseReset[resetIndex] = false;
                }
            }
            else {
                baseReset[baseIndex] = true;
            }
            for (int newBaseOffset = 0; newBaseOffset < nBasesThisFlow; ++newBaseOffset) {
                sb.append((char)bases[recordOffset]);
                if (++basesAppended >= nBases) {
                    break;
                }
            }
            if (basesAppended >= nBases) {
                break;
            }
        }
        return sb.toString();
    }
    /**
     * Converts flows using the caller's calibration rather than the class constants, snapping run
     * lengths to sampleBarcode while still inside it. Returns null when too few bases result.
     */
    public static InterpretedFlow reconstructMolecularBarcodeFromFlow(final byte[] bases, final short[] flows, final String sampleBarcode, final int barcodeLength, final String darkBases, final int oneMerFlowValue, final int flowOffsetValue) {
        // For example, a sample barcode of 8, barcodeLength 10 and darkBases of 6 give a capacity of
        // 29, and at least 19 bases are required at the check below.
        final int maxBasesSane = sampleBarcode.length() + barcodeLength + darkBases.length() + FlowValueUtils.safetyLength;
        final InterpretedFlow interpretedFlow = new InterpretedFlow(maxBasesSane);
        int interpretedOffset = 0;
        int previousBaseIndex = -1;
        int recordOffset;
        for (recordOffset = 0; recordOffset < flows.length; ++recordOffset) {
            int nBases = 0;
            int nTheseBases = -1;
            final byte thisBase = bases[recordOffset];
            final int baseIndex = FlowValueUtils.fourBase[FlowValueUtils.base4Mask & thisBase];
            final float exactBases = (flows[recordOffset] - flowOffsetValue) / (float)oneMerFlowValue;
            nBases = (int)(0.5 + exactBases);
            if (0 < nBases) {
                // A positive call on the same slot as the previous positive call is skipped
                // entirely, being neither stored nor counted in interpretedOffset, and zero calls
                // leave previousBaseIndex unchanged.
                if (baseIndex == previousBaseIndex) {
                    continue;
                }
                previousBaseIndex = baseIndex;
            }
            // while still inside the sample barcode, snap the call to the expected run length when it
            // is within one base
            if (interpretedOffset < sampleBarcode.length() - 1) {
                nTheseBases = 0;
                int sampleBarcodeOffset = interpretedOffset;
                // Counts how many sample barcode characters from interpretedOffset onward repeat
                // thisBase.
                while (sampleBarcodeOffset < sampleBarcode.length() && (char)thisBase == sampleBarcode.charAt(sampleBarcodeOffset++)) {
                    ++nTheseBases;
                }
                // For example, exactBases 2.6 rounds to 3, but a sample barcode run of 2 lies within
                // 1.0, so 2 is used.
                if (1 <= nTheseBases && nTheseBases != nBases && 1.0 > Math.abs(nTheseBases - exactBases)) {
                    nBases = nTheseBases;
                }
            }
            // The stored ratio is the unsnapped exactBases, so the text InterpretedFlow builds
            // rounds it on its own, while interpretedOffset advances by the snapped count.
            interpretedFlow.add(thisBase, exactBases);
            if ((interpretedOffset += nBases) >= maxBasesSane) {
                break;
            }
        }
        if (interpretedOffset < sampleBarcode.length() + barcodeLength + darkBases.length() - FlowValueUtils.safetyLength) {
            return null;
        }
        return interpretedFlow;
    }
}
