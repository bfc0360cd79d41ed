/*
 * Removes sample and molecular barcodes from reads, working either on FASTQ text or on flow-signal
 * BAM records. In FASTQ mode each four-line record is searched for the dark-base linker: the bases
 * after it go to the output FASTQ, the bases before it go to a barcode FASTQ, and reads with no
 * hit are dropped. In BAM mode each record's flow values are turned into a molecular barcode,
 * which is stored in the XM tag. Records are then buffered per alignment start and strand and
 * collapsed by barcode through checkBarcodes, removeDuplicates and SequenceMerger before being
 * written with an index. Only adjacent records with the same reference and start are grouped, so
 * the input order decides the groups, and a shared counters array collects the error totals for
 * the final summary.
 */
package com.telvizo.barcodesplitter;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class BarcodeSplitter {

    public static final String darkBases = "GTGCTCTTCCGATCT";
    /**
     * Matches GTGCTC, then any number of T's, then any number of C's (zero included), then GATCT,
     * so the literal darkBases with its TT and CC also matches.
     */
    public static final String darkBasesRegExp = "GTGCTCT*C*GATCT";
    /**
     * The three constants below split darkBases into its characters 0-4, 5-9 and 10-14;
     * findDarkBasesLocation uses them as a fallback when neither the exact string nor the regex
     * gives a position.
     */
    public static final int darkBasesChunkLength = 5;
    public static final String darkBases1_5 = "GTGCT";
    public static final String darkBases6_10 = "CTTCC";
    public static final String darkBases11_15 = "GATCT";
    public static final int barcodeLength = 10;
    /**
     * Allowed distance, in bases, between the expected and the found start of the dark bases; the
     * exact match needs start >= prefix + 10 - 3, and a regex match needs start strictly between
     * prefix + 7 and prefix + 13.
     */
    public static final int barcodeOffsetWriggle = 3;
    static final int BUFFER_SIZE = 5 * 1024 * 1024;

    /**
     * Span of the dark bases in a sequence: start is inclusive and end is exclusive, and a
     * negative start means nothing usable was found.
     */
    static class Location {
        int start = -1;
        int end = -1;
        /**Goodness of match score: maximum - perfect match.*/
        int score = 0;
    }

    /**
     * Tries three searches in turn and keeps the first that yields a start. The first is the last
     * exact occurrence, accepted when it sits at or after prefix + 7. The second is the regex,
     * where the last match decides, so an out-of-window match after an in-window one resets start
     * to -1. The third is the chunk fallback, which has no window check. Example: barcode length 8
     * with an exact hit at 18 passes 15 <= 18 and gives end 33 and score 100.
     */
    private static Location findDarkBasesLocation (Pattern seqPattern, String sequence, 
            String sampleBarcode) {

        // With no sample barcode the prefix length is 0, so the windows become start >= 7 for an
        // exact hit and 7 < start < 13 for a regex hit.
        int barcodeLen = (null != sampleBarcode)? sampleBarcode.length(): 0;
        Location loc = new Location();

        loc.start = sequence.lastIndexOf(darkBases);

        if(barcodeLen + barcodeLength - barcodeOffsetWriggle <= loc.start) {
            loc.end = loc.start + darkBases.length();
            loc.score = 100;
            return loc;
        }

        // Reached when the exact string is missing or sits too early; if the exact string exists,
        // the regex matches it too, so the loop runs at least once.
        Matcher m = seqPattern.matcher(sequence);
        while(m.find()) {
            loc.start = m.start();
            if(barcodeLen + barcodeLength - barcodeOffsetWriggle < loc.start
                    && loc.start < barcodeLen + barcodeLength + barcodeOffsetWriggle) {
                loc.end = m.end();
            } else {
                loc.start = -1;
            }
        }

        if(0 > loc.start) {
            // fall back to locating individual chunks of the dark bases
            loc.start = sequence.lastIndexOf(darkBases1_5);
            if(0 > loc.start) {
                // The hit is shifted back by 5, the chunk's offset inside darkBases; if the chunk
                // is missing, -1 - 5 = -6 stays negative and falls through to the last chunk.
                loc.start = sequence.lastIndexOf(darkBases6_10) - darkBasesChunkLength;
                if(0 > loc.start) {
                    // Here the subtracted 10 equals the offset of GATCT inside darkBases. A miss
                    // gives -11, so start stays negative and end becomes 4, and callers must test
                    // start before using end.
                    loc.start = sequence.lastIndexOf(darkBases11_15) - barcodeLength;
                }
            }

            loc.end = loc.start + darkBases.length();
        }

        // Clamps end when a chunk-based start plus 15 runs past the sequence, so
        // substring(loc.end) in the callers stays in range.
        if(loc.end > sequence.length()) loc.end = sequence.length();

        return loc;
    }

    /**
     * Chooses the decoder by file suffix, ignoring case: gzip for .gz, the first entry only for
     * .zip, and plain bytes otherwise. InputStreamReader is built without a charset, so the
     * platform default applies, and a null path returns null.
     */
    static final BufferedReader createBufferedReader(String src) 
            throws FileNotFoundException, IOException {

        if(null == src) return null;

        File srcFile =  new File(src);
        BufferedReader reader = null;

        if(src.toLowerCase().endsWith(".gz")) {
            reader = new BufferedReader(
                    new InputStreamReader(new GZIPInputStream(
                            new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE))));
        } else if(src.toLowerCase().endsWith(".zip")) {
            ZipInputStream zipStream = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE));
            zipStream.getNextEntry(); // reads the archive's first entry
            reader = new BufferedReader(new InputStreamReader(zipStream));
        } else {
            reader = new BufferedReader( new InputStreamReader(
                    new BufferedInputStream(new FileInputStream(srcFile), BUFFER_SIZE)));
        }

        return reader;
    }

    /**
     * Writes one 4-line FASTQ record; with no quality string each base gets '!', which is Phred 0.
     */
    private static void writeBarcodeFastQ(
            BufferedWriter writer,
            String id, String barcode, String quality) throws IOException {

        StringBuffer sb = new StringBuffer();
        sb.append("@").append(id).append("\n");
        sb.append(barcode).append("\n");
        sb.append("+\n");
        if(null != quality) {
            sb.append(quality);
        } else {
            for(int i = 0; i < barcode.length(); ++i) sb.append('!');
        }
        sb.append("\n");

        writer.write(sb.toString());
    }

    /**
     * Expects strict four-line FASTQ records: header, sequence, plus line, quality. Reads without
     * dark bases are written to neither output.
     */
    public static void splitFromFASTQFile(String srcPath, String dstPath, String barcodePath)
    throws IOException {
        Pattern seqPattern = Pattern.compile(darkBasesRegExp);

        BufferedReader srcFastQ = createBufferedReader(srcPath);

        BufferedWriter dstFastQ = 
                new BufferedWriter(new FileWriter(dstPath), BUFFER_SIZE);

        BufferedWriter barcodeFastQ = 
                new BufferedWriter(new FileWriter(barcodePath), BUFFER_SIZE);

        String id;
        while(null != (id = srcFastQ.readLine())) {
            String seq = srcFastQ.readLine();
            String pls = srcFastQ.readLine();
            String quality = srcFastQ.readLine();

            // A null barcode means no sample prefix is expected before the molecular barcode.
            Location loc = findDarkBasesLocation(seqPattern, seq, null);

            // Example: start 10, end 25 gives a read that keeps sequence and quality from index 25
            // on, and a barcode record holding the first 10 bases and their qualities.
            if(0 <= loc.start) {
                dstFastQ.write(id); dstFastQ.newLine();
                dstFastQ.write(seq.substring(loc.end)); dstFastQ.newLine();
                dstFastQ.write(pls); dstFastQ.newLine();
                dstFastQ.write(quality.substring(loc.end)); dstFastQ.newLine();
                // The leading '@' is stripped because writeBarcodeFastQ prepends its own.
                writeBarcodeFastQ(barcodeFastQ, id.substring(1),
                        seq.substring(0, loc.start), quality.substring(0, loc.start));
            }
        }
        srcFastQ.close();
        dstFastQ.close();
        barcodeFastQ.close();
    }


    static final String extraTrimLeftKeyWord = "--extra-trim-left";

    /**
     * Levenshtein distance between s[offset, offset+len1) and all of t, kept in one row of
     * t.length+1 cells. x carries the current row's value for column j-1, and the previous row's
     * value for j-1 is read before it is overwritten. Example: "ACGT" against "AGT" gives 1, and
     * len1 0 returns t.length.
     */
    public static int editDistance(byte[] s, int offset, int len1, byte[] t) {
        int[] d = new int[t.length + 1];

        for (int i = 0; i <= len1; i++) {
            int x = i;
            for (int j = 0; j <= t.length; j++) {
                if (i == 0) {
                    d[j] = j;
                } else if (j > 0) {
                    int x2 = d[j-1];

                    // On a mismatch the cell is 1 + the minimum of diagonal, left and above; on a
                    // match it takes the diagonal as is.
                    if (s[offset + i-1] != t[j-1]) x2 = Math.min(Math.min(x2, x), d[j]) + 1;
                        // This line and the next run whether the bytes match or not, writing the
                        // finished cell for column j-1 and carrying column j forward.
                        d[j-1] = x;
                        x = x2;
                }
            }
            // The final column is stored only after the inner loop, because the lagged write above
            // stops at t.length - 1.
            if (i > 0) d[t.length] = x;
        }

        return d[t.length];
    }
    /**
     * Reads the number after "--extra-trim-left" in the CL attribute of program record "bc", e.g.
     * "... --extra-trim-left 3 -x" gives 3, as does a CL that ends with the number.
     */
    static int getNBasesSkipped(SAMFileHeader sfh){
        int nExtraTrimLeftBases = 0;
        SAMProgramRecord pr = sfh.getProgramRecord("bc");
        if (pr == null) return 0;  //no bc program i.e. file not
        //demultiplexed
        String sCL = pr.getAttribute("CL");
        if (sCL == null) return 0;

        int j = sCL.indexOf(extraTrimLeftKeyWord);
        if (j < 0) return 0;
        // The text after the keyword is trimmed, so the number ends at the next space or at the
        // end of the string; an empty or non-numeric token makes Integer.parseInt throw
        // NumberFormatException.
        String sBasesSkipped = sCL.substring(j+extraTrimLeftKeyWord.length()).trim();
        int k = sBasesSkipped.indexOf(' ');
        if (k < 0) k = sBasesSkipped.length();
        nExtraTrimLeftBases = Integer.parseInt(sBasesSkipped.substring(0, k));

        return nExtraTrimLeftBases;
    }
    /**
     * Needs the flow order on the first read group and at least one read group key sequence, or it
     * exits with status 1. Each record needs a ZM flow-value array, and the output path ends in
     * ".bam" so the index rename at the end lines up.
     */
    public static void splitFromBAMFile(
            String srcPath, String dstPath, String sampleBarcode,
            int distanceCutoff, int refineIteration) throws IOException {

        SamReader srcBAM = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS, 
                        SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                        .validationStringency(ValidationStringency.SILENT)
                        .open(new File(srcPath));


        SAMFileHeader srcSFH = srcBAM.getFileHeader();

        // Input that already carries a locatit program record is copied byte for byte, together
        // with its .bai, which must exist or the second copy throws.
        if(null != srcSFH.getProgramRecord("locatit")) {
            System.out.println("WARNING LocatIt: file already processed, copying input to output.");
            srcBAM.close();

            File srcFile = new File(srcPath);
            File dstFile = new File(dstPath);

            Files.copy(srcFile.toPath(), dstFile.toPath(), 
                            StandardCopyOption.REPLACE_EXISTING);

            File srcIdxFile = new File(srcPath + ".bai");
            File dstIdxFile = new File(dstPath + ".bai");

            Files.copy(srcIdxFile.toPath(), dstIdxFile.toPath(), 
                    StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        // Marks the output header so that running the program again on this output takes the copy
        // branch above.
        srcSFH.addProgramRecord( new SAMProgramRecord("locatit")); 
        int startsAfter = getNBasesSkipped(srcSFH);

        int barcodeLen = 0;

        Map<String,String> keySeqMap = new HashMap<String,String>();
        List<SAMReadGroupRecord> rgroups = srcSFH.getReadGroups();

        // barcodeLen is the longest key sequence. Without a sampleBarcode each read takes its read
        // group's key sequence, or the first one (kept under null) when its group has none.
        for(SAMReadGroupRecord rgr: rgroups) {
            String sampleSeq = rgr.getKeySequence();
            if(null != sampleSeq) {
                keySeqMap.put(rgr.getReadGroupId(), sampleSeq);
                if(sampleSeq.length() > barcodeLen) barcodeLen = sampleSeq.length();
                if(null == sampleBarcode) keySeqMap.putIfAbsent(null, sampleSeq);
            }
        }
        if(0 >= barcodeLen) {
            System.err.println(
                    "ERROR LocatIt: no sample barcode information in input BAM header. Unable to proceed.");
            System.exit(1);
        }
        int darkBasesStartPosition = barcodeLen + barcodeLength + darkBases.length() + barcodeOffsetWriggle;
        if(0 < startsAfter)  {
            darkBasesStartPosition = barcodeLen + startsAfter + barcodeOffsetWriggle;
        }
        // The first read group's flow order is used for every record, whatever its own read group.
        byte[] flowOrder = rgroups.get(0).getFlowOrder().getBytes();

        // The last argument of makeBAMWriter is the compression level, 0 here, and presorted is
        // true only for coordinate-sorted input, so other inputs are sorted by the writer.
        SAMFileWriterFactory sfwFactory = new SAMFileWriterFactory().setCreateIndex(true);
        SAMFileHeader.SortOrder sortOrder = srcSFH.getSortOrder();
        SAMFileWriter dstBAM = sfwFactory.makeBAMWriter(srcSFH, 
                (SAMFileHeader.SortOrder.coordinate == sortOrder), new File(dstPath), 0);

        int nRecord = 0;
        // 0 sampleBarcodeError, 1 moleculeBarcodeError, 2 darkBasesError, 3 mbErrorByRefMatchEDist1, 4 first base changed
        int[] counters = new int[5]; 

        // -1 makes the first record start a new group; that first flush finds both lists empty.
        int lastRI = -1, lastAPos = -1;
        ArrayList<InterpretedFlow> forwardFlows = new ArrayList<InterpretedFlow>();
        ArrayList<InterpretedFlow> reverseFlows = new ArrayList<InterpretedFlow>();

        Pattern seqPattern = Pattern.compile(darkBasesRegExp);

        for(SAMRecordIterator it = srcBAM.iterator(); it.hasNext();) {

            SAMRecord flowRecord = it.next();

            InterpretedFlow flow = tagRecordWithMolecularBarcode(
                    sampleBarcode, distanceCutoff, refineIteration, keySeqMap, flowOrder, counters, seqPattern,
                    flowRecord);

            // Records whose flow cannot be interpreted are skipped: they are not written and not
            // counted in nRecord.
            if(null == flow) continue;
            
            byte[] bFirstUnalignedBases= flow.getRecordBeginning();                        
            // Needs at least 3 leading bases, fewer than the read length, so the shifted
            // comparison below reads at most index length and stays inside the read.
            if ((bFirstUnalignedBases != null) && (bFirstUnalignedBases.length >=3)&&(bFirstUnalignedBases.length <flowRecord.getReadLength())){
                byte[] bReadBases = flowRecord.getReadBases();
                boolean bEqual=true;
                //check if first bases match the fist bases of the read
                for (int iFirst=0; iFirst < bFirstUnalignedBases.length;++iFirst){
                    if (bReadBases[iFirst] == bFirstUnalignedBases[iFirst]){continue;}
                    bEqual=false;break;                    
                }
                if (!bEqual){
                    //now check if first unaligned bases match the read shifted by one base
                    bEqual=true;
                    for (int iFirst=0; iFirst < bFirstUnalignedBases.length;++iFirst){
                        if (bReadBases[iFirst+1] == bFirstUnalignedBases[iFirst]){continue;}
                        bEqual=false;break;                    
                    }
                    // Example: leading bases ACG and read TACGG... fail the direct test but match
                    // at shift one, so the read becomes NACGG... and counters[4] goes up.
                    if (bEqual) {
                        bReadBases[0]='N';
                        flowRecord.setReadBases(bReadBases);         
                        ++counters[4];
                    }
                }
            }
            
        int aFlags = flowRecord.getFlags();
            // Bit 0x10 is the SAM reverse-strand flag.
            boolean plusStrand = 0 == (aFlags & 0x10); 

            int refIdx = flowRecord.getReferenceIndex();
            int aPos = flowRecord.getAlignmentStart();
            // Any change of reference or start flushes both strands, so records at one position
            // must be adjacent to be collapsed together.
            if(lastRI != refIdx || lastAPos != aPos) {
                //we are starting new position, 
                //flush what we have for previous position
                if(0 < forwardFlows.size()) {
                    // Yields one record per molecular-barcode group; groups of one keep their
                    // original record.
                    ArrayList<SAMRecord> dedupedFlows = removeDuplicates(forwardFlows, counters);

                    for(SAMRecord rec: dedupedFlows) dstBAM.addAlignment(rec);
                             
                    // For batches over 100000 flows a diagnostic table is written to the temporary
                    // folder, named after the record that triggered the flush.
                    if(forwardFlows.size() > 100000) {
                        BufferedWriter bw = 
                                new BufferedWriter(new FileWriter(new File(System.getProperty("java.io.tmpdir"),
                                        "BC_chr" + (refIdx+1) + "_" + aPos + "+.tab")));
                        printRawBarcodesForLocation(flowOrder, forwardFlows, bw);
                        printDedupedRecords(dedupedFlows, bw);
                        bw.close();
                    }
                    forwardFlows.clear();
                }
                if(0 < reverseFlows.size()) {
                    ArrayList<SAMRecord> dedupedFlows = removeDuplicates(reverseFlows, counters);

                    for(SAMRecord rec: dedupedFlows) dstBAM.addAlignment(rec);
                            
                    if(reverseFlows.size() > 100000) {
                        BufferedWriter bw2 = new BufferedWriter(new FileWriter(new File(System.getProperty("java.io.tmpdir"),
                                "BC_chr" + (refIdx+1) + "_" + aPos + "-.tab")));
                        printRawBarcodesForLocation(flowOrder,reverseFlows, bw2);
                        printDedupedRecords(dedupedFlows, bw2);
                        bw2.close();
                    }
                    reverseFlows.clear();
                }
                lastRI = refIdx;
                lastAPos = aPos;
            }

            // Records with a negative reference index are tagged and counted in nRecord, but they
            // join neither list and so are never written.
            if(0 <= refIdx) {
                if(plusStrand) {
                    forwardFlows.add(flow); 
                } else {
                    reverseFlows.add(flow);
                }
            
            }

            ++nRecord;
        }

        //Flush rest
        if(0 < forwardFlows.size()){
            ArrayList<SAMRecord> dedupedFlows = removeDuplicates(forwardFlows, counters);

            for(SAMRecord rec: dedupedFlows) dstBAM.addAlignment(rec);
        }

        if(0 < reverseFlows.size()){
            ArrayList<SAMRecord> dedupedFlows = removeDuplicates(reverseFlows, counters);

            for(SAMRecord rec: dedupedFlows) dstBAM.addAlignment(rec);
        }

        System.out.print("N records: " + nRecord + ", sample barcode errors: " + counters[0]
                + ", molecular barcode errors: " + counters[1]
                        + ", dark bases errors: " + counters[2]
                                + ", # edit dist 1: " + counters[3]
                                        + ", # first bases changed: " + counters[4]    
                                        + ", model params: " + distanceCutoff + ", " + refineIteration
                                        + ", date: "+ new Date());
        srcBAM.close();
        dstBAM.close();

        // The writer's index is named by swapping the final letter, e.g. out.bam becomes out.bai,
        // and it is then copied to out.bam.bai.
        String dstIndexPath = dstPath.substring(0, dstPath.length()-1) + "i";
        String dstIndexPath2 = dstPath + ".bai";
        Files.copy(Paths.get(dstIndexPath), Paths.get(dstIndexPath2),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns null when no flow can be reconstructed. Otherwise it updates counters 0, 1 and 2,
     * sets XM and attaches the record to the flow. The barcode is never null here, since at least
     * one key sequence exists or sampleBarcode is given.
     */
    private static InterpretedFlow tagRecordWithMolecularBarcode(
            String sampleBarcode, int distanceCutoff, int refineIteration, 
            Map<String, String> keySeqMap,
            byte[] flowOrder, int[] counters, Pattern seqPattern, SAMRecord flowRecord) {
        short[] flowValues = (short[]) flowRecord.getAttribute("ZM");

        String rgroup = (String) flowRecord.getAttribute("RG");

        String barcode = (null == sampleBarcode)? 
                keySeqMap.getOrDefault(rgroup, keySeqMap.get(null))
                : sampleBarcode;    

        InterpretedFlow flow = FlowValueUtils.reconstructMolecularBarcodeFromFlow(
                flowOrder, flowValues, barcode, barcodeLength, darkBases, distanceCutoff, refineIteration);
        if(null == flow) return null;
            
        String sequence = flow.toString();


        // A read without the expected sample prefix is only counted; it still gets a molecular
        // barcode below.
        if(!sequence.startsWith(barcode)) {
            ++counters[0];
        }

        Location loc = findDarkBasesLocation(seqPattern, sequence, barcode);
        flow.setBounds(barcode.length(), loc.start, loc.end);

        // Example: with an 8-base sample barcode the dark bases must start after 15, and a start
        // of 18 makes XM the 10 bases at indices 8 to 17.
        boolean found = barcode.length() + barcodeLength - barcodeOffsetWriggle < loc.start;
            
        if(!found) ++counters[1];

        flowRecord.setAttribute("XM", found? sequence.substring(barcode.length(), loc.start): "N");

        // Counted against the exact linker anywhere in the sequence, apart from the regex or chunk
        // matches that locate it.
        if(0 > sequence.indexOf(darkBases)) ++counters[2];

        flow.setRecord(flowRecord);
            
        return flow;
    }

    /**
     * Group ids come from checkBarcodes. Each id is the index of the group's first member, so
     * scanning from i onward finds all members.
     */
    private static ArrayList<SAMRecord> removeDuplicates(
            ArrayList<InterpretedFlow> flows, int[] counters) throws IOException {

        ArrayList<SAMRecord> dedupFlows = new ArrayList<SAMRecord>();

        counters[3] += checkBarcodes(flows);

        // Built from all flows at this position and passed into every merge of a multi-member
        // group below.
        SAMRecord supplemental = SequenceMerger.mergeByRefMatch(flows, null);

        for(int i = 0; i < flows.size(); ++i) {
            if(i != flows.get(i).mbcGroup) continue;
            //This read is representative of a group of duplicates

            ArrayList<InterpretedFlow> group = new ArrayList<InterpretedFlow>();
            for(int j = i; j < flows.size(); ++j) {
                InterpretedFlow flow = flows.get(j);
                if(flow.mbcGroup == i) group.add(flow);
            }

            if(1 == group.size()) {
                SAMRecord rec = flows.get(i).getRecord();
                rec.setAttribute("XI", new Integer(group.size()));
                // rd uses the same bracketed format that List.toString gives merged groups, e.g.
                // [r1] here versus [r1, r2].
                rec.setAttribute("rd", "[" + rec.getReadName() + "]");
                dedupFlows.add(rec);
                continue;
            } 

            SAMRecord merged = SequenceMerger.mergeByRefMatch(group, supplemental);
            merged.setAttribute("XI", new Integer(group.size()));
            ArrayList<String> metaReadNames = new ArrayList<String>(flows.size() - 1);
            for(int j = 0; j < group.size(); ++j) 
                metaReadNames.add(group.get(j).getRecord().getReadName());
            merged.setAttribute("rd", metaReadNames.toString());
            dedupFlows.add(merged);
        }

        return dedupFlows;
    }

    /**
     * Writes one tab-separated line per record: index, XI count, two empty columns, CIGAR, length
     * and sequence; each record must carry an XI tag.
     */
    private static void printDedupedRecords(
            ArrayList<SAMRecord> dedupedFlows, 
            BufferedWriter bw) throws IOException {

        for(int i = 0; i < dedupedFlows.size(); ++i) {
            SAMRecord rec = dedupedFlows.get(i);
            StringBuffer sb = (null != bw)? new StringBuffer(): null;
            String seq = rec.getReadString();
            int count = (Integer) rec.getAttribute("XI");
            sb.append(i).append("\t").append(count).append("\t").append("\t");
            sb.append("\t").append(rec.getCigarString())
            .append("\t").append(seq.length())
            .append("\t").append(seq);
            sb.append("\n");
            bw.write(sb.toString());
        }
    }

    /**
     * Writes one diagnostic line per flow. The sequence is split at flow.start and flow.stop when
     * stop > start, followed by the CIGAR, the stored bases, the bases rebuilt from ZM, and each
     * flow value as base:value. The value at index start is marked ##, at stop @@ and at the ZF
     * index **. Each record must carry a ZF tag, since it is unboxed to int.
     */
    private static void printRawBarcodesForLocation(
            byte[] flowOrder, ArrayList<InterpretedFlow> flows, BufferedWriter bw) throws IOException{
        for(int i = 0; i < flows.size(); ++i) {
            InterpretedFlow flow = flows.get(i);
            StringBuffer sb = new StringBuffer();
            String seq = flow.toString();
            if(flow.stop > flow.start) {
                sb.append(flow.mbcGroup).append("\t");
                sb.append(seq.substring(0, flow.start)).append("\t")
                .append(seq.substring(flow.start, flow.stop)).append("\t")
                .append(seq.substring(flow.stop, seq.length()));
            } else sb.append(flow.mbcGroup).append("\t").append(seq).append("\t\t");

            SAMRecord rec = flow.getRecord();
            int efIndex = rec.getIntegerAttribute("ZF");
            String bases = rec.getReadString();
            short[] flowValues = (short[]) flow.getRecord().getAttribute("ZM");
            String rebuiltBases = FlowValueUtils.reconstructSequenceFromFlow(flowOrder, flowValues, 500);

            sb.append("\t").append(rec.getCigarString())
            .append("\t").append(bases.length())
            .append("\t").append(bases);
            sb.append("\t").append(rebuiltBases.length())
            .append("\t").append(rebuiltBases);            

            if(0 <= flow.mbcGroup) {
                for(int j = 0; j < flowValues.length; ++j) {
                    sb.append("\t").append((char)flowOrder[j]).append(":").append(flowValues[j]);
                    if(j == flow.start) sb.append("##");
                    if(j == flow.stop) sb.append("@@");
                    if(j == efIndex) sb.append("**");
                }
            }
            sb.append("\n");
            bw.write(sb.toString());
        }
        // The blank line separates the raw table from the deduplicated table written after it.
        bw.write("\n");
    }

    /**
     * Assigns each flow an mbcGroup equal to the index of the first flow it joined. A flow joins a
     * group on identical bytes or when isSame holds. Pairs one edit apart stay in separate groups
     * and are only counted, so one flow can add to the count several times.
     */
    private static int checkBarcodes(ArrayList<InterpretedFlow> flows) {

        int mbcDuplicates = 0;
        int hi = -1; // index skipped during comparison; never set

        int nFlows = flows.size();
        for(int i = 0; i < nFlows; ++i) {
            InterpretedFlow flow1 = flows.get(i);

            // A flow still ungrouped when reached as flow1 starts a new group at its own index,
            // including one marked -2.
            if(0 > flow1.mbcGroup) flow1.mbcGroup = i;

            byte[] bases1 = flow1.getBytes();
            for(int j = i+1; j < nFlows; ++j) {
                InterpretedFlow flow2 = flows.get(j);
                if(j == hi) continue;

                if(0 > flow2.mbcGroup) {
                    byte[] bases2 = flow2.getBytes();
                    if(null == bases2) flow2.mbcGroup = -2;
                    else {
                        if(Arrays.equals(bases1, bases2)) flow2.mbcGroup = flow1.mbcGroup;
                        else {
                            //bases differ: count barcodes one edit apart
                            if(!flow1.isSame(flow2)) {
                                // Compares flow1's first min(length) bytes against all of flow2's
                                // bytes. Example: ACGTACGTAC against ACGTACGTAA gives 1 and is
                                // counted but not merged.
                                int editDist = 
                                        editDistance(bases1, 0, 
                                                (flow1.length() < flow2.length())? flow1.length(): flow2.length(), 
                                                bases2);
                                if(1 == editDist) ++mbcDuplicates;

                            } else flow2.mbcGroup = flow1.mbcGroup;
                        }
                    }
                }
            }
        }

        return mbcDuplicates;
    }

    /**
     * Three arguments run FASTQ mode. Four or five run BAM mode with distanceCutoff,
     * refineIteration and an optional sample barcode. Non-numeric numbers make Integer.parseInt
     * throw, and any other count prints usage and exits with 1.
     */
    public static void main(String[] args) throws IOException {
        if(3 == args.length) {
            splitFromFASTQFile(args[0], args[1], args[2]);
        } else if(4 == args.length || 5 == args.length) {
            splitFromBAMFile(args[0], args[1], (5 == args.length)? args[4]: null,
                    Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        } else {
            System.err.println("Usage: java -jar barcodesplitter.jar in.fastq[.gz|.zip] out.fastq barcodes.fastq\n"
                    + "   or: java -jar barcodesplitter.jar in.bam out.bam distanceCutoff refineIteration [sampleBarcode]");
            System.exit(1);
        }
    }
}
