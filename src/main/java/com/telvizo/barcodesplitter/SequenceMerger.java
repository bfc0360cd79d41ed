/*
 * Builds a consensus from a group of aligned reads and returns the group member whose bases lie
 * closest to it. mergeByRefMatch places each read's matched bases on a shared reference grid,
 * walking every cigar in step across the boundaries findCommonCigarBoundaries finds common to the
 * group, and assembles a cigar from those steps. mergeByCounts then votes column by column with
 * per-read weights, and each record's read bases are compared to the consensus by edit distance.
 * The optional candidate alignment adds bases to the vote but is never returned.
 */
package com.telvizo.barcodesplitter;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SequenceMerger
{
    /**
     * i2b lists bases by slot. b2i, indexed with bMask applied to a base byte, gives the slot
     * counted in mergeByCounts' five-entry vote arrays.
     */
    static final byte[] i2b = { 'A', 'C', 'G', 'T', 'N' };
    static final int bMask = 7;
    static final int[] b2i = { -1, 0, -1, 1, 3, -1, 4, 2 };
    
    /**
     * Returns null only when cloning the template fails. Otherwise it returns the record with the
     * least edit distance to the consensus, the earliest on ties, or the template clone if no
     * distance beats the initial sentinel.
     */
    static SAMRecord mergeByRefMatch(final ArrayList<InterpretedFlow> records, final SAMRecord candidateAlign) {
        final ArrayList<AnnotatedCigarElement> boundaries = findCommonCigarBoundaries(records);
        SAMRecord primaryRecord = createSAMRecordTemplate(records);
        if (null == primaryRecord) {
            return null;
        }
        final boolean hasCandidate = null != candidateAlign;
        // Records vote with weight 2 and the candidate with weight 1.
        final int[] counts = new int[records.size() + (hasCandidate ? 1 : 0)];
        for (int i = 0; i < records.size(); ++i) {
            counts[i] = 2;
        }
        if (hasCandidate) {
            counts[records.size()] = 1;
        }
        final byte[][] refBases = new byte[records.size() + (hasCandidate ? 1 : 0)][];
        final byte[][] refQual = new byte[records.size() + (hasCandidate ? 1 : 0)][];
        // Per read: index of the next cigar element, reference position reached, cursor into the
        // read bases, and cursor into the grid.
        final int[] cigarOffsets = new int[records.size() + (hasCandidate ? 1 : 0)];
        final int[] offsets = new int[records.size() + (hasCandidate ? 1 : 0)];
        final int[] observedReadOffset = new int[records.size() + (hasCandidate ? 1 : 0)];
        final int[] resultReadOffset = new int[records.size() + (hasCandidate ? 1 : 0)];
        // The candidate, last, is laid onto the reference like the records.
        for (int j = 0; j < refBases.length; ++j) {
            final SAMRecord currentRecord = (j < records.size()) ? records.get(j).getRecord() : candidateAlign;
            final int recordLength = currentRecord.getCigar().getReferenceLength();
            offsets[j] = currentRecord.getAlignmentStart();
            // Column 0 is the earliest alignment start. Arrays start zeroed, and reference
            // positions that no M element fills stay 0, which mergeByCounts treats as gaps.
            resultReadOffset[j] = offsets[j] - primaryRecord.getAlignmentStart();
            refBases[j] = new byte[resultReadOffset[j] + recordLength];
            refQual[j] = new byte[resultReadOffset[j] + recordLength];
        }
        final Cigar resultCigar = new Cigar();
        // Makes one pass per common boundary plus a final pass whose boundary lies beyond any
        // position, so every remaining element is consumed.
        for (int boundaryIndex = 0; boundaryIndex <= boundaries.size(); ++boundaryIndex) {
            int shortestInsert = -1;
            int firstOplen = 0;
            CigarOperator matchOp = null;
            final int boundaryPosition = (boundaryIndex < boundaries.size()) ? boundaries.get(boundaryIndex).position : 1073741824;
            for (int k = 0; k < refBases.length; ++k) {
                final SAMRecord record = (k < records.size()) ? records.get(k).getRecord() : candidateAlign;
                final byte[] bases = record.getReadBases();
                final byte[] quality = record.getBaseQualities();
                final Cigar cigar = record.getCigar();
                int recordInsert = 0;
                int recordMatch = 0;
                CigarOperator recordoper = null;
                // walk this record's cigar up to the current boundary, projecting its bases onto the reference
                while (cigarOffsets[k] < cigar.numCigarElements()) {
                    final CigarElement cigarElement = cigar.getCigarElement(cigarOffsets[k]);
                    if (null != cigarElement) {
                        final int refLen = AnnotatedCigarElement.refCigarElementLength(cigarElement);
                        // An element is consumed only if its end does not pass the boundary, and a
                        // later pass takes the rest.
                        if (boundaryPosition < offsets[k] + refLen) {
                            break;
                        }
                        offsets[k] += refLen;
                        ++cigarOffsets[k];
                        // Operators other than I, S, M and D only advance the reference position.
                        final CigarOperator op = cigarElement.getOperator();
                        switch (op) {
                            case I: {
                                // An insertion ending exactly at the boundary is also reported for
                                // the merged cigar.
                                observedReadOffset[k] += cigarElement.getLength();
                                if (boundaryPosition == offsets[k]) {
                                    recordInsert = cigarElement.getLength();
                                }
                                break;
                            }
                            case S: {
                                observedReadOffset[k] += cigarElement.getLength();
                                break;
                            }
                            case M: {
                                for (int iBase = 0; iBase < cigarElement.getLength(); ++iBase) {
                                    refBases[k][resultReadOffset[k]] = bases[observedReadOffset[k]];
                                    refQual[k][resultReadOffset[k]++] = quality[observedReadOffset[k]++];
                                }
                                recordMatch += cigarElement.getLength();
                                recordoper = op;
                                break;
                            }
                            case D: {
                                // A deletion advances the reference cursor only, leaving zero gap
                                // bytes.
                                resultReadOffset[k] += cigarElement.getLength();
                                if (boundaryPosition == offsets[k]) {
                                    // A deletion ending at the boundary becomes the reported
                                    // operator, with its own length, only when no match came first
                                    // in this pass.
                                    if (null == recordoper) {
                                        recordoper = op;
                                        recordMatch = cigarElement.getLength();
                                        break;
                                    }
                                    break;
                                }
                                // A deletion short of the boundary only lengthens the reported
                                // run.
                                recordMatch += cigarElement.getLength();
                                break;
                            }
                        }
                    }
                }
                // Across records, a D run replaces the choice when none is made yet or it is
                // shorter, and an M run when it is longer, so record order matters. For example, M
                // 10 then D 3 gives D 3, while D 3 then M 10 gives M 10.
                if (null != recordoper) {
                    switch (recordoper) {
                        case D: {
                            if (null == matchOp || firstOplen > recordMatch) {
                                firstOplen = recordMatch;
                                matchOp = recordoper;
                                break;
                            }
                            break;
                        }
                        case M: {
                            if (firstOplen < recordMatch) {
                                firstOplen = recordMatch;
                                matchOp = recordoper;
                                break;
                            }
                            break;
                        }
                    }
                }
                if (0 >= recordInsert) {
                    continue;
                }
                // The merged insertion is the shortest positive insertion among records at this
                // boundary.
                if (0 > shortestInsert || shortestInsert > recordInsert) {
                    shortestInsert = recordInsert;
                }
            }
            if (null != matchOp) {
                resultCigar.add(new CigarElement(firstOplen, matchOp));
            }
            if (0 < shortestInsert) {
                resultCigar.add(new CigarElement(shortestInsert, CigarOperator.I));
            }
        }
        // With tiebreakLimit 1 a column needs summed weight of at least 2, so one record alone is
        // kept but the candidate alone is dropped. For example, the candidate's A against one
        // record's C gives C 2 and A 1, and C wins.
        final byte[][] mergedBases = mergeByCounts(refBases, refQual, null, counts, 1);
        int nearestEditDistance = 1073741824;
        // Only records compete here, and a tie keeps the earlier one.
        for (int j = 0; j < records.size(); ++j) {
            final SAMRecord record = records.get(j).getRecord();
            final byte[] bases = record.getReadBases();
            final int thisEditDistance = BarcodeSplitter.editDistance(mergedBases[0], 0, mergedBases[0].length, bases);
            if (nearestEditDistance > thisEditDistance) {
                nearestEditDistance = thisEditDistance;
                primaryRecord = record;
            }
        }
        return primaryRecord;
    }
    
    /**
     * Clones the longest read, the first one on ties, and moves its alignment start to the
     * earliest start in the group. A clone failure prints the trace and gives null.
     */
    private static SAMRecord createSAMRecordTemplate(final ArrayList<InterpretedFlow> records) {
        SAMRecord returnRecord = null;
        int longestRead = -1;
        int longestReadIndex = -1;
        for (int i = 0; i < records.size(); ++i) {
            final SAMRecord currentRecord = records.get(i).getRecord();
            final int readLength = currentRecord.getReadLength();
            if (readLength > longestRead) {
                longestRead = readLength;
                longestReadIndex = i;
            }
        }
        int firstRead = 1073741824;
        int lastRead = 0;
        for (int i = 0; i < records.size(); ++i) {
            final SAMRecord currentRecord = records.get(i).getRecord();
            final int alignmentStart = currentRecord.getAlignmentStart();
            if (firstRead > alignmentStart) {
                firstRead = alignmentStart;
            }
            final int alignmentEnd = alignmentStart + currentRecord.getReadLength();
            if (lastRead < alignmentEnd) {
                lastRead = alignmentEnd;
            }
        }
        try {
            returnRecord = (SAMRecord)records.get(longestReadIndex).getRecord().clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
        returnRecord.setAlignmentStart(firstRead);
        return returnRecord;
    }
    
    /**
     * For each record, records the reference end of every element with positive reference length,
     * tagged with the record's index, and sorts these by the elements' own ordering. Adjacent
     * entries at the same position form a group, and only a group of exactly records.size()
     * entries yields a boundary. That boundary holds the element isSameCigarElementAnnotated
     * matches most often, the first to reach the top count on ties. The count fields of the
     * entries are changed in place.
     */
    private static ArrayList<AnnotatedCigarElement> findCommonCigarBoundaries(final ArrayList<InterpretedFlow> records) {
        final ArrayList<AnnotatedCigarElement> cigarBoundaryInformation = new ArrayList<AnnotatedCigarElement>();
        for (int i = 0; i < records.size(); ++i) {
            final SAMRecord currentRecord = records.get(i).getRecord();
            final Cigar recordCigar = currentRecord.getCigar();
            int currentStart = currentRecord.getAlignmentStart();
            for (int j = 0; j < recordCigar.numCigarElements(); ++j) {
                final CigarElement currentElement = recordCigar.getCigarElement(j);
                final int cigarLength = AnnotatedCigarElement.refCigarElementLength(currentElement);
                if (0 < cigarLength) {
                    currentStart += cigarLength;
                    cigarBoundaryInformation.add(new AnnotatedCigarElement(currentElement, currentStart, i));
                }
            }
        }
        Collections.sort(cigarBoundaryInformation);
        // keep only the boundary positions shared by every record
        int startOfSameConsequtiveCigar = 0;
        int countSameConsequtiveCigar = 1;
        AnnotatedCigarElement evaluateCigarElement = cigarBoundaryInformation.get(0);
        final ArrayList<AnnotatedCigarElement> preferredCigars = new ArrayList<AnnotatedCigarElement>();
        // The pass at k == size() closes the last group.
        for (int k = 1; k <= cigarBoundaryInformation.size(); ++k) {
            final AnnotatedCigarElement acc = (k < cigarBoundaryInformation.size()) ? cigarBoundaryInformation.get(k) : null;
            // Once a group reaches records.size() entries it stops growing, so a further entry at
            // the same position starts a new group.
            if (null != acc && evaluateCigarElement.position == acc.position && countSameConsequtiveCigar != records.size()) {
                ++countSameConsequtiveCigar;
            }
            else {
                if (countSameConsequtiveCigar == records.size()) {
                    int maxOccurCount = 0;
                    AnnotatedCigarElement maxOccurrences = null;
                    final ArrayList<AnnotatedCigarElement> elementThisPosition = new ArrayList<AnnotatedCigarElement>();
                    for (int loop = startOfSameConsequtiveCigar; loop < k; ++loop) {
                        AnnotatedCigarElement matchWith = null;
                        for (final AnnotatedCigarElement trialMatchEntry : elementThisPosition) {
                            if (cigarBoundaryInformation.get(loop).isSameCigarElementAnnotated(trialMatchEntry)) {
                                matchWith = trialMatchEntry;
                                break;
                            }
                        }
                        if (null == matchWith) {
                            matchWith = cigarBoundaryInformation.get(loop);
                            elementThisPosition.add(matchWith);
                        }
                        ++matchWith.count;
                        if (maxOccurCount < matchWith.count) {
                            maxOccurCount = matchWith.count;
                            maxOccurrences = matchWith;
                        }
                    }
                    preferredCigars.add(maxOccurrences);
                }
                evaluateCigarElement = acc;
                countSameConsequtiveCigar = 1;
                startOfSameConsequtiveCigar = k;
            }
        }
        return preferredCigars;
    }
    
    static byte[][] mergeByCounts(final byte[][] inputBases, final byte[][] inputQuals, final int[] histogram, final int[] counts, final int tiebreakLimit) {
        final int nAlign = inputBases.length;
        int outLength = 0;
        for (int i = 0; i < inputBases.length; ++i) {
            if (outLength < inputBases[i].length) {
                outLength = inputBases[i].length;
            }
        }
        // Output buffers hold twice the longest input.
        final byte[] outBase = new byte[2 * outLength];
        final byte[] outQual = new byte[2 * outLength];
        final int[] inputOffsets = new int[inputBases.length];
        boolean done = false;
        outLength = 0;
        // column-wise weighted vote; zero bytes are gaps and are skipped
        while (!done) {
            final int[] baseCounts = new int[5];
            final byte[] baseQuals = new byte[5];
            int sum = 0;
            int maxCount = 0;
            int iMax = 0;
            done = true;
            for (int j = 0; j < nAlign; ++j) {
                if (inputOffsets[j] < inputBases[j].length) {
                    done = false;
                    // A gap byte only advances that input, so it casts no vote this round and its
                    // next base joins the following column.
                    if (0 == inputBases[j][inputOffsets[j]]) {
                        ++inputOffsets[j];
                    }
                    else {
                        final byte b = inputBases[j][inputOffsets[j]];
                        final byte q = inputQuals[j][inputOffsets[j]];
                        final int baseIndex = SequenceMerger.b2i[SequenceMerger.bMask & b];
                        // With null counts every input weighs 1.
                        if (null != counts) {
                            baseCounts[baseIndex] += counts[j];
                            sum += counts[j];
                        }
                        else {
                            ++baseCounts[baseIndex];
                            ++sum;
                        }
                        // Each base keeps its best quality. The first base to exceed the running
                        // maximum writes itself and that quality into the current column, and iMax
                        // records the input that last did so.
                        if (q > baseQuals[baseIndex]) {
                            baseQuals[baseIndex] = q;
                        }
                        if (baseCounts[baseIndex] > maxCount) {
                            maxCount = baseCounts[baseIndex];
                            outBase[outLength] = b;
                            outQual[outLength] = baseQuals[baseIndex];
                            iMax = j;
                        }
                        ++inputOffsets[j];
                    }
                }
            }
            // A column is kept only when summed weight exceeds tiebreakLimit, and otherwise the
            // next round overwrites it.
            if (tiebreakLimit < sum) {
                if (maxCount < sum) {
                    // realign disagreeing inputs by a single base shift when that matches the consensus
                    final byte[] alignBases = inputBases[iMax];
                    final int consBase = inputOffsets[iMax] - 1;
                    for (int j = 0; j < nAlign; ++j) {
                        final int currBase = inputOffsets[j] - 1;
                        // An input whose last base differs skips one base when its next two match
                        // the leader's current and next, and steps back one when its current and
                        // next match the leader's next two. For example, with the leader at A in
                        // ACG and the input at T in TAC, the following A, C match, so the input
                        // skips T.
                        if (outBase[outLength] != inputBases[j][currBase]) {
                            if (consBase + 1 < alignBases.length && currBase + 2 < inputBases[j].length && alignBases[consBase] == inputBases[j][currBase + 1] && alignBases[consBase + 1] == inputBases[j][currBase + 2]) {
                                ++inputOffsets[j];
                            }
                            else if (consBase + 2 < alignBases.length && currBase + 1 < inputBases[j].length && alignBases[consBase + 1] == inputBases[j][currBase] && alignBases[consBase + 2] == inputBases[j][currBase + 1]) {
                                --inputOffsets[j];
                            }
                        }
                    }
                }
                ++outLength;
            }
        }
        // Slot 0 holds the bases and slot 1 the qualities, both trimmed to the kept columns.
        final byte[][] returnVal = { new byte[outLength], null };
        returnVal[0] = Arrays.copyOf(outBase, outLength);
        returnVal[1] = Arrays.copyOf(outQual, outLength);
        return returnVal;
    }
    
    /**
     * Runs mergeByCounts 1000 times on three fixed reads weighted 1, 2 and 4 with tiebreakLimit 0,
     * using the read text as quality bytes, then prints the inputs and the last result.
     */
    public static void main(final String[] args) {
        final String[] testSequences = { "AAAGCTTCTATCCGATCA", "AGAGACTTCTTCCGATCTC", "AAAGACTTCTTCCGATC" };
        final String[] testQuals = { "AAAGCTTCTATCCGATCA", "AGAGACTTCTTCCGATCTC", "AAAGACTTCTTCCGATC" };
        final int[] testCounts = { 1, 2, 4 };
        final byte[][] inputSequences = new byte[testSequences.length][];
        final byte[][] inputQuals = new byte[testQuals.length][];
        for (int i = 0; i < testSequences.length; ++i) {
            inputSequences[i] = testSequences[i].getBytes();
            inputQuals[i] = testQuals[i].getBytes();
        }
        byte[][] result = null;
        for (int i = 0; i < 1000; ++i) {
            result = mergeByCounts(inputSequences, inputQuals, null, testCounts, 0);
        }
        for (int i = 0; i < testSequences.length; ++i) {
            System.out.println(testCounts[i] + ": " + testSequences[i]);
        }
        System.out.println("m: " + new String(result[0]) + "\nq: " + new String(result[1]));
    }
}
