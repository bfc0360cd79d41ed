/*
 * Checks the barcode splitter end to end through its main entry point on FASTQ (plain, zip and
 * multi-member gzip) and BAM inputs, plus its merge and comparison helpers directly. The FASTQ and
 * BAM tests write inputs into a per-test temporary folder, run main and compare what lands in the
 * output files. The BAM records carry a ZM tag built by simulating flows of the read group's key,
 * the barcode, BarcodeSplitter.darkBases and the read, so the splitter can recover the barcode
 * from flows. The smaller tests drive SequenceMerger, InterpretedFlow, editDistance and
 * getNBasesSkipped with hand-built records.
 */
package com.telvizo.barcodesplitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BarcodeSplitterTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so fixed names such
     * as out.fastq can be reused across tests without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a bare file name inside the temporary folder; every input and output path in these
     * tests goes through here.
     */
    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs main with three arguments (input, reads output, barcodes output) and compares both
     * files; the input path is the assertion message, so a failure shows which input format broke.
     * Each call overwrites the same two outputs.
     */
    private void split(String input, String expectedReads, String expectedBarcodes) throws IOException {
        BarcodeSplitter.main(new String[] {input, path("out.fastq"), path("bc.fastq")});
        assertEquals(input, expectedReads, read(path("out.fastq")));
        assertEquals(input, expectedBarcodes, read(path("bc.fastq")));
    }

    @Test
    public void splitsPlainZipAndConcatenatedGzipFastQ() throws IOException {
        // Segments are 10 barcode bases, a 15-base middle and 8 read bases, with qualities I, J
        // and K per segment, so the expected outputs show which slice of the qualities follows
        // each part.
        String first = "@r1\nAAAACCCCGG" + "GTGCTCTTCCGATCT" + "ACGTACGT\n+\nIIIIIIIIIIJJJJJJJJJJJJJJJKKKKKKKK\n";
        // r2 uses a 16-base middle and 5 read bases; r3 has no middle at all and appears in
        // neither expected output.
        String second = "@r2\nCCCCAAAAGG" + "GTGCTCTTTCCGATCT" + "TTGCA\n+\nIIIIIIIIIIJJJJJJJJJJJJJJJJKKKKK\n"
                + "@r3\nAAAAAAAAAACCCCCCCCCCAAAAA\n+\nIIIIIIIIIIIIIIIIIIIIIIIII\n";
        String reads = "@r1\nACGTACGT\n+\nKKKKKKKK\n@r2\nTTGCA\n+\nKKKKK\n";
        String barcodes = "@r1\nAAAACCCCGG\n+\nIIIIIIIIII\n@r2\nCCCCAAAAGG\n+\nIIIIIIIIII\n";

        Files.write(new File(path("in.fastq")).toPath(), (first + second).getBytes(StandardCharsets.UTF_8));
        split(path("in.fastq"), reads, barcodes);

        // The zip holds one entry carrying the same text, so the expected outputs are unchanged.
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path("in.zip")))) {
            zip.putNextEntry(new ZipEntry("in.fastq"));
            zip.write((first + second).getBytes(StandardCharsets.UTF_8));
        }
        split(path("in.zip"), reads, barcodes);

        // Each part goes into its own gzip member on one stream; finish() ends the member without
        // closing the file, so r2 and r3 are only seen if the reader keeps going past the first
        // member.
        try(OutputStream out = new FileOutputStream(path("in.fastq.gz"))) {
            for(String part: new String[] {first, second}) {
                GZIPOutputStream gz = new GZIPOutputStream(out);
                gz.write(part.getBytes(StandardCharsets.UTF_8));
                gz.finish();
            }
        }
        split(path("in.fastq.gz"), reads, barcodes);
    }

    static final String key = "TCAG";
    /**
     * A 400-byte flow order, TACG repeated 100 times, shared by every read group below.
     */
    static final byte[] flowOrder = "TACG".repeat(100).getBytes();

    /**
     * Places a plain read on reference 0 with every base quality 'I'; callers pass CIGAR and bases
     * that must agree in length.
     */
    private static SAMRecord record(SAMFileHeader header, String name, int start, String cigar, String bases) {
        SAMRecord rec = new SAMRecord(header);
        rec.setReadName(name);
        rec.setReferenceIndex(0);
        rec.setAlignmentStart(start);
        rec.setCigarString(cigar);
        rec.setReadString(bases);
        rec.setBaseQualityString("I".repeat(bases.length()));
        return rec;
    }

    /** A read at 100 whose ZM flows spell key, barcode, dark bases and the read; clip is soft-clipped. */
    private static SAMRecord record(SAMFileHeader header, String name, String group, String barcode, boolean reverse, String clip) {
        // The same 30 aligned bases for every read, so only barcode, key, strand and clip set
        // reads apart.
        String bases = "ACCGTTAGCATGGACTTACGATCCAGTAGC";
        // With clip "GGG" the CIGAR becomes 3S30M over GGG plus the bases; an empty clip gives
        // 30M.
        SAMRecord rec = record(header, name, 100, (clip.isEmpty()? "": clip.length() + "S") + bases.length() + "M", clip + bases);
        rec.setReadNegativeStrandFlag(reverse);
        rec.setAttribute("RG", group);
        // The key comes from the read group, not the constant key, so rg2 reads simulate flows
        // from GACTA.
        rec.setAttribute("ZM", FlowValueUtils.flowSimulator(
                header.getReadGroup(group).getKeySequence() + barcode + BarcodeSplitter.darkBases + clip + bases, flowOrder));
        return rec;
    }

    /**
     * Each group gets sample s1 and the shared flow order as a string.
     */
    private static void addReadGroup(SAMFileHeader header, String id, String key) {
        SAMReadGroupRecord rg = new SAMReadGroupRecord(id);
        rg.setSample("s1");
        rg.setKeySequence(key);
        rg.setFlowOrder(new String(flowOrder));
        header.addReadGroup(rg);
    }

    @Test
    public void tagsMergesAndIndexesBamThenCopiesProcessedBam() throws IOException {
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 10000));
        addReadGroup(header, "rg1", key);
        // A second read group whose key sequence is one base longer than the first one's.
        addReadGroup(header, "rg2", "GACTA");
        // The true argument marks the records as already sorted; all sit at position 100, so they
        // keep the order written.
        try(SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, new File(path("in.bam")))) {
            writer.addAlignment(record(header, "r1", "rg1", "ACGTTGCAAC", false, ""));
            writer.addAlignment(record(header, "r2", "rg1", "ACGTTGCAAC", false, ""));
            writer.addAlignment(record(header, "r3", "rg2", "GATCAGTCAT", false, ""));
            // r4's soft-clipped bases must not count in the consensus, so r5 represents the pair.
            writer.addAlignment(record(header, "r4", "rg1", "CATGACGTCA", true, "GGG"));
            writer.addAlignment(record(header, "r5", "rg1", "CATGACGTCA", true, ""));
        }

        // The two numeric arguments go to main as strings exactly as given.
        BarcodeSplitter.main(new String[] {path("in.bam"), path("out.bam"), "230", "22"});

        List<String> found = new ArrayList<String>();
        try(SamReader reader = SamReaderFactory.makeDefault().open(new File(path("out.bam")))) {
            for(SAMRecord rec: reader) {
                found.add(rec.getReadName() + " " + rec.getAttribute("XM") + " " + rec.getAttribute("XI") + " " + rec.getAttribute("rd"));
            }
        }
        // One record remains per barcode: XM holds the barcode, XI the number of reads merged and
        // rd their names. The rg2 read still yields its full 10-base barcode although its key is
        // one base longer.
        assertEquals(List.of("r1 ACGTTGCAAC 2 [r1, r2]", "r3 GATCAGTCAT 1 [r3]", "r5 CATGACGTCA 2 [r4, r5]"), found);
        // Both index names are expected to exist.
        assertTrue(new File(path("out.bai")).exists());
        assertTrue(new File(path("out.bam.bai")).exists());

        // Running again on the already processed output must reproduce it byte for byte.
        BarcodeSplitter.main(new String[] {path("out.bam"), path("again.bam"), "230", "22"});
        assertArrayEquals(Files.readAllBytes(new File(path("out.bam")).toPath()),
                Files.readAllBytes(new File(path("again.bam")).toPath()));
    }

    @Test
    public void mergeDemoGivesConsensus() {
        // The three inputs differ in length; the expected result is the third sequence followed by
        // TC, the second sequence's last two bases.
        String[] sequences = {"AAAGCTTCTATCCGATCA", "AGAGACTTCTTCCGATCTC", "AAAGACTTCTTCCGATC"};
        byte[][] inputs = new byte[sequences.length][];
        for(int i = 0; i < sequences.length; ++i) inputs[i] = sequences[i].getBytes();
        byte[][] result = SequenceMerger.mergeByCounts(inputs, inputs, null, new int[] {1, 2, 4}, 0);
        assertEquals("AAAGACTTCTTCCGATCTC", new String(result[0]));
    }

    private static ArrayList<InterpretedFlow> flows(SAMRecord... records) {
        ArrayList<InterpretedFlow> flows = new ArrayList<InterpretedFlow>();
        for(SAMRecord rec: records) flows.add(new InterpretedFlow(rec));
        return flows;
    }

    @Test
    public void refMatchLaysRecordsAndCandidateOntoTheReference() {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 10000));
        String ref = "ACCGTTAGCATGGACTTACG";
        // x and y each change the T of CATGG, to A and C respectively, so neither matches the
        // reference there.
        SAMRecord x = record(header, "x", 100, "20M", ref.replace("CATGG", "CAAGG"));
        SAMRecord y = record(header, "y", 100, "20M", ref.replace("CATGG", "CACGG"));
        // The clipped candidate agrees with y once its clip is skipped, and breaks the tie.
        assertEquals(y, SequenceMerger.mergeByRefMatch(flows(x, y), record(header, "c", 100, "3S20M", "GGG" + y.getReadString())));

        // A record starting one base later is compared column by column on the same positions.
        SAMRecord later = record(header, "later", 101, "19M", ref.substring(1));
        SAMRecord whole = record(header, "whole", 100, "20M", ref);
        assertEquals(whole, SequenceMerger.mergeByRefMatch(flows(later, whole), null));

        // Inserted bases right after a shared boundary are skipped, so the shorter insertion is nearest.
        SAMRecord two = record(header, "two", 100, "10M2I10M", ref.substring(0, 10) + "TT" + ref.substring(10));
        SAMRecord one = record(header, "one", 100, "10M1I10M", ref.substring(0, 10) + "T" + ref.substring(10));
        assertEquals(one, SequenceMerger.mergeByRefMatch(flows(two, one), null));
    }

    /**
     * Builds a flow with one slot per base at the given ratio, then bounds it over its whole
     * string length with -1 as the third argument.
     */
    private static InterpretedFlow flow(String bases, float... ratios) {
        InterpretedFlow flow = new InterpretedFlow(ratios.length);
        for(int i = 0; i < ratios.length; ++i) flow.add((byte) bases.charAt(i), ratios[i]);
        flow.setBounds(0, flow.toString().length(), -1);
        return flow;
    }

    @Test
    public void isSameSkipsWeakSlotsOnEitherSide() {
        // weak carries T and C at 0.4 where strong carries only C at 0.6, and the test expects
        // these low slots to be ignored whichever side holds them.
        InterpretedFlow weak = flow("ATCG", 1f, 0.4f, 0.4f, 1f);
        InterpretedFlow strong = flow("ACG", 1f, 0.6f, 1f);
        assertTrue(weak.isSame(strong));
        assertTrue(strong.isSame(weak));
        // A flow whose only slot is weak must not count as equal to a non-empty one.
        InterpretedFlow empty = flow("A", 0.4f);
        assertFalse(empty.isSame(strong));
    }

    @Test
    public void editDistanceCountsEditsOnChosenPrefix() {
        // Compares a chosen slice against the other sequence: one substitution, one inserted G,
        // then a three-base slice from offset 2 that matches exactly.
        assertEquals(1, BarcodeSplitter.editDistance("AC".getBytes(), 0, 2, "AG".getBytes()));
        assertEquals(1, BarcodeSplitter.editDistance("ACGT".getBytes(), 0, 4, "ACGGT".getBytes()));
        assertEquals(0, BarcodeSplitter.editDistance("TTACGTT".getBytes(), 2, 3, "ACG".getBytes()));
    }

    /**
     * Adds a program record with ID bc carrying the command line, or none when given null.
     */
    private static SAMFileHeader headerWithCommandLine(String commandLine) {
        SAMFileHeader header = new SAMFileHeader();
        if(null != commandLine) {
            SAMProgramRecord bc = new SAMProgramRecord("bc");
            bc.setCommandLine(commandLine);
            header.addProgramRecord(bc);
        }
        return header;
    }

    @Test
    public void readsExtraTrimLeftFromBcCommandLine() {
        // The number after --extra-trim-left is read even with options after it, and a header
        // lacking the bc record yields 0.
        assertEquals(3, BarcodeSplitter.getNBasesSkipped(headerWithCommandLine("bc --extra-trim-left 3")));
        assertEquals(3, BarcodeSplitter.getNBasesSkipped(headerWithCommandLine("bc --extra-trim-left 3 -x")));
        assertEquals(0, BarcodeSplitter.getNBasesSkipped(headerWithCommandLine(null)));
    }
}
