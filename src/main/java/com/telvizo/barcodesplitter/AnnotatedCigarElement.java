package com.telvizo.barcodesplitter;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

/**
 * Cigar element that also carries a position and an index, so elements can be ordered by position;
 * position and index are -1 when not given.
 */
public class AnnotatedCigarElement extends CigarElement implements Comparable <AnnotatedCigarElement> {

    int position = -1;
    int index = -1;
    int count = 0;

    public AnnotatedCigarElement(int length, CigarOperator operator) {
        super(length, operator);
    }

    public AnnotatedCigarElement(int length, CigarOperator operator, int position, int index) {
        super(length, operator);
        this.position = position;
        this.index = index;
    }

    public AnnotatedCigarElement(CigarElement cigarElement, int position, int index) {
        super(cigarElement.getLength(), cigarElement.getOperator());
        this.position = position;
        this.index = index;
    }

    /**
     * Compares only operator and length; position, index and count are ignored.
     */
    boolean isSameCigarElementAnnotated (CigarElement cigarElement) {
        return this.getOperator() == cigarElement.getOperator() 
        && this.getLength() == cigarElement.getLength();
    }

    @Override
    public int compareTo(AnnotatedCigarElement ce) { 

        // Orders by position first; at equal positions S sorts before every other operator, then M
        // before the rest, which follow CigarOperator order, and two elements with the same
        // operator compare equal whatever their lengths.
        int n = position - ce.position;
        if(0 != n) return n;

        if(this.getOperator() == ce.getOperator()) return 0;
        //If these cigar elements are not matched operator pairs, soft clipping is less than anything

        if(CigarOperator.S == this.getOperator()) return -1;
        if(CigarOperator.S == ce.getOperator()) return 1;

        //If these cigar elements are not matched operator pairs, matching is less than anything

        if(CigarOperator.M == this.getOperator()) return -1;
        if(CigarOperator.M == ce.getOperator()) return 1;
        return this.getOperator().compareTo(ce.getOperator());
    }


    /**
     * Only M and D consume reference bases here; every other operator, including N, = and X, gives
     * 0.
     */
    static int refCigarElementLength(CigarElement ce) {
        //For insertion (I), soft clip (S), pad (P) or hard clip (H) will not occupy reference length 
        switch(ce.getOperator()) {
        case M: 
        case D: 
            return ce.getLength(); 
        default: 
            return 0;
        }
    }
}
