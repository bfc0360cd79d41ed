package com.telvizo.barcodesplitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private void split(String input, String expectedReads, String expectedBarcodes) throws IOException {
        BarcodeSplitter.main(new String[] {input, path("out.fastq"), path("bc.fastq")});
        assertEquals(input, expectedReads, read(path("out.fastq")));
        assertEquals(input, expectedBarcodes, read(path("bc.fastq")));
    }

    @Test
    public void splitsPlainZipAndConcatenatedGzipFastQ() throws IOException {
        String first = "@r1\nAAAACCCCGG" + "GTGCTCTTCCGATCT" + "ACGTACGT\n+\nIIIIIIIIIIJJJJJJJJJJJJJJJKKKKKKKK\n";
        String second = "@r2\nCCCCAAAAGG" + "GTGCTCTTTCCGATCT" + "TTGCA\n+\nIIIIIIIIIIJJJJJJJJJJJJJJJJKKKKK\n"
                + "@r3\nAAAAAAAAAACCCCCCCCCCAAAAA\n+\nIIIIIIIIIIIIIIIIIIIIIIIII\n";
        String reads = "@r1\nACGTACGT\n+\nKKKKKKKK\n@r2\nTTGCA\n+\nKKKKK\n";
        String barcodes = "@r1\nAAAACCCCGG\n+\nIIIIIIIIII\n@r2\nCCCCAAAAGG\n+\nIIIIIIIIII\n";

        Files.write(new File(path("in.fastq")).toPath(), (first + second).getBytes(StandardCharsets.UTF_8));
        split(path("in.fastq"), reads, barcodes);

        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path("in.zip")))) {
            zip.putNextEntry(new ZipEntry("in.fastq"));
            zip.write((first + second).getBytes(StandardCharsets.UTF_8));
        }
        split(path("in.zip"), reads, barcodes);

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
    static final byte[] flowOrder = "TACG".repeat(100).getBytes();

    private static SAMRecord record(SAMFileHeader header, String name, String barcode, boolean reverse) {
        String bases = "ACCGTTAGCATGGACTTACGATCCAGTAGC";
        SAMRecord rec = new SAMRecord(header);
        rec.setReadName(name);
        rec.setReferenceIndex(0);
        rec.setAlignmentStart(100);
        rec.setCigarString(bases.length() + "M");
        rec.setReadNegativeStrandFlag(reverse);
        rec.setReadString(bases);
        rec.setBaseQualityString("I".repeat(bases.length()));
        rec.setAttribute("RG", "rg1");
        rec.setAttribute("ZM", FlowValueUtils.flowSimulator(
                key + barcode + BarcodeSplitter.darkBases + bases, flowOrder));
        return rec;
    }

    @Test
    public void tagsMergesAndIndexesBamThenCopiesProcessedBam() throws IOException {
        SAMFileHeader header = new SAMFileHeader();
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        header.addSequence(new SAMSequenceRecord("chr1", 10000));
        SAMReadGroupRecord rg = new SAMReadGroupRecord("rg1");
        rg.setSample("s1");
        rg.setKeySequence(key);
        rg.setFlowOrder(new String(flowOrder));
        header.addReadGroup(rg);
        try(SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, new File(path("in.bam")))) {
            writer.addAlignment(record(header, "r1", "ACGTTGCAAC", false));
            writer.addAlignment(record(header, "r2", "ACGTTGCAAC", false));
            writer.addAlignment(record(header, "r3", "GATCAGTCAT", false));
            writer.addAlignment(record(header, "r4", "CATGACGTCA", true));
        }

        BarcodeSplitter.main(new String[] {path("in.bam"), path("out.bam"), "230", "22"});

        List<String> found = new ArrayList<String>();
        try(SamReader reader = SamReaderFactory.makeDefault().open(new File(path("out.bam")))) {
            for(SAMRecord rec: reader) {
                found.add(rec.getAttribute("XM") + " " + rec.getAttribute("XI") + " " + rec.getAttribute("rd"));
            }
        }
        assertEquals(List.of("ACGTTGCAAC 2 [r1, r2]", "GATCAGTCAT 1 [r3]", "CATGACGTCA 1 [r4]"), found);
        assertTrue(new File(path("out.bai")).exists());
        assertTrue(new File(path("out.bam.bai")).exists());

        BarcodeSplitter.main(new String[] {path("out.bam"), path("again.bam"), "230", "22"});
        assertArrayEquals(Files.readAllBytes(new File(path("out.bam")).toPath()),
                Files.readAllBytes(new File(path("again.bam")).toPath()));
    }

    @Test
    public void mergeDemoGivesConsensus() {
        String[] sequences = {"AAAGCTTCTATCCGATCA", "AGAGACTTCTTCCGATCTC", "AAAGACTTCTTCCGATC"};
        byte[][] inputs = new byte[sequences.length][];
        for(int i = 0; i < sequences.length; ++i) inputs[i] = sequences[i].getBytes();
        byte[][] result = SequenceMerger.mergeByCounts(inputs, inputs, null, new int[] {1, 2, 4}, 0);
        assertEquals("AAAGACTTCTTCCGATCTC", new String(result[0]));
    }

    @Test
    public void editDistanceCountsEditsOnChosenPrefix() {
        assertEquals(1, BarcodeSplitter.editDistance("AC".getBytes(), 0, 2, "AG".getBytes()));
        assertEquals(1, BarcodeSplitter.editDistance("ACGT".getBytes(), 0, 4, "ACGGT".getBytes()));
        assertEquals(0, BarcodeSplitter.editDistance("TTACGTT".getBytes(), 2, 3, "ACG".getBytes()));
    }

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
        assertEquals(3, BarcodeSplitter.getNBasesSkipped(headerWithCommandLine("bc --extra-trim-left 3")));
        assertEquals(3, BarcodeSplitter.getNBasesSkipped(headerWithCommandLine("bc --extra-trim-left 3 -x")));
        assertEquals(0, BarcodeSplitter.getNBasesSkipped(headerWithCommandLine(null)));
    }
}
